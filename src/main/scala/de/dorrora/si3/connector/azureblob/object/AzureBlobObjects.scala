/*
 * Mirrors local object files to an Azure Blob container and serves existence checks, reads,
 * downloads, listings and trash operations on the blobs. At startup the actor lists the local
 * object and raw directories, queues one upload job per file and starts eight workers; workers ask
 * for jobs with GimmeWork, and doWork turns each job into a lazy reactive blob operation. Outcomes
 * come back as messages to self (ObjectUploadSucceeded, ObjectUploadFailed, ObjectFinished), so
 * the shared mutable queues and sets are changed only inside the actor. Uploaded ids are marked
 * for local deletion, which happens once no reader holds them and no upload for them is queued.
 * StartUploading must arrive to wake the workers and arm the retry timers for failed uploads.
 */
package de.dorrora.si3.connector.azureblob.`object`

import com.azure.storage.blob.BlobContainerAsyncClient
import com.azure.storage.blob.models.{BlobItem, BlobProperties, BlobStorageException, ListBlobsOptions}
import com.azure.storage.blob.sas.{BlobContainerSasPermission, BlobServiceSasSignatureValues}
import de.dorrora.si3.common.{BBuffer, FixedIterator, SetMut, fail, TrashDirTracker => trashDirTracker, ObjectsDirTracker => objectsDirTracker}
import de.dorrora.si3.connector.api.obj.{ObjectHeader, ObjectLock, ObjectsTrack}
import de.dorrora.si3.connector.api.page.PageTrack
import de.dorrora.si3.connector.azureblob.AzureBlobService.{GetObjectsUploadingStatus, StartUploading}
import de.dorrora.si3.connector.azureblob._
import de.dorrora.si3.connector.azureblob.page.AzureBlobPages
import de.dorrora.si3.connector.disk.utils.{DirectoryIter, FastdirFilesRetrieving}
import de.dorrora.si3.server.actors.core.MasterActor
import org.apache.pekko.actor.{ActorRef, Props, Terminated, Timers}

import java.nio.ByteBuffer
import java.nio.file.{Files, Path}
import java.time.{Instant, OffsetDateTime}
import java.util.function.Consumer
import scala.collection.mutable
import scala.concurrent.duration.DurationInt
import scala.jdk.CollectionConverters.IterableHasAsScala
import scala.util.Using

object AzureBlobObjects {
  /**
   * The Master is built with a by-name constructor, so every Props use creates a fresh actor with
   * these collaborators.
   */
  def props(conf: AzureBlobConnectorConfig, azureblob: AzureBlob, pageTrack: PageTrack, objectTrack: ObjectsTrack, objectLock: ObjectLock): Props = Props(new Master(conf, azureblob, pageTrack, objectTrack, objectLock))

  class Master(conf: AzureBlobConnectorConfig, azureblob: AzureBlob, pageTrack: PageTrack, objectTrack: ObjectsTrack, objectLock: ObjectLock) extends MasterActor with Timers {
    /**
     * FIFO of upload, remove and purge jobs; GimmeWork dequeues one per request, and
     * checkForDeletion scans it for queued uploads.
     */
    val pendingObjects = mutable.Queue.empty[WorkType]
    /**
     * Filled only in preStart from the startup listing; it is the denominator of the status string
     * and is emptied once every startup id has been counted.
     */
    val objectsToUpload: mutable.Set[String] = mutable.HashSet.empty[String] // objects ids
    var synchronizedObjectsCount: Int = 0
    /**
     * Keeps synchronizedObjectsCount from counting an id twice when it is uploaded again, for
     * example after a retry or an ObjectFinished.
     */
    private val synchronizedObjects: mutable.Set[String] = mutable.HashSet.empty[String] // startup ids already counted
    /**
     * Pairs of id and raw flag, re-queued and emptied by each FailedFilesReUpload tick.
     */
    val failedObjects = mutable.ListBuffer.empty[(String, Boolean)]
    val workersCount = 8
    /**
     * Holds only workers that sent RegisterWorker; terminated ones are removed, so WorkAvailable
     * goes to live registered workers only.
     */
    val workers = mutable.Set.empty[ActorRef]
    /**
     * Ids queued or in flight for upload; an ObjectFinished for an id still in this set is
     * rejected rather than queued twice.
     */
    val uploads = SetMut.empty[String]
    /**
     * Ids with an open local reader; their local files are kept until ReleaseObject.
     */
    val inUse = SetMut.empty[String]
    /**
     * Ids whose upload succeeded and whose local files wait for checkForDeletion.
     */
    val toDel = SetMut.empty[String]

