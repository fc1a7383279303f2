/*
 * Uploads local object files to an S3 bucket and manages their trash copies, running inside one
 * master actor. On start it lists the local object and raw-object directories, queues an upload
 * job for each file and starts worker actors that pull jobs with GimmeWork and run them through
 * doWork. S3 callbacks mostly report back by sending messages to self (upload succeeded or failed,
 * purges scheduled, object finished), and the actor updates its sets from those messages. A local
 * file is deleted only after a successful upload, once no reader holds it and no upload for it is
 * still queued. Deletion requests copy the S3 object to a trash key and then delete the original
 * with retries; trash purges list the trash prefix and queue PurgeObject jobs for entries older
 * than a given instant.
 */
package de.dorrora.si3.connector.s3.`object`

import org.apache.pekko.actor.{ActorRef, Props, Terminated, Timers}
import org.apache.pekko.stream.Materializer
import de.dorrora.si3.common._
import de.dorrora.si3.connector.api.obj.ObjectHeader.createWithInstant
import de.dorrora.si3.connector.api.obj.ObjectLock.Lockers
import de.dorrora.si3.connector.api.obj.{ObjectLock, ObjectsTrack}
import de.dorrora.si3.connector.api.page.PageTrack
import de.dorrora.si3.connector.api.utils.ServerBlocker.{BlockedServices, Upload}
import de.dorrora.si3.connector.disk.utils.DirectoryIter
import de.dorrora.si3.connector.disk.utils.FastdirFilesRetrieving.{GetFileName, getFilesIterWithSmClientPath}
import de.dorrora.si3.connector.s3.S3Service._
import de.dorrora.si3.connector.s3._
import de.dorrora.si3.connector.s3.page.S3Pages
import de.dorrora.si3.server.actors.Message
import de.dorrora.si3.server.actors.core.MasterActor
import software.amazon.awssdk.core.async.{AsyncRequestBody, AsyncResponseTransformer}
import software.amazon.awssdk.services.s3.model._

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.nio.file.Files.{delete, exists}
import java.nio.file.{Files, Path}
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.CompletionException
import java.util.concurrent.atomic.{AtomicInteger, AtomicLong}
import java.util.function.Consumer
import scala.jdk.CollectionConverters._
import scala.collection.mutable
import scala.collection.mutable.ListBuffer
import scala.concurrent.duration.DurationInt
import scala.concurrent.Promise
import scala.util.{Failure, Success, Using}

/** S3 [[ Objects ]] actor */
object S3Objects {

  /**
   * Builds the Master actor, passing every collaborator through unchanged.
   */
  def props(conf: S3ConnectorConfig, s3: S3, blockedServices: BlockedServices, pageTrack: PageTrack, objectTrack: ObjectsTrack, objectLock: ObjectLock): Props =
    Props(new Master(conf, s3, blockedServices, pageTrack, objectTrack, objectLock))

