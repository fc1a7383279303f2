/*
 * Mirrors locally stored objects into a GCP bucket through an actor, and answers object queries
 * and trash requests against that bucket. On start it lists the local object and raw-object
 * directories, queues an upload for each file and creates eight workers. Workers ask for queued
 * items with GimmeWork and run doWork, which reports each upload's outcome back to the master as a
 * message. The master's queue and id sets change only while it handles messages. A local file is
 * deleted after a successful upload, but only once no reader holds it and no upload of the same id
 * is still queued.
 */
package de.dorrora.si3.connector.gcp.`object`

import com.google.cloud.storage.{Blob, BlobId, BlobInfo, Storage}
import de.dorrora.si3.common.{BBuffer, FixedIterator, ObjectsDirTracker, SetMut, TrashDirTracker, fail}
import de.dorrora.si3.connector.api.obj.{ObjectHeader, ObjectLock, ObjectsTrack}
import de.dorrora.si3.connector.api.page.PageTrack
import de.dorrora.si3.connector.disk.utils.{DirectoryIter, FastdirFilesRetrieving}
import de.dorrora.si3.connector.gcp.*
import de.dorrora.si3.connector.gcp.GCPService.*
import de.dorrora.si3.connector.gcp.page.GCPPages
import de.dorrora.si3.server.actors.core.MasterActor
import org.apache.pekko.actor.{ActorRef, Props, Terminated, Timers}

import java.nio.file.{Files, Path}
import java.time.Instant
import java.util.function.Consumer
import scala.collection.mutable
import scala.concurrent.duration.*
import scala.jdk.CollectionConverters.*
import scala.util.Using

/** Object's API implementation for GCP. Uses [[GCP]] and [[GCPObjects.Master]] actor
  *
  * GCP implementation nuances:
  * <ul>
  * <li> The GCP Object (oid) name structure is `prefix`/`oid` where the `prefix` is the directory in bucket </li>
  * <li> The trash object (oid_timestamp) name structure is `prefix`/`oid_timestamp` where the `prefix` is the directory in bucket </li>
  * <li> The trash object name consist of the name of an object and its deletion moment in milliseconds </li>
  * </ul>
  */