    override def preStart(): Unit = {

      // lists the files of a directory with fastdir, falling back to a plain directory listing
      def runFastdirWithFallback(dir: Path): FixedIterator[String] = {
        // The fastdir listing yields an Option; None selects the plain directory listing below.
        FastdirFilesRetrieving.getFilesIterWithSmClientPath(dir, conf.smClientDir,
          FastdirFilesRetrieving.GetFileName)(p => Some(p))
          .getOrElse({
            // Directories are filtered out, so only regular entries become object ids.
            val d = DirectoryIter(dir, "*", path => !Files.isDirectory(path))
            // The names are built inside the block because Using.resource closes the directory
            // iterator when the block exits.
            Using.resource(d) {
              s => FixedIterator.strict(s.asScala)(p => p.getFileName.toString)
            }
          })
      }

      log.debug("Azure blob objects started")

      val list = runFastdirWithFallback(conf.objectDir)

      // Only sends GetTrashObjects to self; the message is handled after preStart returns, once
      // the behaviour below is installed.
      calculateTotalObjectsSize()

      list
        .foreach { oid =>
          // An id present in both directories gets two jobs, one per flag, but only one entry in
          // uploads and objectsToUpload, since those are sets.
          pendingObjects.enqueue(UploadObject(oid))
          uploads.add(oid)
          objectsToUpload.add(oid)
        }

      val listRaw = runFastdirWithFallback(conf.rawObjectDir)

      listRaw
        .foreach({ oid =>
          pendingObjects.enqueue(UploadObject(oid, isRaw = true))
          uploads.add(oid)
          objectsToUpload.add(oid)
        })

      log.debug("Pending objects to upload: " + uploads.size)

      // Messages are tried against receive first and fall through to uploading for worker and
      // upload-result traffic.
      context.become(receive orElse uploading)

      // Each worker gets its number, this actor and doWork as the job executor; it joins workers
      // only after its RegisterWorker arrives.
      1.to(workersCount).foreach(n => context.actorOf(Props(new AzureBlobPages.Worker(n, self, doWork))))
    }