  class Master(conf: S3ConnectorConfig, s3: S3, blockedServices: BlockedServices, pageTrack: PageTrack, objectTrack: ObjectsTrack, objectLock: ObjectLock)
    extends MasterActor with Timers {

    implicit val mat: Materializer = Materializer(context.system)
    /**
     * Jobs handed to workers on GimmeWork. While uploads are blocked, upload jobs are skipped over
     * and later ones are taken first, so the order is not strictly FIFO.
     */
    val pendingObjects: mutable.Queue[WorkType] = mutable.Queue.empty[WorkType]

    // Objects ids submitted for deletion.
    // IDs are added the moment we receive the delete request and removed after current uploading jobs on this object are terminated and delete job is finished.
    val objectsPendingDeletion: mutable.Set[String] = SetMut.empty[String]

    // All objects ids stored on filesystem on startup.
    // Cleared once all of them are uploaded.
    val objectsToUpload: mutable.Set[String] = mutable.HashSet.empty[String]
    /**
     * Number of distinct startup ids that have uploaded successfully. Together with
     * objectsToUpload it drives formatUploadingStatus and the detection that the startup upload
     * has finished.
     */
    var synchronizedObjectsCount: Int = 0
    private val synchronizedObjects: mutable.Set[String] = mutable.HashSet.empty[String] // startup ids already counted

    /**
     * (id, isRaw) pairs whose upload failed. The FailedFilesReUpload timer re-enqueues them and
     * then clears the buffer.
     */
    val failedObjects: ListBuffer[(String, Boolean)] = ListBuffer.empty[(String, Boolean)]

    /**
     * One worker actor is started for each number from 1 to this count in preStart.
     */
    val workersCount: Int = s3.opts.objectWorkers
    /**
     * Filled by RegisterWorker and pruned on Terminated. Every WorkAvailable broadcast goes to the
     * members of this set.
     */
    val workers: mutable.Set[ActorRef] = mutable.Set.empty[ActorRef]
    /**
     * Ids that are queued for upload or being uploaded. ObjectFinished checks it so that the same
     * id is not queued twice.
     */
    val uploads: mutable.Set[String] = SetMut.empty[String]

    /**
     * Ids whose local file was handed to a reader by CreateObjectReader (the None answer) and not
     * yet released. checkForDeletion leaves such files in place.
     */
    val inUse: mutable.Set[String] = SetMut.empty[String]
    /**
     * Uploaded ids whose local files wait for checkForDeletion to remove them.
     */
    val toDel: mutable.Set[String] = SetMut.empty[String]

    /** Getting list of objects designated for upload to S3.
     * Composing pending works queue.
     */
    override def preStart(): Unit = {
      log.debug("S3 objects started")

      // Listing file names via fastdir, falling back to directory stream
      def runFastdirWithFallback(dir: Path) =
        // The fastdir result is wrapped in Some. When no result comes back, the fallback lists the
        // non-directory entries matching "*" and materialises their file names strictly inside
        // Using, so the directory stream is closed before the names are used.
        getFilesIterWithSmClientPath(dir, conf.smClientDir, GetFileName)(Some(_))
          .getOrElse(Using.resource(DirectoryIter(dir, "*", !Files.isDirectory(_))) {
            s => FixedIterator.strict(s.asScala)(_.getFileName.toString)
          })

      val list = runFastdirWithFallback(conf.objectDir)
      // Only sends GetTrashObjects to self. The trash size is computed when the mailbox is
      // processed, after preStart returns.
      calculateTotalObjectsSize()

      // Each regular object id becomes an UploadObject job and is recorded in uploads and
      // objectsToUpload, so status reports count it.
      list.foreach(oid => {
        pendingObjects.enqueue(UploadObject(oid))
        uploads.add(oid)
        objectsToUpload.add(oid)
      })

      // Raw files get the same treatment with isRaw = true. An id present in both directories is
      // queued twice but counted once in the sets.
      val listRaw = runFastdirWithFallback(conf.rawObjectDir)
      listRaw.foreach(oid => {
        pendingObjects.enqueue(UploadObject(oid, isRaw = true))
        uploads.add(oid)
        objectsToUpload.add(oid)
      })

      log.info(s"Pending objects to upload: ${uploads.size}")
      de.dorrora.si3.connector.s3.logger.info("Store versioning: {}", s3.versioned)

      // From here on receive is tried first and uploading second, so both sets of messages are
      // handled.
      context.become(receive orElse uploading)

      // Just staring all workers on startup
      for (n <- 1 to workersCount) {
        // Each worker gets self, the message delay, a label and doWork as the function that runs
        // its jobs. Workers join `workers` only when a RegisterWorker message arrives.
        context.actorOf(Props(new S3Pages.Worker(n, self, conf.messageDelayInMs, "objects", doWork)))
      }
    }

    override def postStop(): Unit = log.debug("S3 objects stopped")

    /** Starting calculation of objects/trash directory size. */
    private def calculateTotalObjectsSize(): Unit = {
      logger.debug("Calculating s3 objects directory size...")

      try {
        // With updateTrackers = true, the trash listing adds each trash object's size to
        // TrashDirTracker and replies with an empty list. The catch covers only failures of the
        // send itself.
        self ! GetTrashObjects(updateTrackers = true)
      } catch {
        case err: Throwable =>
          logger.error("Unexpected error during s3 /pages dir calculation. Error: {}", err.toString)
      }
    }

    /** Picking work depending on type. */
    private def doWork(work: Work, number: Int): concurrent.Future[Boolean] = {
      // The promise is handed to the selected handler, which completes it asynchronously. The
      // worker sees only the returned future.
      val promise = Promise[Boolean]()
      try {
        // Only UploadObject, RemoveObject and PurgeObject are handled. Page-related jobs,
        // InitiateVCRunAfterGC, null and any other type go to fail.
        work.work match {
          case UploadObject(oid, isRaw) => uploadObject(oid, number, isRaw, promise)
          case UploadPage(pid, _, _) => fail(s"Expected to get object related job, but found page p:$pid uploading.")
          case TouchPageContentWork(pid, _) => fail(s"Expected to get object related job, but found page p:$pid content retention period setting.")
          case TouchPageBodyWork(pid, _) => fail(s"Expected to get object related job, but found page p:$pid body retention period setting.")
          case InitiateVCRunAfterGC(_) => fail(s"Expected to get object related job, but found InitiateVersionCleanerRunAfterGC which managed by S3 Pages actor.")
          case RemoveObject(oid, consumer, updateTrackers, tmpObjectPath, isRaw) =>
            // A null tmpObjectPath means an existing S3 object is moved to trash. A non-null path
            // means a local temp file is uploaded straight to a trash key.
            if (tmpObjectPath == null) moveToTrash(oid, consumer, updateTrackers, number, promise, isRaw)
            else moveToTrashTmpObject(oid, tmpObjectPath, number, promise)
          case PurgeObject(objectKey, size) => deleteObject(objectKey, size, promise)
          case PurgePage(objectKey, size) => fail(s"Expected to get object related job, but found purge page: $objectKey from trash.")
          case null => fail(s"Expected to get object related job. Received: null")
          case workType => fail(s"Expected to get object related job. Received: ${workType.toString}")
        }
      } catch {
        // Anything thrown while starting a job fails the returned future instead of escaping to
        // the worker.
        case t: Throwable => promise.failure(t)
      }

      promise.future
    }

    /** Uploading object from local file system to S3.
     * Implies that local file path and remote file path are equal.
     *
     * If uploading was successful, removing local file wouldn't happen immediately.
     * Instead, object id would be put onto `toDel` queue, and removed later - after it is certain that no thread is still using local file.
     */
    private def uploadObject(id: String, number: Int, isRaw: Boolean, promise: Promise[Boolean]): Unit = {
      // The local path below is chosen by the same isRaw flag, so the remote key and the local
      // file always correspond.
      val key = if (!isRaw) s3.objectKey(id) else s3.rawObjectKey(id)

      val req = PutObjectRequest.builder()
        .bucket(s3.bucket)
        .key(key)
        .build()

      val obj =
        if (!isRaw) AsyncRequestBody.fromFile(conf.objectPath(id))
        else AsyncRequestBody.fromFile(conf.rawObjectPath(id))

      // Uploading object into s3
      richerJavaCompletableFutureWrapper(s3.client.putObject(req, obj)).onComplete {
        case Success(_) =>
          setRetentionPeriod(key).onComplete {
            case Success(_) =>
              de.dorrora.si3.connector.s3.logger.info("Worker {}: Object {} is successfully uploaded", number, id)
              // Actor state changes only through this message. The callback itself does not touch
              // the sets, because it runs outside the actor's thread.
              self ! ObjectUploadSucceeded(id)
              promise.success(true)
            case Failure(err1) =>
              de.dorrora.si3.connector.s3.logger.error("Worker {}: Failed to upload object {}. Error: {}", number, id, err1.toString)
              self ! ObjectUploadFailed(id, isRaw)
              promise.failure(err1)
          }(context.dispatcher)
        case Failure(err) =>
          de.dorrora.si3.connector.s3.logger.error("Worker {}: Failed to upload object {}. Error: {}", number, id, err.toString)
          // ObjectUploadFailed removes the id from uploads and adds it to failedObjects for the
          // periodic retry.
          self ! ObjectUploadFailed(id, isRaw)
          promise.failure(err)
      }
    }

    /** Setting retention period on object in S3. */
    private def setRetentionPeriod(objectKey: String): concurrent.Future[Unit] = {
      // If retention period is not defined just returning successful future
      s3.opts.retentionPeriod.map { retentionPeriodDays =>
        // The retain-until instant is now plus the configured days. For example, with 30 days, an
        // upload finishing at instant T is retained until T + 30 days.
        val instant = Instant.now().plus(retentionPeriodDays, ChronoUnit.DAYS)

        val lockRetention = ObjectLockRetention.builder()
          .mode("GOVERNANCE")
          .retainUntilDate(instant)
          .build()

        val retentionRequest = PutObjectRetentionRequest.builder()
          .bucket(s3.bucket)
          .key(objectKey)
          .retention(lockRetention)
          .build()

        richerJavaCompletableFutureWrapper(s3.client.putObjectRetention(retentionRequest))
          .asScala
          .map { _ =>
            de.dorrora.si3.connector.s3.logger.debug("Retention period for {} changed.", objectKey)
          }(context.dispatcher).recover {
          case _: Throwable =>
            de.dorrora.si3.connector.s3.logger.info("Cannot set retention period on object {}. Trying to set smaller retention than before?", objectKey)
        }(context.dispatcher)
      } getOrElse concurrent.Future.successful[Unit] {}
    }

    /** Copy object to trash and remove original object (only) on success. */
    private def moveToTrash(id: String, consumer: Consumer[(String, Long)], updateTrackers: Boolean, number: Int, promise: Promise[Boolean], isRaw: Boolean): Unit = {
      import java.io.UnsupportedEncodingException
      var encodedUrl: String = null
      val key = if (!isRaw) s3.objectKey(id) else s3.rawObjectKey(id)
      // Set in the head callback and read later in the copy and delete callbacks.
      var size = 0L

      try {
        encodedUrl = URLEncoder.encode(s3.bucket + "/" + key, StandardCharsets.UTF_8.toString)
      } catch {
        case e: UnsupportedEncodingException =>
          de.dorrora.si3.connector.s3.logger.error(s"Worker $number: URL could not be encoded: " + e.getMessage)
      }

      try {
        // Locks the id for the trash service on the result of waitForObjectReading. The lock is
        // released in the finally block once the promise completes.
        objectLock.lock(objectLock.waitForObjectReading(id), Lockers.TrashService)
        val headObject = HeadObjectRequest.builder()
          .bucket(s3.bucket)
          .key(key)
          .build()

        // The head request supplies the content length used for the tracker updates and for the
        // consumer.
        val request = s3.client.headObject(headObject)

        request.whenComplete((headResponse, err) => {
          // Every head error completes the job successfully: a missing key with a warning,
          // anything else with an error log. The worker therefore never retries this step.
          if (err != null) {
            if (err.getCause.isInstanceOf[NoSuchKeyException]) {
              de.dorrora.si3.connector.s3.logger.warn("Worker {}: Object oid:{} seems is already deleted.", number, id)
              promise.success(true)
            } else {
              de.dorrora.si3.connector.s3.logger.error("Worker {}: Failed to get object oid: {}  file header.  Error: {}. Cause: {}", number, id, err.getMessage, err.getCause.toString)
              promise.success(true)
            }
          } else {
            size = headResponse.contentLength()

            // Passed to objectTrashKey together with the id to form the destination key of the
            // trash copy.
            val when = System.currentTimeMillis()

            val req = CopyObjectRequest.builder()
              .sourceBucket(s3.bucket)
              .sourceKey(key)
              .destinationBucket(s3.bucket)
              .destinationKey(s3.objectTrashKey(id, when))
              .build()

            // The original is deleted only after the copy succeeds. A failed copy leaves the
            // object in place and still completes the job with true.
            s3.client.copyObject(req).whenComplete((_, err) => {
              if (err != null) {
                de.dorrora.si3.connector.s3.logger.error("Worker {}: Failed to copy object oid: {} to trash.  Error: {}. Cause: {}", number, id, err.getMessage, err.getCause.toString)
                promise.success(true)
              } else {
                // Trash grows by the head size only when the request asked for tracker updates.
                if (updateTrackers) TrashDirTracker.plus(size)
                de.dorrora.si3.connector.s3.logger.debug("Object oid: {} copied to /trash folder", id)
                // Starts the delete retry chain at attempt 1, passing the consumer and size along
                // so they are applied after a successful delete.
                deleteObject(id, key, None, number, promise, consumer, updateTrackers, size, 1)
              }
            })
          }
        })

      } catch {
        // Catches exceptions thrown synchronously while locking or building the requests. Errors
        // from the head request itself arrive in the whenComplete callback above.
        case err: CompletionException if err.getCause.isInstanceOf[NoSuchKeyException] =>
          de.dorrora.si3.connector.s3.logger.warn("Worker {}: Object oid:{} seams already deleted", number, id)
          promise.success(true)
        case err: Throwable =>
          de.dorrora.si3.connector.s3.logger.error("Worker {}: Unexpected error during object oid: {} deleting. Error: {}", number, id, err.toString)
          promise.success(true)
      } finally {
        // The id leaves objectsPendingDeletion and is unlocked once the job's promise is
        // completed, after the copy and delete callbacks have finished.
        promise.future.onComplete { _ =>
          objectsPendingDeletion.remove(id)
          objectLock.unlock(id, Lockers.TrashService)
        }(Execs.syncEc)
      }
    }

    /** Deleting object.
     * This is recoursive method - if objects moved to trash successfully then original object will be removed from S3.
     * It repeats 3 times with progressively growing inactive pauses between retries.
     */
    private def deleteObject(id: String, key: String, version: Option[String], number: Int, promise: Promise[Boolean], consumer: Consumer[(String, Long)], updateTrackers: Boolean, size: Long, attempt: Int): Unit = {
      // Up to four deletes are tried. After failed attempt n the SDK callback thread sleeps
      // (n+1)*200 ms, that is 400, 600 and 800 ms, and a failure on attempt 4 fails the promise.
      val someReq = DeleteObjectRequest.builder()
        .bucket(s3.bucket)
        .key(key)
        .build()

      s3.client.deleteObject(someReq).whenComplete((_, err) => {
        if (err != null) {
          if (attempt > 3) {
            de.dorrora.si3.connector.s3.logger.error("Failed to delete object oid: {}. Error: {}. Cause: {}", id, err.getMessage, err.getCause.toString)
            promise.failure(err)
          } else {
            val nextAttempt = attempt + 1
            Thread.sleep(nextAttempt * 200)
            deleteObject(id, key, version, number, promise, consumer, updateTrackers, size, nextAttempt)
          }

        } else {
          if (attempt == 1) {
            de.dorrora.si3.connector.s3.logger.debug("Object oid: {} moved to s3/trash dir", id)
          } else {
            de.dorrora.si3.connector.s3.logger.debug("Object oid: {} moved to s3/trash dir after {} attempts", id, attempt)
          }
          // Only a successful delete moves bytes out of ObjectsDirTracker and notifies the
          // consumer with (id, size).
          if (updateTrackers) ObjectsDirTracker.minus(size)
          consumer.accept((id, size))
          promise.success(true)
        }
      })
    }

    /** Moving tmp object to trash. */
    private def moveToTrashTmpObject(id: String, tmpObjectPath: Path, number: Int, promise: Promise[Boolean]): Unit = {
      de.dorrora.si3.connector.s3.logger.warn("Moving failed object oid:{} to trash", id)

      // A temp file that no longer exists counts as already handled, and the job succeeds.
      if (exists(tmpObjectPath)) {
        try {
          val req = PutObjectRequest.builder()
            .bucket(s3.bucket)
            .key(s3.objectTrashKey(id, System.currentTimeMillis()))
            .build()

          // The local temp file is uploaded directly to a timestamped trash key. No copy of an
          // existing S3 object is involved.
          val obj = AsyncRequestBody.fromFile(tmpObjectPath)

          val f = s3.client.putObject(req, obj)

          f.whenComplete((_, err) => {
            if (err != null) {
              de.dorrora.si3.connector.s3.logger.error("Worker {}: Failed to move tmp object {} to trash. Error: {}", number, id, err.toString)
              promise.failure(err)
            } else {
              // The size is read before the file is deleted, so it can still be measured when
              // added to TrashDirTracker.
              val size = Files.size(tmpObjectPath)
              TrashDirTracker.plus(size)
              delete(tmpObjectPath)
              promise.success(true)
            }
          })
        } catch {
          case e: Throwable =>
            de.dorrora.si3.connector.s3.logger.error("Worker {}: Unexpected error during tmp object uploading. Error: {}", number, e.toString)
            promise.failure(e)
        }
      } else promise.success(true)

      // Runs right after the upload is started, before its callback has completed.
      objectsPendingDeletion.remove(id)
    }

    /** Handling object queries, trash requests and uploading timers. */
    def receive: Receive = {
      case req: IsObjectExist =>
        // An id already queued for deletion is reported as absent without a call to S3.
        if (objectsPendingDeletion.contains(req.id)) req.success(false)
        else {
          val req1 = HeadObjectRequest.builder()
            .bucket(s3.bucket)
            .key(s3.objectKey(req.id))
            .build()

          // A missing key is recognised in three forms: wrapped in a CompletionException, bare, or
          // by its name in the error text. Only other errors fail the request.
          richerJavaCompletableFutureWrapper(s3.client.headObject(req1)).onComplete {
            case Success(_) => req.success(true)
            case Failure(e) =>
              if (e.isInstanceOf[CompletionException] && e.getCause.isInstanceOf[NoSuchKeyException]) {
                req.success(false)
              } else if (e.isInstanceOf[NoSuchKeyException]) {
                req.success(false)
              } else if (e.toString.contains("NoSuchKeyException")) {
                req.success(false)
              } else {
                req.failure(e)
              }
          }
        }

      // The raw variant does not consult objectsPendingDeletion and always asks S3.
      case req: IsRawObjectExist =>
        val req1 = HeadObjectRequest.builder()
          .bucket(s3.bucket)
          .key(s3.rawObjectKey(req.id))
          .build()

        richerJavaCompletableFutureWrapper(s3.client.headObject(req1)).onComplete {
          case Success(_) => req.success(true)
          case Failure(e) =>
            if (e.isInstanceOf[CompletionException] && e.getCause.isInstanceOf[NoSuchKeyException]) {
              req.success(false)
            } else if (e.isInstanceOf[NoSuchKeyException]) {
              req.success(false)
            } else if (e.toString.contains("NoSuchKeyException")) {
              req.success(false)
            } else {
              req.failure(e)
            }
        }
      case req: IsObjectRetentionExpired => isRetentionPeriodExpired(s3.objectKey(req.id), req)
      case req: PurgeObjectTrash => purgeObjectsTrash(req.timestamp, req)
      // Sent by purgeObjectsTrash once the trash listing is done. The jobs are queued here on the
      // actor thread and the workers are woken.
      case PurgesScheduled(works) =>
        pendingObjects.enqueueAll(works)
        workers.foreach(_ ! WorkAvailable)
      case req: UpdateObjectInfo => updateObjectInfo(req.id, req.oldObjectSize, req.p)
      case req: DownloadObject => downloadObject(req.id, req.p)
      case req: MoveObjectToTrash =>
        // The id is marked as pending deletion at once, so IsObjectExist answers false even before
        // a worker picks up the job. The request is acknowledged before the deletion runs.
        pendingObjects.enqueue(RemoveObject(req.id, req.consumer, req.updateTrackers, req.tmpObjectPath, req.isRaw))
        objectsPendingDeletion.add(req.id)
        workers.foreach(_ ! WorkAvailable)
        req.success(())
      case _: StartUploading =>
        if (objectsToUpload.nonEmpty) de.dorrora.si3.connector.s3.logger.info("Objects uploading to s3 starting....")
        workers.foreach(_ ! WorkAvailable)
        // First retry pass after 30 minutes. FailedFilesReUploadStart then replaces this timer
        // under the same key with a fixed delay of 60 minutes.
        timers.startSingleTimer(FileUploadingTimerKey, FailedFilesReUploadStart, 30.minutes)
      case FailedFilesReUploadStart =>
        de.dorrora.si3.connector.s3.logger.debug("Started periodic timer for failed objects uploading")
        timers.startTimerWithFixedDelay(FileUploadingTimerKey, FailedFilesReUpload, 60.minutes)
      case FailedFilesReUpload =>
        if (failedObjects.nonEmpty) {
          de.dorrora.si3.connector.s3.logger.warn("Failed object uploads count: {}. Started re-uploading...", failedObjects.size)
          // Each pair is (id, isRaw), so raw objects are retried against the raw key and path.
          failedObjects.foreach(tuple => pendingObjects.enqueue(UploadObject(tuple._1, tuple._2)))
          failedObjects.clear()
          workers.foreach(_ ! WorkAvailable)
        } else {
          de.dorrora.si3.connector.s3.logger.debug("No failed object uploads found")
        }
      case req: CreateObjectReader =>
        req.success {
          // If neither local file exists, Some(s3) tells the caller to read from S3. Otherwise the
          // id is marked in use and None is returned, so the local file is kept until
          // ReleaseObject.
          if (!exists(conf.objectPath(req.id)) && !exists(conf.rawObjectPath(req.id))) Some(s3)
          else {
            inUse.add(req.id)
            None
          }
        }
      case req: ReleaseObject =>
        inUse.remove(req.id)
        // Run after the release, so a file kept only because of this reader can be deleted now.
        checkForDeletion()
        req.success(())
      case req: ReadObject =>
        val req1 = GetObjectRequest.builder()
          .bucket(s3.bucket)
          .key(s3.objectKey(req.id))
          .build()

        // The whole body is buffered in memory, and the reported size is the byte length of that
        // buffer.
        val bodyObject = richerJavaCompletableFutureWrapper(s3.client.getObject(req1, AsyncResponseTransformer.toBytes[GetObjectResponse]())).asScala

        bodyObject.map { res =>
          val bytes = res.asByteArray()
          (BBuffer(bytes), bytes.length.toLong)
        }(Execs.syncEc).onComplete {
          case Success((obj, size)) =>
            req.success((obj, size))
          case Failure(err) =>
            logger.error("Unexpected error during object id:{} read. Error: {}", req.id, err.toString)
            req.failure(err)
        }(Execs.syncEc)
      case req: ReadRawObject =>

        val req1 = HeadObjectRequest.builder()
          .bucket(s3.bucket)
          .key(s3.rawObjectKey(req.id))
          .build()

        val headObject = richerJavaCompletableFutureWrapper(s3.client.headObject(req1))

        headObject.onComplete {
          case Success(x) =>
            // Both the created and the updated time of the synthetic header are the lastModified
            // value from the head response.
            val updated = x.lastModified
            val created = updated

            req.success((createWithInstant(req.id, created, updated, x.contentLength(), 0, 0, isRaw = true, isSynthetic = false, None), x.contentLength()))
          case Failure(err) => req.failure(err)
        }

      // Both listings start at attempt 0. See the retry rules in their methods.
      case req: GetObjects => getObjectsList(req, 0)
      case req: GetTrashObjects => getTrashObjectsList(req, 0)
      case req: GetObjectsUploadingStatus => req.success(formatUploadingStatus)
    }

    private def isRetentionPeriodExpired(objectKey: String, m: IsObjectRetentionExpired): Unit = {
      // Without a configured retention period, every object counts as expired. With one, the
      // answer is true only when a retention exists and its retain-until instant lies before now.
      if (s3.opts.retentionPeriod.isDefined) {
        val now = Instant.now()

        val retention = GetObjectRetentionRequest.builder()
          .bucket(s3.bucket)
          .key(objectKey)
          .build()

        richerJavaCompletableFutureWrapper(s3.client.getObjectRetention(retention))
          .onComplete {
            case Success(x) =>
              if (x.retention() != null && x.retention().retainUntilDate().isBefore(now)) {
                logger.warn("Retention is expired")
                m.success(true)
              } else {
                logger.warn("Retention is not expired")
                m.success(false)
              }
            case Failure(err) =>
              logger.warn("Unexpected error during object oid:{} retention expiration check. Error: {}", objectKey, err.toString)
              m.failure(err)
          }
      } else {
        m.success(true)
      }
    }

    /** Recursive method to get list of objects.
     * If error happened it repeats 3 times, delaying next execution.
     * Used progressive pause between iteration. So it waits a bit more on each iteration.
     */
    private def getObjectsList(m: GetObjects, attempt: Int): Unit = {
      // The same flag chooses which prefix is stripped from each key below, giving bare ids.
      val prefix: String = if (m.isRaw) s3.rawObjectPrefix else s3.objectsPrefix
      val request = ListObjectsV2Request.builder()
        .bucket(s3.bucket)
        .prefix(prefix)
        .build()

      logger.info("Start ListObjectsV2Request for {}", prefix)

      val response = s3.client.listObjectsV2Paginator(request)
      val listBuffer: ListBuffer[String] = ListBuffer.empty[String]

      val cons: Consumer[ListObjectsV2Response] = (x: ListObjectsV2Response) => x.contents().forEach { obj =>

        val oid =
          if (!m.isRaw) obj.key().stripPrefix(s3.objectsPrefix)
          else obj.key().stripPrefix(s3.rawObjectPrefix)

        // Ids found in localObjects are skipped entirely, so only objects that exist solely in S3
        // are counted in the tracker and returned.
        if (!m.localObjects.contains(oid)) {
          if (m.updateTrackers) ObjectsDirTracker.plus(obj.size())

          // For a non-raw listing, ids beginning with "raw/" are dropped. With a timestamp, only
          // objects modified strictly after it are kept; an object modified exactly at that
          // instant is excluded.
          if (m.isRaw || !oid.startsWith("raw/")) {
            m.timestamp match {
              case Some(time) if obj.lastModified().isAfter(time) => listBuffer.addOne(oid)
              case None => listBuffer.addOne(oid)
              case _ => // Do nothing
            }
          }
        }
      }

      val future = response.subscribe(cons)
      // Up to four listings are tried. After failed attempt n the thread sleeps (n+1)*200 ms (200,
      // 400, 600 ms), and a failure at attempt 3 fails the request. Each retry starts a new, empty
      // buffer.
      future.whenComplete((_, err) => {
        if (err != null) {
          if (attempt >= 3) {
            logger.error("Failed to get objects list. Error: {}", err.getMessage)
            m.failure(err)
          } else {
            logger.error("Failed to get objects list. Attempt: {} Error: {}", attempt, err.getMessage)
            Thread.sleep((attempt + 1) * 200)
            getObjectsList(m, attempt + 1)
          }
        } else {
          logger.info("Retrieved objects: {}", listBuffer.size)
          m.success(listBuffer.toList)
        }
      })
    }

    /** Receiving list of objects on objects/trash.
     * In parallel, while objects are paginated, incrementing trash dir size (in bytes) tracker with each object's `object.size()` value.
     */
    private def getTrashObjectsList(m: GetTrashObjects, attempt: Int): Unit = {
      val request = ListObjectsV2Request.builder()
        .bucket(s3.bucket)
        .prefix(s3.objectTrashPrefix)
        .build()

      logger.info("Start ListObjectsV2Request for {}", s3.objectTrashPrefix)

      val response = s3.client.listObjectsV2Paginator(request)
      val listBuffer: ListBuffer[String] = ListBuffer.empty[String]

      // Starts at 1, which is why the final log prints counter - 1. The progress line fires when
      // the counter reaches a multiple of 1000, that is after 999, 1999 and so on objects.
      val counter: AtomicInteger = new AtomicInteger(1)
      // Bytes this attempt has added to TrashDirTracker, subtracted again before a retry so that a
      // failed listing is not counted twice.
      val added: AtomicLong = new AtomicLong(0)
      val cons: Consumer[ListObjectsV2Response] = (x: ListObjectsV2Response) => x.contents().forEach { obj =>
        counter.incrementAndGet()
        // With updateTrackers, only sizes are summed and the reply list stays empty. Without it,
        // only the trash names are collected.
        if (m.updateTrackers) {
          // Calculating size in background
          TrashDirTracker.plus(obj.size())
          added.addAndGet(obj.size())
          if (counter.get % 1000 == 0) logger.debug("Calculated size for {} objects in trash...", counter.get)
        } else {
          listBuffer.addOne(obj.key().stripPrefix(s3.objectTrashPrefix))
        }
      }

      val future = response.subscribe(cons)
      future.whenComplete((_, err) => {
        if (err != null) {
          if (attempt >= 3) {
            logger.error("Failed to get deleted objects list. Error: {}", err.getMessage)
            m.failure(err)
          } else {
            TrashDirTracker.minus(added.get)
            // Retries immediately without a pause. Attempts 0 to 3 are made before the request
            // fails.
            getTrashObjectsList(m, attempt + 1)
          }
        } else {
          logger.info("Retrieved objects from trash: {}", counter.get - 1)

          m.success(listBuffer.toList)
        }
      })
    }

    private def formatUploadingStatus: String = {
      // Example: 10 startup ids with 4 uploaded gives "Uploading objects(4/10)". Once all 10 are
      // uploaded and objectsToUpload is cleared, the kept count gives "Finished objects(10/10)".
      if (objectsToUpload.isEmpty && synchronizedObjectsCount == 0) s"Finished objects"
      else if (objectsToUpload.isEmpty && synchronizedObjectsCount != 0) s"Finished objects($synchronizedObjectsCount/$synchronizedObjectsCount)"
      else s"Uploading objects($synchronizedObjectsCount/${objectsToUpload.size})"
    }

    /** Getting objects list to be uploaded to S3, and executing S3 workers accordingly. */
    def uploading: Receive = {
      case RegisterWorker(worker) =>
        log.info(s"worker $worker registered")
        context.watch(worker)
        // The worker is watched, so its Terminated message removes it from the set.
        workers += worker

      case Terminated(worker) =>
        log.info(s"worker $worker died - taking off the set of workers")
        workers.remove(worker)

      case GimmeWork(_) =>

        if (pendingObjects.nonEmpty) {
          // if upload is blocked, we will skip all UploadObject entries from pendingObjects.
          pendingObjects.dequeueFirst(w => isUploadAllowed() || !w.isInstanceOf[UploadObject]) match {
            case Some(workType) => sender() ! Work(workType)
            case None => sender() ! NoWorkAvailable
          }
        }
        else sender() ! NoWorkAvailable

      // A finished notice for an id already queued or uploading is logged and dropped rather than
      // queued again.
      case ObjectFinished(id, _) if uploads.contains(id) => logger.error("Object {} is already in uploading queue", id)
      case ObjectFinished(id, isRaw) =>
        // A newly finished local object is queued for upload, recorded in uploads and announced to
        // all workers.
        pendingObjects.enqueue(UploadObject(id, isRaw))
        uploads.add(id)
        workers.foreach(_ ! WorkAvailable)
      case ObjectUploadFailed(id, isRaw) =>
        // Removing the id from uploads lets a later ObjectFinished queue it again, independently
        // of the timed retry.
        uploads.remove(id)
        failedObjects.addOne((id, isRaw))
      case ObjectUploadSucceeded(id) =>
        uploads.remove(id)
        toDel.add(id)
        // synchronizedObjects ensures that a startup id uploaded more than once is counted once,
        // and ids not from the startup listing are not counted.
        if (objectsToUpload.contains(id) && synchronizedObjects.add(id)) synchronizedObjectsCount += 1

        // When every startup id has been counted, objectsToUpload is cleared. The count is kept so
        // the status shows the finished total.
        if (synchronizedObjectsCount == objectsToUpload.size && synchronizedObjectsCount != 0) {
          logger.info("Object uploading to s3 finished")
          objectsToUpload.clear()
        }
        checkForDeletion()
      case req: CreateObjectReader =>
        req.success {
          if (exists(conf.objectPath(req.id))) {
            inUse.add(req.id)
            None
          } else Some(s3)
        }
    }

    /** Check if local object file can be deleted after successful uploading. */
    private def checkForDeletion(): Unit = {
      // Iterates over a copy because entries are removed from toDel inside the loop.
      toDel.toList.foreach(p => {
        // Files still marked in use or still queued for upload stay in toDel and are checked
        // again on the next successful upload.
        if (!inUse(p) && !pendingObjects.exists { case UploadObject(q, _) => q == p; case _ => false }) {
          // Both the regular and the raw local path are checked, since the same id may have been
          // uploaded from either directory.
          if (exists(conf.objectPath(p))) delete(conf.objectPath(p))
          if (exists(conf.rawObjectPath(p))) delete(conf.rawObjectPath(p))
          toDel.remove(p)
        }
      })
    }

    /** Deleting object from trash. */
    private def deleteObject(name: String, size: Long, promise: Promise[Boolean]): Unit = {
      // A single attempt with no retry. TrashDirTracker shrinks by the size recorded in the
      // listing only when the delete succeeds.
      try {
        val req = DeleteObjectRequest.builder()
          .bucket(s3.bucket)
          .key(name)
          .build()

        s3.client.deleteObject(req).whenComplete((_, err) => {
          if (err != null) {
            logger.error("Failed to delete object from trash {}. Error: {}", name, err.getMessage)
            promise.failure(err)
          } else {
            TrashDirTracker.minus(size)
            promise.success(true)
          }
        })
      } catch {
        case err: Throwable =>
          logger.error("Failed to delete object from trash {}. Error: {}. Cause: {}", name, err.getMessage, err.getCause.toString)
          promise.failure(err)
      }
    }

    /** Updating object's info into objects/trash to collect all versions of object, and removing original object. */
    def updateObjectInfo(id: String, oldObjectSize: Long, promise: Promise[Unit]): Unit = {
      import java.io.UnsupportedEncodingException

      def key(id: String): String = s3.objectKey(id)

      // Nothing is done unless the local file exists. In that case every outcome below still sends
      // ObjectFinished and completes the promise successfully, so the local file is queued for
      // upload again.
      if (exists(conf.objectPath(id))) {
        var encodedUrl: String = null
        try {
          encodedUrl = URLEncoder.encode(s3.bucket + "/" + key(id), StandardCharsets.UTF_8.toString)
        } catch {
          case e: UnsupportedEncodingException =>
            logger.error("URL could not be encoded: " + e.getMessage)
        }

        try {
          val when = System.currentTimeMillis()
          // The current S3 copy is preserved under a timestamped trash key before the original is
          // deleted, which is how older versions accumulate in trash.
          val req = CopyObjectRequest.builder()
            .sourceBucket(s3.bucket)
            .sourceKey(key(id))
            .destinationBucket(s3.bucket)
            .destinationKey(s3.objectTrashKey(id, when))
            .build()

          s3.client.copyObject(req).whenComplete((_, err) => {
            if (err != null) {
              logger.error("Failed to copy object oid: {} to trash.  Error: {}. Cause: {}", id, err.getMessage, err.getCause.toString)

              self ! ObjectFinished(id)
              promise.success(())
            } else {
              // Trash is credited with the old size as soon as the copy succeeds. Objects are
              // debited only after the delete also succeeds.
              TrashDirTracker.plus(oldObjectSize)
              val req2 = DeleteObjectRequest.builder()
                .bucket(s3.bucket)
                .key(key(id))
                .build()
              s3.client.deleteObject(req2).whenComplete((_, err) => {
                if (err != null) {
                  logger.error("Failed to delete object oid: {}. Error: {}. Cause: {}", id, err.getMessage, err.getCause.toString)
                  self ! ObjectFinished(id)
                  promise.success(())
                } else {
                  logger.debug("Object oid: {} moved to s3/trash dir", id)
                  ObjectsDirTracker.minus(oldObjectSize)
                  self ! ObjectFinished(id)
                  promise.success(())
                }
              })
            }
          })
        } catch {
          case err: CompletionException if err.getCause.isInstanceOf[NoSuchKeyException] =>
            logger.warn("Object oid:{} seams already deleted", id)
            self ! ObjectFinished(id)
            promise.success(())
          case err: Throwable =>
            logger.error("Unexpected error during object oid: {} deleting. Error: {}", id, err.toString)
            self ! ObjectFinished(id)
            promise.success(())
        }
      } else {
        promise.success(())
      }
    }

    /** Downloading object from S3 storage. */
    def downloadObject(id: String, promise: Promise[Unit]): Unit = {
      if (!exists(conf.objectPath(id))) {
        try {
          val contentReq = GetObjectRequest.builder()
            .bucket(s3.bucket)
            .key(s3.objectKey(id))
            .build()

          // join blocks the actor until the download completes. The SDK writes directly to the
          // local object path.
          s3.client.getObject(contentReq, conf.objectPath(id)).join()

          promise.success(())
          logger.info("Object oid:{} is successfully downloaded", id)
        } catch {
          case err: Throwable =>
            promise.failure(err)
            logger.error("Unexpected error during object oid:{}  downloading. Error: {}", id, err.toString)
        }
      } else {
        logger.warn("Object oid:{} file is already exist locally", id)
        promise.success(())
      }
    }

    val maxConcurrentRequests: Int = 20

    /** Scheduling removal of objects from trash which last modified timestamp before the given moment.
     * Returns the size of objects scheduled for removal.
     * */
    private def purgeObjectsTrash(timestamp: Instant, m: Message[Long]): Unit = {
      try {
        // Only mutated inside the listing callback, which then reports the total.
        var size: Long = 0

        val request = ListObjectsV2Request.builder()
          .bucket(s3.bucket)
          .prefix(s3.objectTrashPrefix)
          .build()

        logger.info("Start ListObjectsV2Request for {}", s3.objectTrashPrefix)

        val response = s3.client.listObjectsV2Paginator(request)
        val listBuffer: ListBuffer[S3Object] = ListBuffer.empty[S3Object]

        val cons: Consumer[ListObjectsV2Response] = (x: ListObjectsV2Response) => x.contents().forEach { pageFile =>
          listBuffer.addOne(pageFile)
        }

        val future = response.subscribe(cons)
        future.whenComplete((_, err) => {
          if (err != null) {
            logger.error("Failed to get list of objects from trash. Error: {}", err.getMessage)
            m.failure(err)
          } else {
            val list = listBuffer.toList
            logger.debug("Object in trash: {}", list.size)
            val purges: ListBuffer[WorkType] = ListBuffer.empty[WorkType]
            list.foreach(obj => {
              // Every listed trash object is reported to TrashDirTracker, with the extra flag set,
              // whether or not it is purged.
              TrashDirTracker.plus(obj.size(), true)

              if (obj.lastModified().isBefore(timestamp)) {
                purges.addOne(PurgeObject(obj.key(), obj.size()))
                size = size + obj.size()
              }
            })
            m.success(size)

            // The jobs go through self, so the queue is changed on the actor thread rather than in
            // this SDK callback.
            self ! PurgesScheduled(purges.toList)

            // A cleanup of keys under the "si3validate" prefix follows, based on a single
            // ListObjects call. The keys are removed in DeleteObjects batches of 500, within the
            // S3 limit of 1000 keys per batch request.
            try {
              val request = ListObjectsRequest.builder()
                .bucket(s3.bucket)
                .prefix("si3validate")
                .build()

              richerJavaCompletableFutureWrapper(s3.client.listObjects(request)).onComplete {
                case Success(list) =>
                  val ids = list.contents().asScala.map(v => ObjectIdentifier.builder().key(v.key()).build())
                  if (ids.nonEmpty) {
                    logger.info("Tmp files in bucket found: {}. Cleaning up bucket...", ids.size)
                    ids.grouped(500).foreach { x =>
                      val delete = Delete.builder()
                        .objects(x.asJava)
                        .build()
                      val request = DeleteObjectsRequest.builder()
                        .bucket(s3.bucket)
                        .delete(delete)
                        .build()

                      richerJavaCompletableFutureWrapper(s3.client.deleteObjects(request)).asScala
                        .map(x => x.deleted().size())(context.dispatcher)
                        .andThen {
                          case Success(c) if c > 0 => logger.debug("Successfully deleted {} tmp files", c)
                          case Failure(t) => logger.error("Cannot delete tmp files. Error: {}", t.toString)
                        }(context.dispatcher)
                    }
                  }
                case Failure(t) => logger.error("Unexpected error on tmp si3validate files list retrieving. Error: {}", t.getMessage)
              }
            } catch {
              case t: Throwable => logger.error("Unexpected error on tmp si3validate files cleanup. Error: {}", t.getMessage)
            }
          }
        })
      } catch {
        case t: Throwable =>
          logger.error("Unexpected error on purge trash. Error: {}", t.getMessage)
          m.failure(t)
      }
    }

    /**
     * Checked on every GimmeWork, so lifting the upload block takes effect with the next work
     * request.
     */
    private def isUploadAllowed(): Boolean = !blockedServices.isServiceBlocked(Upload)

    /**
     * These messages are sent only to self from upload and purge callbacks.
     */
    case class ObjectUploadSucceeded(id: String)

    /**
     * isRaw defaults to false, so callers without a flag are treated as regular objects when
     * retried.
     */
    case class ObjectUploadFailed(id: String, isRaw: Boolean = false)

    /**
     * Carries the PurgeObject jobs from the trash listing callback to the actor's queue.
     */
    case class PurgesScheduled(works: List[WorkType])
  }
}