object GCPObjects:
  /**
   * Builds the Master actor with the given dependencies; nothing touches the cloud until the
   * actor's preStart runs.
   */
  def props(conf : GCPConnectorConfig, pageTrack : PageTrack, objectTrack : ObjectsTrack, objectLock : ObjectLock, gcp : GCP): Props =
    Props(new Master(conf, pageTrack, objectTrack, objectLock, gcp))

  /** Object API GCP implementation: accepts requests from clients and perform operations with the cloud
    *
    * @param conf GCP connector config
    * @param pageTrack page tracker instance
    * @param objectTrack objects tracker instance
    * @param objectLock object lock instance
    * @param gcp GCP instance with established connection
    */
  class Master(conf : GCPConnectorConfig,
               pageTrack : PageTrack,
               objectTrack : ObjectsTrack,
               objectLock : ObjectLock,
               gcp : GCP
              ) extends MasterActor with Timers:

    /**
     * FIFO queue of upload, trash-move and purge jobs; each GimmeWork takes one item, and
     * checkForDeletion scans it for queued uploads.
     */
    val pendingObjects = mutable.Queue.empty[WorkType]

    /**
     * Holds only the ids found on disk at startup; it is used for progress reporting and emptied
     * once all of them have uploaded.
     */
    val objectsToUpload: mutable.Set[String] = mutable.HashSet.empty[String]
    var synchronizedObjectsCount = 0
    private val synchronizedObjects = mutable.HashSet.empty[String] // startup ids already counted
    /**
     * Pairs of (id, isRaw) whose upload threw; they are re-queued by the periodic
     * FailedFilesReUpload timer.
     */
    val failedObjects = mutable.ListBuffer[(String, Boolean)]()

    val workersCount = 8
    /**
     * Filled by RegisterWorker and emptied on Terminated; WorkAvailable is broadcast only to these
     * refs.
     */
    val workers = mutable.Set.empty[ActorRef]

    /**
     * Ids queued or in flight for upload; ObjectFinished for an id already here is rejected as a
     * duplicate.
     */
    val uploads: mutable.Set[String] = SetMut.empty[String]
    /**
     * Ids whose local copy a reader is using, from CreateObjectReader until ReleaseObject;
     * checkForDeletion leaves these files in place.
     */
    val inUse: mutable.Set[String] = SetMut.empty[String]
    /**
     * Uploaded ids whose local file is waiting to be deleted by checkForDeletion.
     */
    val toDel: mutable.Set[String] = SetMut.empty[String]

    /**
     * Queues startup uploads for both directories, then enables the worker protocol and spawns the
     * workers; uploads only begin once a StartUploading message wakes the workers.
     */
    override def preStart(): Unit =
      log.debug("GCP objects started")

      // lists the directory with fastdir, falling back to a plain directory listing
      def runFastdirWithFallback(dir: Path) =
        // When fastdir gives no result, the plain listing keeps regular files only and maps them
        // to file names inside Using, so the directory stream is closed when the block ends.
        FastdirFilesRetrieving
          .getFilesIterWithSmClientPath(dir, conf.smClientDir, FastdirFilesRetrieving.GetFileName)(Some(_))
          .getOrElse(Using.resource(DirectoryIter(dir, "*", p => !Files.isDirectory(p))) { s =>
            FixedIterator.strict(s.asScala)(_.getFileName.toString)
          })

      val list = runFastdirWithFallback(conf.objectDir)
      // Only sends GetTrashObjects to self, so the trash size reaches TrashDirTracker later, when
      // that message is handled.
      calculateTotalObjectsSize()
      list.foreach(oid => {
        pendingObjects.enqueue(UploadObject(oid))
        uploads.add(oid)
        objectsToUpload.add(oid)
      })
      val listRaw = runFastdirWithFallback(conf.rawObjectDir)
      listRaw.foreach(oid => {
        pendingObjects.enqueue(UploadObject(oid, isRaw = true))
        uploads.add(oid)
        objectsToUpload.add(oid)
      })
      log.debug(s"Pending objects to upload: ${uploads.size}")
      // After this both handlers are active, and receive is tried before uploading for each
      // message.
      context.become(receive.orElse(uploading))
      // Each worker gets the master and doWork; it is only sent WorkAvailable after it has
      // registered with RegisterWorker.
      for (n <- 1 to workersCount) {
        context.actorOf(
          Props(new GCPPages.Worker(n, self, doWork))
        )
      }

    def receive: Receive =
      case req @ IsObjectExist(id) =>
        try
          req.success(doesObjectExist(id, isRaw = false))
        catch
          case err : Throwable =>
            logger.error(s"Error while checking if object $id exists. Error: ${err.toString}")
            req.failure(err)
      case req @ IsRawObjectExist(id) =>
        try
          req.success(doesObjectExist(id, isRaw = true))
        catch
          case err: Throwable =>
            logger.error(s"Error while checking if object $id exists. Error: ${err.toString}")
            req.failure(err)
      // Adds the total size of trash blobs older than the timestamp to TrashDirTracker up front
      // and queues one PurgeObject per blob; deleteObject subtracts each size as it succeeds. The
      // reply carries that total before any blob is deleted.
      case req @ PurgeObjectTrash(timestamp) =>
        val blobs = getObjectsInTrash(timestamp)
        val size = blobs.foldLeft(0L)((a, b) => a + b.getSize)
        TrashDirTracker.plus(size, true)
        for (obj <- blobs)
          pendingObjects.enqueue(PurgeObject(obj.getName, obj.getSize))
        workers.foreach(w => w ! WorkAvailable)
        req.success(size)

      // Runs the download inside the actor, so the master blocks until the file is written to
      // objectPath.
      case req @ DownloadObject(id) =>
        if (Files.exists(conf.objectPath(id))) {
          logger.warn(s"Object oid:$id file is already exist locally")
          req.success(())
        } else {
          try
            downloadObject(id)
            req.success(())
          catch
            case err: Throwable =>
              req.failure(err)
        }
      // A missing local file counts as success; otherwise the old cloud version is moved to trash
      // and the new file is re-queued for upload.
      case req @ UpdateObjectInfo(id, oldObjectSize) =>
        if (!Files.exists(conf.objectPath(id))) {
          logger.warn(s"Object oid:$id file is missing locally. Nothing to upload")
          req.success(())
        } else {
          try
            updateObjectInfo(id, oldObjectSize)
            req.success(())
          catch
            case err: Throwable =>
              req.failure(err)
        }

      // Replies at once; the trash move itself runs later on a worker.
      case req @ MoveObjectToTrash(id, consumer, updateTrackers, tmpObjectPath, isRaw) =>
        pendingObjects.enqueue(RemoveObject(id, consumer, updateTrackers, tmpObjectPath, isRaw))
        workers.foreach(v => v ! WorkAvailable)
        req.success(())
      // Wakes the workers and, 30 minutes later, switches to retrying failed uploads every 60
      // minutes.
      case req: StartUploading =>
        workers.foreach(w => w ! WorkAvailable)
        timers.startSingleTimer(FileUploadingTimerKey, FailedFilesReUploadStart, 30.minutes)
        req.success(true)
      case FailedFilesReUploadStart =>
        logger.debug("Started periodic timer for failed pages uploading")
        // Uses the same timer key as the single-shot timer, so the periodic timer takes its place.
        timers.startTimerWithFixedDelay(FileUploadingTimerKey, FailedFilesReUpload, 60.minutes)
      case FailedFilesReUpload =>
        if (failedObjects.nonEmpty)
          logger.warn(s"Failed object uploads count: ${failedObjects.size}. Started re-uploading...")
          // Each failed entry is re-queued with its raw flag, and the list is cleared so an entry
          // is retried only once per tick unless it fails again.
          failedObjects.foreach(id => pendingObjects.enqueue(UploadObject(id._1, id._2)))
          failedObjects.clear()
          workers.foreach(w => w ! WorkAvailable)
        else
          logger.debug("No failed object uploads found")
      // None tells the caller to read the local copy (object or raw); in that case the id is
      // pinned in inUse until ReleaseObject. Otherwise the GCP handle is returned for a cloud
      // read, and the id is not pinned.
      case req @ CreateObjectReader(id) =>
        // check file in local, if exists return None
        if (Files.exists(conf.objectPath(id)) || Files.exists(conf.rawObjectPath(id))) {
          inUse.add(id)
          req.success(None)
        } else {
          req.success(Some(gcp))
        }
      // Releasing an id may free its local file, so pending deletions are re-checked here.
      case req @ ReleaseObject(id) =>
        inUse.remove(id)
        checkForDeletion()
        req.success(())
      case req @ ReadObject(id, _) =>
        try
          req.success(readObject(id))
        catch
          case err: Throwable =>
            req.failure(err)
      case req@ ReadRawObject(id) =>
        try
          req.success(readRawObject(id))
        catch
          case err: Throwable =>
            req.failure(err)
      // The listed cloud size is added to ObjectsDirTracker only when the caller asks for it.
      case req @ GetObjects(timestamp, updateTrackers, localObjects, isRaw) =>
        try
          val (objects, size) = getObjects(timestamp, localObjects, isRaw)
          if (updateTrackers)
            ObjectsDirTracker.plus(size)
          req.success(objects)
        catch
          case err: Throwable =>
            req.failure(err)
      case req @ GetTrashObjects(updateTrackers) =>
        try
          val (objects, size) = getTrashObjects()
          if (updateTrackers)
            TrashDirTracker.plus(size)
          req.success(objects)
        catch
          case err: Throwable =>
            req.failure(err)

      case req: GetObjectsUploadingStatus =>
        req.success(formatUploadingStatus)

    /**
     * With 10 startup ids and 4 uploaded this gives "Uploading objects(4/10)". After the tenth
     * upload the set is cleared, giving "Finished objects(10/10)". With no startup files it gives
     * "Finished objects".
     */
    private def formatUploadingStatus =
      if objectsToUpload.isEmpty && synchronizedObjectsCount == 0 then
        "Finished objects"
      else if objectsToUpload.isEmpty && synchronizedObjectsCount != 0 then
        s"Finished objects($synchronizedObjectsCount/$synchronizedObjectsCount)"
      else
        s"Uploading objects($synchronizedObjectsCount/${objectsToUpload.size})"

    def uploading: Receive =
      case RegisterWorker(worker) =>
        log.info(s"worker $worker registered")
        context.watch(worker)
        workers += worker
      case Terminated(worker) =>
        log.info(s"worker $worker died - taking off the set of workers")
        workers.remove(worker)
      // An empty queue gets no reply; the worker waits for the next WorkAvailable.
      case GimmeWork =>
        if(pendingObjects.nonEmpty)
          val workType = pendingObjects.dequeue()
          sender() ! Work(workType)
      case ObjectFinished(id, _) if uploads.contains(id) =>
        logger.error(s"Object $id is already in uploading queue")
      // A changed local object is queued for upload again and marked in uploads.
      case ObjectFinished(id, isRaw) =>
        pendingObjects.enqueue(UploadObject(id, isRaw))
        uploads.add(id)
        workers.foreach(w => w ! WorkAvailable)
      case ObjectUploadFailed(id, isRaw) =>
        uploads.remove(id)
        failedObjects.addOne((id, isRaw))
      // Marks the local file for deletion and advances startup progress.
      case ObjectUploadSucceeded(id) =>
        uploads.remove(id)
        toDel.add(id)

        // The synchronizedObjects set makes each startup id count once, even if it is uploaded
        // again later.
        if (objectsToUpload.contains(id) && synchronizedObjects.add(id))
          synchronizedObjectsCount += 1

        // Clearing the set switches formatUploadingStatus to its finished branch while the count
        // is kept.
        if (synchronizedObjectsCount == objectsToUpload.size)
          objectsToUpload.clear()

        checkForDeletion()

    /**
     * A null result from the client is treated the same as a blob that does not exist.
     */
    private def doesObjectExist(objectId : String, isRaw: Boolean) : Boolean =
      try
        logger.debug(s"Check if object $objectId exists")
        val key = if isRaw then gcp.rawObjectKey(objectId) else gcp.objectKey(objectId)
        val blob = gcp.client.get(BlobId.of(gcp.opts.bucket, key))
        val exists = blob != null && blob.exists()
        logger.debug(s"Successfully checked if object $objectId exists. Exists: $exists")
        exists
      catch
        case err : Throwable =>
          logger.error(s"Unexpected error during existance check for object $objectId. Error: ${err.toString}")
          throw err

    
    /**
     * Loads the whole blob into memory; a missing blob fails when its size is read, and that error
     * is rethrown to the caller.
     */
    private def readObject(objectId : String) : (BBuffer, Long) =
      try
        val blob = gcp.client.get(BlobId.of(gcp.opts.bucket, gcp.objectKey(objectId)))
        val size = blob.getSize
        val bbuffer = BBuffer(blob.getContent())
        logger.debug(s"Successfully read object $objectId")
        (bbuffer, size)
      catch
        case err : Throwable =>
          logger.error(s"Unexpected error during object $objectId read. Error: ${err.toString}")
          throw err


    /**
     * The header is built from cloud metadata only, with timestamps cut to whole seconds; the
     * returned size repeats the header's size.
     */
    private def readRawObject(objectId : String) : (ObjectHeader, Long) =
      try
        val blob = gcp.client.get(BlobId.of(gcp.opts.bucket, gcp.rawObjectKey(objectId)))
        val size = blob.getSize
        val updated = Instant.ofEpochSecond(blob.getUpdateTimeOffsetDateTime.toEpochSecond())
        val created = Instant.ofEpochSecond(blob.getCreateTimeOffsetDateTime.toEpochSecond())
        val objectHeader = ObjectHeader.createWithInstant(
          objectId,
          created,
          updated,
          size,
          0,
          0,
          true,
          false,
          None
        )
        (objectHeader, size)
      catch
        case err: Throwable =>
          logger.error(s"Unexpected error during object header $objectId read. Error: ${err.toString}")
          throw err

    /**
     * Names are returned without the prefix. Example: with prefix "objects/", blob "objects/a"
     * comes back as "a" unless "a" is in localObjects. The size sums every listed blob, including
     * ones the timestamp filter drops.
     */
    private def getObjects(timestamp : Option[Instant], localObjects : Set[String], isRaw : Boolean) : (List[String], Long) =
      try
        logger.debug(s"Started collecting objects. Timestamp: ${timestamp}")
        val prefix = isRaw match
          case true => gcp.rawObjectPrefix
          case _ => gcp.objectsPrefix
        val blobs = gcp.client.list(gcp.bucket, Storage.BlobListOption.prefix(prefix))
        // For a non-raw listing, names under the raw prefix are dropped, so raw objects are not
        // counted as ordinary ones even when their prefix falls under the objects prefix.
        val cloudObjects = blobs.iterateAll().asScala.filter(obj => !localObjects.contains(obj.getName.stripPrefix(prefix)) && (isRaw || !obj.getName.startsWith(gcp.rawObjectPrefix)))

        val validObjects =
          cloudObjects.filter(blob =>
            timestamp.forall(time => Instant.ofEpochSecond(blob.getUpdateTimeOffsetDateTime.toEpochSecond()).isAfter(time))
          ).map(o => o.getName.stripPrefix(prefix))
        val size = cloudObjects.foldLeft(0L)((a, b) => a + b.getSize)
        logger.info(s"Retrieved objects: ${validObjects.size}")
        (validObjects.toList, size)
      catch
        case err : Throwable =>
          logger.error(s"Failed to get objects list. Error: ${err.toString}")
          throw err

         
    /**
     * Returns trash names without the trash prefix, each still carrying its deletion timestamp
     * suffix, plus their total size.
     */
    private def getTrashObjects() : (List[String], Long) =
      try
        val blobs = getAllObjectsInTrash()
        val names = blobs.map(_.getName.stripPrefix(gcp.objectTrashPrefix))
        val size = blobs.foldLeft(0L)(_ + _.getSize)
        logger.info(s"All objects in trash are: ${blobs.size}")
        (names.toList, size)
      catch
        case err : Throwable =>
          logger.error(s"Failed to get deleted objects list. Error: ${err.toString}")
          throw err

        
    private def calculateTotalObjectsSize(): Unit =
      logger.debug("Calculating azure blob objects directory size...")
      self ! GetTrashObjects(updateTrackers = true)
          

    /**
     * Runs on a worker, not on the master. A null temporary path means an ordinary trash move of
     * the cloud object; otherwise the local temporary file is sent to trash.
     */
    private def doWork(work: Work, number: Int): Unit =
      work.work match
        case UploadObject(oid, isRaw) => uploadObject(oid, isRaw)
        case RemoveObject(oid, consumer, updateTrackers, tmp, isRaw) =>
          if tmp == null then
            moveToTrash(oid, consumer, updateTrackers, isRaw)
          else
            moveToTrashTmpObject(oid, tmp)
        case PurgeObject(objectKey, size) => deleteObject(objectKey, size)
        case _ => throw fail("Expected to get page related job")

      
    /**
     * Reads the whole file into memory and reports success or failure to the master by message, so
     * the shared sets change only inside the actor.
     */
    private def uploadObject(id : String, isRaw: Boolean): Unit =
      try
        logger.info(s"Started uploading object $id")
        val key = if isRaw then gcp.rawObjectKey(id) else gcp.objectKey(id)
        val path = if isRaw then conf.rawObjectPath(id) else conf.objectPath(id)

        val blobId = BlobId.of(gcp.bucket, key)
        val blobInfo = BlobInfo.newBuilder(blobId).build()
        gcp.client.create(blobInfo, Files.readAllBytes(path))

        logger.info(s"Object $id is successfully uploaded")
        self ! ObjectUploadSucceeded(id)
      catch
        case err : Throwable =>
          logger.error(s"Failed to upload object $id. Error: ${err.toString}")
          self ! ObjectUploadFailed(id, isRaw)

    /**
     * Waits for readers and takes the trash lock, copies the blob to a timestamped trash key and
     * deletes the original. It then updates the trackers if asked and hands (id, size) to the
     * consumer. Errors are only logged, so the consumer is not called on failure, and finally
     * releases the lock in both cases.
     */
    private def moveToTrash(id: String, consumer : Consumer[(String,Long)], updateTrackers: Boolean, isRaw: Boolean): Unit =
      logger.info(s"Started moving object $id to the trash; updateTrackers: $updateTrackers")

      try
        val key = if isRaw then gcp.rawObjectKey(id) else gcp.objectKey(id)

        objectLock.lock(objectLock.waitForObjectReading(id), ObjectLock.Lockers.TrashService)
        val when = System.currentTimeMillis()
        // The trash key is built by objectTrashKey for raw and non-raw ids alike.
        val copyKey = gcp.objectTrashKey(id, when)

        val blob = gcp.client.get(BlobId.of(gcp.bucket, key))
        val copyWriter = blob.copyTo(gcp.bucket, copyKey)
        logger.debug(s"Successfully copied object $id")

        val copiedBlob = copyWriter.getResult
        val size = copiedBlob.getSize
        blob.delete()

        logger.info(s"Successfully moved object $id to the trash. Size: $size")
        if updateTrackers then ObjectsDirTracker.minus(size)

        if updateTrackers then TrashDirTracker.plus(size)


        consumer.accept((id, size))
        objectLock.unlock(id, ObjectLock.Lockers.TrashService)
      catch
        case err : Throwable =>
          logger.error(s"Unexpected error during object $id move. Error: ${err.toString}")
      finally
        objectLock.unlock(id, ObjectLock.Lockers.TrashService)

    /**
     * Uploads the local temporary file straight into trash, then counts its size and deletes it;
     * if the upload throws, the file stays on disk and the tracker is unchanged.
     */
    private def moveToTrashTmpObject(id: String, tmpObjectPath : Path): Unit =
      logger.warn(s"Moving failed object $id to trash")
      if Files.exists(tmpObjectPath) then
        try
          val blobId = BlobId.of(gcp.bucket, gcp.objectTrashKey(id, System.currentTimeMillis()))
          val blobInfo = BlobInfo.newBuilder(blobId).build()
          gcp.client.create(blobInfo, Files.readAllBytes(tmpObjectPath))
          logger.info(s"Successfully moved failed object $id to trash")
          val size = Files.size(tmpObjectPath)
          TrashDirTracker.plus(size)
          Files.delete(tmpObjectPath)
        catch
          case err: Throwable =>
            logger.error(s"Failed to move tmp object $id to trash. Error: ${err.toString}")
      else
        logger.warn(s"File $tmpObjectPath does not exist")

    /**
     * Deletes only the file at objectPath; raw ids are still removed from toDel even though their
     * raw file is not touched here.
     */
    private def checkForDeletion(): Unit =
      toDel.toList.foreach(p => {
        // Ids still in use or queued for upload stay in toDel and are retried on the next
        // successful upload.
        if !inUse(p) && !pendingObjects.exists { case UploadObject(q, _) => q == p; case _ => false } then
          if Files.exists(conf.objectPath(p)) then
            Files.delete(conf.objectPath(p))
          toDel.remove(p)
      })

    /**
     * The trash tracker is reduced only after a successful delete, so a failed purge keeps its
     * size counted.
     */
    private def deleteObject(name : String, size : Long): Unit =
      try
        logger.debug(s"Started to delete object $name; size: $size")
        gcp.client.delete(gcp.bucket, name)

        logger.info(s"Object $name is successfully deleted")
        TrashDirTracker.minus(size)
      catch
        case err : Throwable =>
          logger.error(s"Failed to delete object from trash $name. Error: ${err.toString}")

    private def getObjectsInTrash(timestamp : Instant) =
      // Keeps trash blobs whose update time, in whole seconds, is strictly before the timestamp.
      getAllObjectsInTrash().filter(p => Instant.ofEpochSecond(p.getUpdateTimeOffsetDateTime.toEpochSecond).isBefore(timestamp))

    /**
     * Writes the blob to objectPath and rethrows any error, so the DownloadObject request fails
     * with it.
     */
    private def downloadObject(id: String): Blob =
      try
        logger.debug(s"Started object oid:$id downloading")
        val blob = gcp.client.get(BlobId.of(gcp.bucket, gcp.objectKey(id)))

        blob.downloadTo(conf.objectPath(id))
        logger.info(s"Object oid:$id is successfully downloaded")
        blob
      catch
        case err: Throwable =>
          logger.error(s"Unexpected error during object oid:$id  downloading. Error: ${err.toString}")
          throw err

    /**
     * Adds the new local file's size, moves the current cloud version to trash, adds oldObjectSize
     * to the trash tracker and subtracts the copied size from the object tracker. ObjectFinished
     * is then sent whether or not this succeeded, so the new local file is uploaded either way.
     */
    private def updateObjectInfo(id: String, oldObjectSize: Long): Unit =
      try
        logger.debug(s"Started moving old object $id version to the trash;")

        ObjectsDirTracker.plus(conf.objectPath(id))

        val key = gcp.objectKey(id)
        val when = System.currentTimeMillis()
        val copyKey = gcp.objectTrashKey(id, when)

        val blob = gcp.client.get(BlobId.of(gcp.bucket, key))
        val copyWriter = blob.copyTo(gcp.bucket, copyKey)
        logger.debug(s"Successfully copied object $id")

        val size = copyWriter.getResult.getSize

        TrashDirTracker.plus(oldObjectSize)
        blob.delete()

        logger.info(s"Object oid: $id moved to azure/trash dir")
        ObjectsDirTracker.minus(size)
        self ! ObjectFinished(id)
      catch
        case err: Throwable =>
          self ! ObjectFinished(id)
          logger.error(s"Failed to delete object oid: $id old version from /objects. Error: ${err.getMessage}. Cause: ${err.getCause}")

    /**
     * Lists every blob under the trash prefix, following all result pages.
     */
    private def getAllObjectsInTrash() : Iterable[Blob] =
      logger.debug("Started collecting the list of all objects in trash")
      val blobs = gcp.client.list(gcp.bucket, Storage.BlobListOption.prefix(gcp.objectTrashPrefix))
      logger.debug("Succefully collected objects in trash")
      blobs.iterateAll().asScala

    /**
     * Sent from worker-run uploads to the master, which alone updates uploads, toDel and
     * failedObjects.
     */
    case class ObjectUploadSucceeded(id: String)
    case class ObjectUploadFailed(id: String, isRaw: Boolean = false)