    def receive: Receive = {

      case isObjectExist: IsObjectExist =>
        // The reply is sent from the reactive callback thread, not from the actor.
        doesObjectExist(isObjectExist.id, isRaw = false)
          .subscribe(isObjectExist.success, isObjectExist.failure)

      case isRawObjectExist: IsRawObjectExist =>
        doesObjectExist(isRawObjectExist.id, isRaw = true)
          .subscribe(isRawObjectExist.success, isRawObjectExist.failure)

      case purgeObjects: PurgeObjectTrash =>
        // The listed sizes are added to the trash tracker up front; for example blobs of 100 and
        // 50 bytes add 150, and each later deleteObject subtracts its own size.
        getObjectsInTrash(purgeObjects.timestamp).subscribe(objects => {
          val size = objects.foldLeft(0L) { (a, b) => a + b.getProperties.getContentLength }
          trashDirTracker.plus(size, true)
          // The listing is handed back as a message so pendingObjects is filled inside the actor
          // and not on the callback thread.
          self ! PurgeTrashListed(objects)
          purgeObjects.success(size)
        }, purgeObjects.failure)

      case PurgeTrashListed(objects) =>
        // Each purge job carries its blob size, so deleteObject can subtract exactly what was
        // added to the trash tracker.
        objects.foreach(obj => pendingObjects.enqueue(PurgeObject(obj.getName, obj.getProperties.getContentLength)))
        workers.foreach(_ ! WorkAvailable)

      case download: DownloadObject =>
        // A local file already present counts as downloaded, and no blob call is made.
        if (Files.exists(conf.objectPath(download.id))) {

          logger.warn("Object oid:{} file is already exist locally", download.id)
          download.success(())
        } else {

          downloadObject(download.id)
            .subscribe(_ => {
              download.success(())
            }, download.failure)
        }

      case updateObjectInfoData: UpdateObjectInfo =>
        // With no local file there is nothing to reupload, so the request succeeds without
        // touching the blob.
        if (!Files.exists(conf.objectPath(updateObjectInfoData.id))) {

          logger.warn("Object oid:{} file is missing locally. Nothing to upload", updateObjectInfoData.id)
          updateObjectInfoData.success(())
        } else {

          updateObjectInfo(updateObjectInfoData.id, updateObjectInfoData.oldObjectSize).subscribe(_ => {
            updateObjectInfoData.success(())
          }, updateObjectInfoData.failure)
        }

      case moveObjectToTrash: MoveObjectToTrash =>
        // The move runs later on a worker; success is reported as soon as the job is queued,
        // before the blob is moved.
        pendingObjects.enqueue(RemoveObject(moveObjectToTrash.id, moveObjectToTrash.consumer, moveObjectToTrash.updateTrackers, moveObjectToTrash.tmpObjectPath, moveObjectToTrash.isRaw))
        workers.foreach(_ ! WorkAvailable)
        moveObjectToTrash.success(())

      case startUploading: StartUploading =>
        if (objectsToUpload.nonEmpty) logger.info("Objects uploading to blob starting...")

        workers.foreach(_ ! WorkAvailable)

        // After 30 minutes FailedFilesReUploadStart replaces this timer under the same key with a
        // 60‑minute fixed delay, so the first retry runs about 90 minutes after StartUploading and
        // then hourly.
        timers.startSingleTimer(FileUploadingTimerKey, FailedFilesReUploadStart, 30.minutes)
        startUploading.success(true)

      case FailedFilesReUploadStart =>
        logger.debug("Started periodic timer for failed pages uploading")
        timers.startTimerWithFixedDelay(FileUploadingTimerKey, FailedFilesReUpload, 60.minutes) // re-upload all that left every hour

      case FailedFilesReUpload =>
        if (failedObjects.nonEmpty) {
          logger.warn("Failed object uploads count: {}. Started re-uploading...", failedObjects.size)

          // Duplicate entries in failedObjects are queued twice; uploads is not refilled here, so
          // a retried id can pass the ObjectFinished guard.
          failedObjects.foreach(tuple => pendingObjects.enqueue(UploadObject(tuple._1, tuple._2)))
          failedObjects.clear()
          workers.foreach(_ ! WorkAvailable)
        } else {
          logger.debug("No failed object uploads found")
        }

      case c: CreateObjectReader =>

        // A local file means the caller reads it locally (None) and the id is pinned in inUse;
        // otherwise the blob handle is returned. Since inUse is a set, the first ReleaseObject
        // unpins the id even if two readers took it.
        val resultFileToRead: Option[AzureBlob] = if (Files.exists(conf.objectPath(c.id))) {
          inUse.add(c.id)
          Option.empty[AzureBlob]
        } else {
          Some(azureblob)
        }
        c.success(resultFileToRead)

      case r: ReleaseObject =>
        // Releasing may unblock a pending local deletion, so checkForDeletion runs at once.
        inUse.remove(r.id)
        checkForDeletion()
        r.success(())

      case read: ReadObject =>
        readObject(read.id)
          .subscribe(read.success, read.failure)

      case readRaw: ReadRawObject =>
        readRawObject(readRaw.id)
          .subscribe(readRaw.success, readRaw.failure)

      case get: GetObjects =>
        getObjects(get.timestamp, get.localObjects, get.isRaw)
          .subscribe({ case (objects, size) =>
            // The size covers every non-local listed blob, not only those newer than the
            // timestamp.
            if (get.updateTrackers) objectsDirTracker plus size
            get.success(objects)
          }, get.failure)

      case getTrashObjects: GetTrashObjects =>
        this.getTrashObjects()
          .subscribe({ case (objects, size) =>
            if (getTrashObjects.updateTrackers) trashDirTracker plus size
            getTrashObjects.success(objects)
          }, getTrashObjects.failure)
      case getObjectsUploadingStatus: GetObjectsUploadingStatus =>
        getObjectsUploadingStatus.success(formatUploadingStatus)
    }

    private def formatUploadingStatus: String = {
      // Example: three startup ids with one uploaded gives "Uploading objects(1/3)"; once all
      // three are counted the set is cleared and the result is "Finished objects(3/3)".
      if (objectsToUpload.isEmpty && synchronizedObjectsCount == 0) "Finished objects"
      else if (objectsToUpload.isEmpty && synchronizedObjectsCount != 0) s"Finished objects($synchronizedObjectsCount/$synchronizedObjectsCount)"
      else s"Uploading objects($synchronizedObjectsCount/${objectsToUpload.size})"
    }

    private def calculateTotalObjectsSize(): Unit = {
      logger.debug("Calculating azure blob objects directory size...")

      // Only the trash size is recalculated here; the objects tracker is left unchanged.
      self ! GetTrashObjects(updateTrackers = true) // recalculate trash dir size
    }

    private def doWork(work: Work, number: Int): reactor.core.publisher.Mono[Void] = {
      // Jobs that are not upload, remove or purge throw through fail, which fails that worker's
      // job.
      work.work match {
        case UploadObject(oid, isRaw) => uploadObject(oid, isRaw)
        case removeObject: RemoveObject =>
          // A null temporary path means the blob itself is moved to trash; otherwise a local
          // temporary file is uploaded straight to a trash key.
          if (removeObject.tmpObjectPath == null)
            moveToTrash(removeObject.oid, removeObject.consumer, removeObject.updateTrackers, removeObject.isRaw)
          else
            moveToTrashTmpObject(removeObject.oid, removeObject.tmpObjectPath)
        case PurgeObject(objectKey, size) => deleteObject(objectKey, size)
        case _ => fail("Expected to get page related job")
      }
    }

    /**
     * Uploads objects to an Azure Blob Storage container.
     *
     * @param id  ID of the object to upload.
     * @param isRaw Raw files upload
     */
    private def uploadObject(id: String, isRaw: Boolean): reactor.core.publisher.Mono[Void] = {
      val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)
      val key   = if (!isRaw) azureblob.objectKey(id) else azureblob.rawObjectKey(id)
      val blobClient = blobContainerClient.getBlobAsyncClient(key)
      val objectPath = if (!isRaw) conf.objectPath(id) else conf.rawObjectPath(id)

      // The upload overwrites an existing blob. The returned Mono does nothing until subscribed;
      // outcomes are reported to self so the actor updates its sets on its own thread.
      blobClient.uploadFromFile(objectPath.toString, true)
        .doOnSubscribe(_ => logger.info("Started uploading object {}", id))
        .doOnSuccess(_ => {
          logger.info("Object {} is successfully uploaded", id)

          self ! ObjectUploadSucceeded(id)
        })
        .doOnError(e => {
          logger.error("Failed to upload object {}. Error: {}", id, e.toString)

          self ! ObjectUploadFailed(id, isRaw)
        })
    }

    /**
     * Moves an object to the trash and deletes the original object.
     *
     * @param id  ID of the object to move to the trash.
     */
    private def moveToTrash(id: String, consumer: Consumer[(String, Long)], updateTrackers: Boolean, isRaw: Boolean): reactor.core.publisher.Mono[Void] = {
      try {
        // Waits for readers through the lock service and locks the id for the trash service; every
        // exit path below unlocks it.
        val lockingId = objectLock.waitForObjectReading(id)
        objectLock.lock(lockingId, ObjectLock.Lockers.TrashService)

        val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)
        // The SAS token is appended to the source URL so the server-side copy can read the blob.
        val sasToken = generateSasTokenForContainer(blobContainerClient)

        def key = if (!isRaw) azureblob.objectKey(id) else azureblob.rawObjectKey(id)

        val blobClient = blobContainerClient.getBlobAsyncClient(key)
        val source = blobClient.getBlobUrl

        // Properties, copy and delete run in sequence; an error at any step also passes through
        // each later doOnError, so one failure can log several times.
        blobClient.getProperties
          .doOnSubscribe(_ => logger.info("Started moving object {} to the trash; updateTrackers: {}", id, updateTrackers))
          .doOnSuccess(_ => logger.info("Successfully got properties for object {}", id))
          .doOnError(e => logger.error("Unexpected error during object {} properties retrieving. Error: {}", id, e.toString))
          .flatMap(item => {
            val size = item.getBlobSize
            val when = System.currentTimeMillis()
            // The current time in milliseconds is passed to objectTrashKey together with the id.
            val newBlob = blobContainerClient.getBlobAsyncClient(azureblob.objectTrashKey(id, when))

            newBlob.copyFromUrl(s"$source?$sasToken").thenReturn(size)
          })
          .doOnSuccess(size => {
            logger.debug("Successfully copied object {}", id)
          })
          .doOnError(e => {
            logger.error("Unexpected error during object {} copying to trash. Error: {}", id, e.toString)
          })
          .flatMap(size => {
            // The original is deleted only after the copy completes, so a failed copy leaves the
            // blob in place.
            blobClient.delete().thenReturn(size)
          })
          .doOnSuccess(size => {
            logger.info("Successfully moved object {} to the trash. Size: {}", id, size)

            // With updateTrackers the blob size moves from the objects tracker to the trash
            // tracker.
            if (updateTrackers) objectsDirTracker minus size
            if (updateTrackers) trashDirTracker plus size


            consumer.accept((id, size))
            objectLock.unlock(id, ObjectLock.Lockers.TrashService)
          })
          .doOnError(e => {
            // A missing blob still reports to the consumer, with size 0; other errors are only
            // logged and the consumer is not called.
            if (e.isInstanceOf[BlobStorageException] && e.getMessage.contains("BlobNotFound")) {
              consumer.accept((id, 0L))
            } else {
              logger.error("Unexpected error during object {} move. Error: {}", id, e.toString)
            }
            objectLock.unlock(id, ObjectLock.Lockers.TrashService)
          })
          .`then`()
      } catch {
        // Covers exceptions thrown while the Mono is being built, before any callback can unlock.
        case e: Throwable =>
          objectLock.unlock(id, ObjectLock.Lockers.TrashService)
          throw e
      }
    }

    /** Move failed during upload object to trash */
    private def moveToTrashTmpObject(id: String, tmpObjectPath: Path): reactor.core.publisher.Mono[Void] = {
      logger.warn("Moving failed object {} to trash", id)

      // A missing temporary file yields an empty Mono, so the job completes with nothing uploaded.
      if (Files.exists(tmpObjectPath)) {

        val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)
        val blobClient = blobContainerClient.getBlobAsyncClient(azureblob.objectTrashKey(id, System.currentTimeMillis))

        blobClient.uploadFromFile(tmpObjectPath.toString, true)
          .doOnSuccess(_ => {
            logger.info("Successfully moved failed object {} to trash", id)

            // The size is read before the file is deleted, since it cannot be read afterwards.
            val size = Files.size(tmpObjectPath)
            trashDirTracker plus size
            Files.delete(tmpObjectPath)
          })
          .doOnError(e => {
            logger.error("Failed to move tmp object {} to trash. Error: {}", id, e.toString)
          })
      } else {
        logger.warn("File {} does not exist", tmpObjectPath)

        reactor.core.publisher.Mono.empty()
      }
    }

    case class ObjectUploadSucceeded(id: String)

    case class ObjectUploadFailed(id: String, isRaw: Boolean = false)

    private case class PurgeTrashListed(objects: List[BlobItem])

    private def checkForDeletion(): Unit = {
      // Local files are removed only for ids not in inUse or queued for upload. Skipped ids stay
      // in toDel and are checked again after the next successful upload, because this runs only
      // from ObjectUploadSucceeded.
      toDel.toList.foreach(p => {
        // Example: an id in toDel that is still in inUse, or has an UploadObject queued, is
        // skipped and stays in toDel for a later call.
        if (!inUse(p) && !pendingObjects.exists { case UploadObject(q, _) => q == p; case _ => false }) {
          if (Files.exists(conf.objectPath(p))) {
            // Both the normal and raw local files for the id are removed, whichever exist.
            Files.delete(conf.objectPath(p))
          }
          if (Files.exists(conf.rawObjectPath(p))) {
            Files.delete(conf.rawObjectPath(p))
          }
          toDel.remove(p)
        }
      })
    }

    /**
     * Deletes any object from the trash container.
     *
     * @param name  Object path for deletion.
     */
    private def deleteObject(name: String, size: Long): reactor.core.publisher.Mono[Void] = {
      val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)
      val blobClient = blobContainerClient.getBlobAsyncClient(name)

      blobClient.delete
        .doOnSubscribe(_ => logger.debug("Started to delete object {}; size: {}", name, size))
        .doOnSuccess(_ => {
          logger.info("Object {} is successfully deleted", name)

          // Subtracts the size that PurgeObjectTrash added, so the trash tracker stays balanced
          // once a deletion succeeds.
          trashDirTracker minus size
        })
        .doOnError(e => {
          logger.error("Failed to delete object from trash {}. Error: {}", name, e.toString)
        })
    }

    /**
     * Retrieves a list of the objects in the trash that were last modified before the given timestamp.
     * @return List of objects in the trash container.
     */
    private def getObjectsInTrash(timestamp: Instant): reactor.core.publisher.Mono[List[BlobItem]] = {
      getAllObjectsInTrash()
        .map(pages => {
          // Only blobs modified strictly before the timestamp are kept.
          pages.filter(p => p.getProperties.getLastModified.toInstant.isBefore(timestamp))
        })
        .doOnSuccess(pages => logger.debug("Objects before timestamp {} are {}", timestamp, pages.length))
        .doOnError(e => logger.error("Failed to get a list of objects in trash. Error: {}", e.toString))
    }

    private def downloadObject(id: String): reactor.core.publisher.Mono[BlobProperties] = {
      val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)
      val blobClient = blobContainerClient.getBlobAsyncClient(azureblob.objectKey(id))

      // Always downloads from the normal object key to the normal local path; raw objects are not
      // handled here.
      blobClient.downloadToFile(conf.objectPath(id).toString)
        .doOnSubscribe(_ => logger.debug("Started object oid:{} downloading", id))
        .doOnSuccess(_ => {
          logger.info("Object oid:{} is successfully downloaded", id)
        })
        .doOnError(e => {
          logger.error("Unexpected error during object oid:{}  downloading. Error: {}", id, e.toString)
        })
    }

    private def updateObjectInfo(id: String, oldObjectSize: Long): reactor.core.publisher.Mono[Void] = {
      // The local file is counted into the objects tracker before the old blob is moved away.
      objectsDirTracker plus conf.objectPath(id)

      val key = azureblob.objectKey(id)

      val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)
      val sasToken = generateSasTokenForContainer(blobContainerClient)

      val blobClient = blobContainerClient.getBlobAsyncClient(key)
      val source = blobClient.getBlobUrl

      blobClient.getProperties
        .doOnSubscribe(_ => logger.debug("Started moving old object {} version to the trash;", id))
        .doOnSuccess(_ => {
          logger.debug("Object oid: {} moved to azure/trash dir", id)
        })
        .doOnError(err => {
          // Every exit path sends ObjectFinished, which queues a fresh upload of the local file;
          // because errors pass through each later doOnError, one failure can send it up to three
          // times, and the uploads guard rejects the repeats while the id stays queued.
          self ! ObjectFinished(id)
          logger.error("Failed to get object oid: {} properties. Error: {}. Cause: {}", id, err.getMessage, String.valueOf(err.getCause))
        })
        .flatMap(item => {
          val size = item.getBlobSize
          val when = System.currentTimeMillis()
          val newBlob = blobContainerClient.getBlobAsyncClient(azureblob.objectTrashKey(id, when))

          newBlob.copyFromUrl(s"$source?$sasToken").thenReturn(size)
        })
        .doOnSuccess(size => {
          logger.debug("Successfully copied object {}", id)
        })
        .doOnError(err => {
          self ! ObjectFinished(id)
          logger.error("Failed to copy object oid: {} to /trash. Error: {}. Cause: {}", id, err.getMessage, String.valueOf(err.getCause))
        })
        .flatMap(size => {
          // The trash tracker grows by the size given by the caller, while the objects tracker
          // below shrinks by the blob's own size.
          trashDirTracker plus oldObjectSize

          blobClient.delete().thenReturn(size)
        })
        .doOnSuccess(size => {
          logger.info("Object oid: {} moved to azure/trash dir", id)
          objectsDirTracker minus size

          self ! ObjectFinished(id)
        })
        .doOnError(err => {
          self ! ObjectFinished(id)
          logger.error("Failed to delete object oid: {} old version from /objects. Error: {}. Cause: {}", id, err.getMessage, String.valueOf(err.getCause))
        })
        .`then`()
    }

    private def generateSasTokenForContainer(containerClient: BlobContainerAsyncClient): String = {
      // The token expires one day after creation and grants every container permission set below.
      val expiryTime = OffsetDateTime.now().plusDays(1)
      val containerSasPermission = new BlobContainerSasPermission()
        .setTagsPermission(true)
        .setExecutePermission(true)
        .setDeleteVersionPermission(true)
        .setReadPermission(true)
        .setAddPermission(true)
        .setCreatePermission(true)
        .setWritePermission(true)
        .setDeletePermission(true)
        .setListPermission(true)
        .setImmutabilityPolicyPermission(true)
        .setMovePermission(true)

      val serviceSasValues = new BlobServiceSasSignatureValues(expiryTime, containerSasPermission)

      containerClient.generateSas(serviceSasValues)
    }

    private def doesObjectExist(objectId: String, isRaw: Boolean): reactor.core.publisher.Mono[Boolean] = {
      val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)
      val key = if (isRaw) azureblob.rawObjectKey(objectId) else azureblob.objectKey(objectId)
      val blobClient = blobContainerClient.getBlobAsyncClient(key)

      // The boxed Java Boolean is unwrapped so callers get a Scala Boolean.
      blobClient.exists()
        .map(_.booleanValue)
        .doOnSubscribe(_ => ())
        .doOnSuccess(exists => ())
        .doOnError(e => logger.error("Unexpected error during check of object {} existence. Error {}", objectId, e.toString))
    }

    private def readRawObject(objectId: String): reactor.core.publisher.Mono[(ObjectHeader, Long)] = {
      val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)
      val blobClient = blobContainerClient.getBlobAsyncClient(azureblob.rawObjectKey(objectId))

      blobClient.getProperties
        .doOnSuccess(_ => logger.debug("Successfully got properties for object {}", objectId))
        .map(properties => {
          // Only properties are fetched, with no content download; created and updated are both
          // the last-modified time.
          val size = properties.getBlobSize
          val updated: Instant = properties.getLastModified.toInstant
          val created: Instant = updated

          (ObjectHeader.createWithInstant(objectId, created, updated, size, 0L, 0L, true, false, None), size)
        })
        .doOnSuccess(_ => logger.debug("Successfully read object {}", objectId))
        .doOnError(e => logger.error("Unexpected error during raw object {} read. Error: {}", objectId, e.toString))
    }

    private def readObject(objectId: String): reactor.core.publisher.Mono[(BBuffer, Long)] = {
      val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)
      val blobClient = blobContainerClient.getBlobAsyncClient(azureblob.objectKey(objectId))

      blobClient.getProperties
        .doOnSuccess(_ => logger.debug("Successfully got properties for object {}", objectId))
        .flatMap(properties => {
          // The size comes from properties; the whole content is then downloaded into memory and
          // wrapped in a BBuffer.
          val size = properties.getBlobSize

          blobClient.downloadContent()
            .map((_, size))
        })
        .map({ case (content, size) =>
          (BBuffer(ByteBuffer.wrap(content.toBytes)), size)
        })
        .doOnSuccess(_ => logger.debug("Successfully read object {}", objectId))
        .doOnError(e => logger.error("Unexpected error during object {} read. Error: {}", objectId, e.toString))
    }

    def getObjects(timestamp: Option[Instant], localObjects: Set[String], isRaw: Boolean): reactor.core.publisher.Mono[(List[String], Long)] = {
      val prefix = if (isRaw) azureblob.rawObjectPrefix else azureblob.objectsPrefix
      val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)
      val options = new ListBlobsOptions().setPrefix(prefix)
      // Every blob under the prefix is listed and collected into one list before filtering.
      val blobList = blobContainerClient.listBlobs(options, null)

      def parseObjectId(obj: BlobItem) =
        if (!isRaw) obj.getName.stripPrefix(azureblob.objectsPrefix)
        else obj.getName.stripPrefix(azureblob.rawObjectPrefix)

      blobList
        .collectList
        .doOnSubscribe(_ => logger.debug("Started collecting objects. Timestamp: {}", timestamp))
        .map(l => {
          val objects = l.asScala.toList

          // skip objects present locally; filter out raw objects or treat "raw" folder as a normal object folder based on isRaw flag
          val cloudObjects =
            // For non-raw listings, names that begin with "raw/" after the prefix is stripped are
            // excluded, along with every id held locally.
            objects.filter(o => !localObjects.contains(parseObjectId(o)) &&
              (isRaw || !parseObjectId(o).startsWith("raw/"))
            )

          // additional filtering by timestamp
          val validObjects = cloudObjects
            .filter(obj => {
              timestamp match {
                case Some(time) => obj.getProperties.getLastModified.toInstant.isAfter(time)
                case None => true
              }
            })
            .map(o => parseObjectId(o))

          // trying to get size of all objects
          val size = cloudObjects.foldLeft(0L) { (a, b) =>
            a + b.getProperties.getContentLength.toLong
          }

          (validObjects, size)
        })
        .doOnSuccess(objects => logger.info("Retrieved objects: {}", objects._1.size))
        .doOnError(e => logger.error("Failed to get objects list. Error: {}", e.toString))
    }

    /**
     * Retrieves a list of all objects that are currently in the trash container as well as the total size of all objects in the trash container.
     *
     * @return List of objects in the trash container and the total size of all objects in the trash container.
     */
    private def getTrashObjects(): reactor.core.publisher.Mono[(List[String], Long)] = {
      val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)
      val options = new ListBlobsOptions().setPrefix(azureblob.objectTrashPrefix)
      // Lists every blob under the trash prefix; names are returned with that prefix stripped,
      // together with their summed size.
      val blobList = blobContainerClient.listBlobs(options, null)

        blobList
          .collectList
          .doOnSubscribe(_ => logger.debug("Collect a list of objects in the trash"))
          .map(l => {
            val objects = l.asScala.toList
            // trying to get size of all objects
            val size = objects.foldLeft(0L) { (a, b) =>
              a + b.getProperties.getContentLength.toLong
            }
            val names = objects.map(x => x.getName.stripPrefix(azureblob.objectTrashPrefix))
            Tuple2(names, size)
          })
          .doOnSuccess(list => logger.info("All objects in trash are: {}", list._1.size))
          .doOnError(e => logger.error("Failed to get deleted objects list. Error: {}", e.toString))
    }

    /**
     * Retrieves a list of all objects that are currently in the trash container.
     *
     * @return List of objects in the trash container.
     */
    def getAllObjectsInTrash(): reactor.core.publisher.Mono[List[BlobItem]] = {
      val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)

      val options = new ListBlobsOptions().setPrefix(azureblob.objectTrashPrefix)

      // Unlike getTrashObjects, this keeps the full BlobItems so callers can read their sizes and
      // modification times.
      blobContainerClient.listBlobs(options, null)
        .collectList
        .map(x => x.asScala.toList)
        .doOnSubscribe(_ => logger.debug("Started collecting the list of all objects in trash"))
        .doOnSuccess(pages => logger.debug("Succefully collected {} objects in trash", pages.size))
        .doOnError(e => logger.error("Cannot get a list of objects in trash. Error: {}", e.toString))
    }

    def uploading: Receive = {
      case RegisterWorker(worker) =>
        log.info(s"worker $worker registered")
        context.watch(worker) // nachricht when dieser virbt
        workers += worker

      case Terminated(worker) =>
        log.info(s"worker $worker died - taking off the set of workers")
        workers.remove(worker)

      case _: GimmeWork => // oke du darfst
        // Each request takes at most one job in queue order; an empty queue answers
        // NoWorkAvailable.
        if (pendingObjects.nonEmpty) {
          val workType = pendingObjects.dequeue()

          sender() ! Work(workType)
        } else {
          sender() ! NoWorkAvailable
        }

      case ObjectFinished(id, _) if uploads.contains(id) =>
        logger.error("Object {} is already in uploading queue", id)
      case ObjectFinished(id, isRaw)  =>
        // The raw flag defaults to false, so a caller that omits it queues an upload from the
        // normal object path.
        pendingObjects.enqueue(UploadObject(id, isRaw))
        uploads.add(id)

        workers.foreach(_ ! WorkAvailable) // kick them all

      case ObjectUploadFailed(oid, isRaw) =>
        uploads.remove(oid)
        // The pair is kept until the next hourly retry tick.
        failedObjects.addOne((oid, isRaw))
      case ObjectUploadSucceeded(oid) =>
        uploads.remove(oid)
        toDel.add(oid)

        // Only startup ids count, and each is counted once through synchronizedObjects.add.
        if (objectsToUpload.contains(oid) && synchronizedObjects.add(oid))
          synchronizedObjectsCount += 1

        // Example: with three startup ids, the third counted success makes the count equal to the
        // size and the set is cleared, while the count stays at three.
        if (synchronizedObjectsCount == objectsToUpload.size) objectsToUpload.clear()

        checkForDeletion()
    }

  }
}
