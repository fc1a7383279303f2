package de.dorrora.si3.connector.s3.page

import org.apache.pekko.actor.Props
import de.dorrora.si3.connector.api.page.PageCounter
import de.dorrora.si3.connector.api.utils.ServerBlocker
import de.dorrora.si3.connector.s3.{S3, S3ConnectorConfig}
import de.dorrora.si3.connector.api.page.PageFilesTracker
import de.dorrora.si3.common.Execs.syncEc
import de.dorrora.si3.common.{ PagesDirTracker, TrashDirTracker, richerJavaCompletableFutureWrapper }
import de.dorrora.si3.connector.api.utils.ItemForRecovery
import de.dorrora.si3.connector.s3.{ CalculateTrashPagesDir, CopyPageToTrash, CreatePageBodyReader, DeletePageWithoutMovingToTrash, FailedFilesReUpload, FailedFilesReUploadStart, FileUploadingTimerKey, FindOldestPageVersionInTrash, GetPageMetaInfo, GetPagesList, GetPagesMetaInfo, GetS3Config, InitiateVCRunAfterGC, InitiateVersionCleanerStartAfterGC, IsPageBodyExist, IsPageContentExist, IsPageRetentionExpired, LogMaxQueueSize, MovePageToTrash, PerformPagesSynchronization, PurgePageTrash, RecoverPageFromTrash, ReleasePage, S3StoreSyncStatus, S3StoreSyncStatusMin, TouchPageBody, TouchPageBodyWork, TouchPageContent, TouchPageContentWork, UploadPage, WorkAvailable, logger }
import de.dorrora.si3.connector.s3.S3Service.StartUploading
import de.dorrora.si3.server.actors.core.MasterActor
import de.dorrora.si3.server.api.S3Status
import org.apache.pekko.actor.Timers
import software.amazon.awssdk.core.async.AsyncRequestBody
import software.amazon.awssdk.services.s3.model.{ S3Object, _ }
import java.nio.file.{ Files, Path }
import java.util.concurrent.CompletionException
import java.util.function.Consumer
import scala.collection.mutable
import scala.concurrent.Promise
import scala.concurrent.duration.DurationInt
import scala.util.{Failure, Success}
import de.dorrora.si3.common.{MapMut, PagesDirTracker, TrashDirTracker, richerJavaCompletableFutureWrapper}
import de.dorrora.si3.connector.api.page.PageMetaInfoVersion1.{PageBodyMeta, PageContentMeta, PageMetaInfoV1}
import de.dorrora.si3.connector.s3.{DownloadPage, DownloadPageContent, GetPagesList, GetPagesMetaInfo, GimmeWork, IsPageRetentionExpired, NoWorkAvailable, PageBodyFinished, PageContentFinished, PerformPagesSynchronization, RegisterWorker, UploadPage, Work, WorkAvailable, logger}
import org.apache.pekko.actor.{Terminated, Timers}
import software.amazon.awssdk.services.s3.model.{GetObjectRequest, GetObjectRetentionRequest, HeadObjectRequest, ListObjectsV2Response, NoSuchKeyException}
import software.amazon.awssdk.transfer.s3.model.DownloadFileRequest
import java.nio.file.Files
import java.time.temporal.ChronoUnit
import java.time.Instant
import java.util.concurrent.CompletableFuture
import scala.collection.mutable.ListBuffer
import scala.concurrent.Future
import de.dorrora.si3.common
import de.dorrora.si3.common.richerJavaCompletableFutureWrapper
import de.dorrora.si3.connector.api.page.PageMetaInfoVersion1.{PageContentMeta, PageMetaInfoV1}
import de.dorrora.si3.connector.s3.*
import de.dorrora.si3.connector.api.page.checkPageContentMagic
import de.dorrora.si3.server.actors.Message
import de.dorrora.si3.common.Execs
import de.dorrora.si3.common.Hash
import de.dorrora.si3.common.BBuffer
import software.amazon.awssdk.core.async.{AsyncRequestBody, AsyncResponseTransformer}
import software.amazon.awssdk.services.s3.model.*
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}
import scala.concurrent.{Future, Promise}
import de.dorrora.si3.common.TrashDirTracker
import de.dorrora.si3.common.{Execs, PagesDirTracker, TrashDirTracker, fail, richerJavaCompletableFutureWrapper}
import de.dorrora.si3.connector.api.obj.ObjectCorruptionsStore
import de.dorrora.si3.connector.api.page.PageMetaInfoVersion1.PageContentMeta
import de.dorrora.si3.connector.api.page._
import de.dorrora.si3.connector.s3._
import org.apache.pekko.actor._
import software.amazon.awssdk.services.s3.model.{CopyObjectRequest, HeadObjectRequest, ListObjectsV2Request, PutObjectRequest}
import scala.concurrent.duration._
import de.dorrora.si3.common.{FixedIterator, SetMut}
import de.dorrora.si3.connector.disk.utils.{DirectoryIter, FastdirFilesRetrieving}
import de.dorrora.si3.connector.disk.utils.FastdirFilesRetrieving.GetFileName
import java.util.concurrent.atomic.AtomicInteger
import scala.concurrent.ExecutionContext
import scala.jdk.CollectionConverters.*
import scala.util.Using

/**
 * Groups the Props factory with the Master actor and the pull-based Worker actors it starts.
 */
object S3Pages {

  import de.dorrora.si3.connector.s3.logger

  /**
   * Builds the Props of a Master from the connector configuration, the S3 access object, the page
   * counter that remote ids can raise, the service blocker consulted before each upload is handed
   * out, and the progress logger used while remote page metadata is loaded.
   */
  def props(
      conf: S3ConnectorConfig,
      s3: S3,
      pgCounter: PageCounter,
      blockedServices: ServerBlocker.BlockedServices,
      pagesProgressLogger: PageFilesTracker.ProgressLogger
  ): Props =
    Props(new S3Pages.Master(conf, s3, pgCounter, blockedServices, pagesProgressLogger))

  /**
    * S3 device data master actor implementation. Responsible for communication with remote part.
    */
  class Master(
      conf: S3ConnectorConfig,
      s3: S3,
      pgCounter: PageCounter,
      blockedServices: ServerBlocker.BlockedServices,
      pagesProgressLogger: PageFilesTracker.ProgressLogger
  ) extends MasterActor with Timers {

    import s3.{ bucket, client, pageBodyKey, pageContentKey, pageTrashKey, transferManager }

    /**
     * Lists the local pages (through fastdir when smClientDir is set), asks itself to synchronize
     * them with the store and to size the trash, and starts the workers.
     */
    override def preStart(): Unit = {
      log.debug("S3 pages started")

      // Gets the local page file names through fastdir when that call yields Some; on None it
      // walks pageDir, skipping directories, and maps each entry to its file name, with
      // Using.resource closing the directory iterator when the block ends.
      val list = FastdirFilesRetrieving.getFilesIterWithSmClientPath(conf.pageDir, conf.smClientDir, GetFileName)(Some(_))
        .getOrElse(Using.resource(DirectoryIter(conf.pageDir, "*", !Files.isDirectory(_))) { s =>
          FixedIterator.strict[Path, String](s.asScala)(_.getFileName.toString)
        })

      // Ids are split by file kind because the synchronization compares local contents with remote
      // contents and local bodies with remote bodies separately.
      val contents = ListBuffer[Int]()
      val bodies = ListBuffer[Int]()
      for (pageName <- list) {
        // The id is the text before the first dot: 42.pgc gives content 42 and 42.pg gives body
        // 42, while a name such as index.tmp throws NumberFormatException and is only logged, so a
        // stray file never enters either list.
        try {
          // ".pgc" files are contents; any other suffix counts as a body.
          val i = pageName.takeWhile(_ != '.').toInt
          if (pageName.endsWith(".pgc")) contents += i else bodies += i
        } catch {
          case _: NumberFormatException =>
            logger.error("Can not parse page id for file {} in /pages dir", pageName)
        }
      }

      // Sent to self rather than called, so the bucket listing starts after preStart returns. None
      // means no time filter, -1 means no upper page id bound, and updateTrackers makes the run
      // reconcile local files, refill PagesDirTracker and raise the page counter.
      self ! PerformPagesSynchronization(None, -1, updateTrackers = true, contents.toSet, bodies.toSet)
      // Starts the trash size calculation with tracker updates, so every trash object's size is
      // added to TrashDirTracker.
      self ! CalculateTrashPagesDir(true)
      // Messages not matched by receive fall through to uploading, which also registers the
      // workers started below.
      context.become(receive orElse uploading)

      // Every 120 minutes the Master logs the largest pendingWork size that GimmeWork has seen.
      timers.startTimerWithFixedDelay(LogMaxQueueSizeKey, LogMaxQueueSize, 120.minutes)

      // Starts opts.pageWorkers workers numbered from 1; none is registered yet, as each sends
      // RegisterWorker from its own preStart. doWork is passed as a function, so each job runs on
      // its worker's thread against this Master's fields.
      for (n <- 1 to s3.opts.pageWorkers) {
        context.actorOf(Props(new Worker(n, self, conf.messageDelayInMs, "pages", doWork)))
      }
    }

    override def postStop(): Unit = {
      log.debug("S3 pages stopped")
    }

    /**
     * Uploads one page body, keeping the replaced remote version in trash. A HEAD of the body key
     * decides the path: no remote object means a plain upload, an equal size means nothing is
     * sent, and a different size means copying the remote object to a trash key stamped with when,
     * setting its retention and then uploading. Every stored or skipped body reports
     * BodyUploadSucceeded; a failed put reports BodyUploadFailed and completes the promise with
     * true before the third attempt and with the error from then on.
     */
    def uploadPageBodyFile(id: Int, number: Int, promise: Promise[Boolean], attempt: Int, when: Long): Unit = {

      // The same key serves the HEAD, the trash copy source and the put, so the trash copy is
      // taken from the very object the put then overwrites.
      val key = pageBodyKey(id)

      // Uploads the local body file and then sets the retention period of the uploaded object
      def uploadPageBody(pageId: Int): Unit = {
        val bodyReq = PutObjectRequest.builder().bucket(bucket).key(key).build()

        // AsyncRequestBody.fromFile reads the local file while the put runs rather than up front.
        val body = AsyncRequestBody.fromFile(conf.pageBodyPath(pageId))

        logger.info("Page p:{} body uploading started....", pageId)

        client.putObject(bodyReq, body).onComplete {
          case Success(_) =>
            logger.info("Worker {}: Page p:{} is successfully uploaded", number, pageId)
            // Retention on the new object is set with the worker number for log prefixes. Its
            // outcome only changes the log line, as both branches report success and complete the
            // promise with true, so a retention error never sends the body back for upload.
            setRetentionPeriod(key, workerNumber = number).onComplete {
              case Success(_) =>
                if (s3.opts.retentionPeriod.isDefined) {
                  logger.debug("Page p:{}.pg retention period updated", pageId)
                }
                // BodyUploadSucceeded makes the uploading handler drop the id from uploads, count
                // progress and try deleting the local body.
                self ! BodyUploadSucceeded(pageId)
                promise.success(true)
              case Failure(err) =>
                logger.error("Worker {}: Unexpected error during page p:{}.pg  retention period update. Error: {}", number, pageId, err.getMessage)
                self ! BodyUploadSucceeded(pageId)
                promise.success(true)
            }
          case Failure(err) =>
            logger.error("Worker {}: Unexpected error during page p:{}  body uploading. On {} attempt still got error: {}", number, pageId, attempt, err.getMessage)
            // The actor re-queues the page with attempt + 1 while attempt is below 3 and moves it
            // to failedPages on the third. Before the third attempt the promise still gets true,
            // which only frees the worker; the retry comes from the re-queued item.
            self ! BodyUploadFailed(pageId, attempt)
            if (attempt < 3) promise.success(true)
            else {
              logger.error("Worker {}: Unexpected error during page p:{} body file upload. After {} retry attempts still got error: {}", number, pageId, attempt, err.getMessage)
              promise.failure(err)
            }
        }
      }

      // A missing local body counts as done below, so a page whose body is already gone leaves
      // uploads and can still complete the progress.
      if (Files.exists(conf.pageBodyPath(id))) {

        try {
          val headObject = HeadObjectRequest.builder.bucket(bucket).key(key).build()

          client.headObject(headObject).whenComplete((headResponse: HeadObjectResponse, err: Throwable) => {
            if (err != null) {
              // NoSuchKeyException may arrive either as the cause of the completion error or only
              // in its message text. Either means the remote body is absent, so the upload goes
              // straight ahead without a trash copy; any other error fails the promise.
              if (err.getCause.isInstanceOf[NoSuchKeyException]
                ||
                err.getMessage.contains("NoSuchKeyException")) {
                uploadPageBody(id)
              } else promise.failure(err)
            } else {
              // Only the sizes are compared. For example, local and remote both at 8192 bytes
              // means no upload and no trash copy.
              val remotePageSize = headResponse.contentLength()

              if (remotePageSize == Files.size(conf.pageBodyPath(id))) {
                logger.info("Worker {}: local and remote page p:{}.pg files are similar, no need to re-upload!", number, id)

                self ! BodyUploadSucceeded(id)
                promise.success(true)
              } else {

                logger.info("Worker {}: trying to upload new page version for page p:{}.pg. Current version will be moved to trash!", number, id)

                // The trash key carries the upload's time, the same as the content's trash copy,
                // so repeated replacements of the same page produce distinct trash entries.
                val trashKey = pageTrashKey(id, "pg", when)

                val req = CopyObjectRequest.builder().sourceBucket(bucket)
                  .sourceKey(key)
                  .destinationBucket(bucket)
                  .destinationKey(trashKey).build()

                client.copyObject(req).whenComplete((_: CopyObjectResponse, err: Throwable) => {
                  if (err != null) {
                    logger.error("Failed to copy page p:{}.pg to trash. Error: {}. Cause: {}", id, err.getMessage, err.getCause.toString)
                    promise.failure(err)
                  } else {

                    // The trash tracker grows by the replaced remote size as soon as the copy
                    // succeeds, before retention and the new upload.
                    TrashDirTracker.plus(headResponse.contentLength())

                    // Retention is applied to the trash copy; either outcome proceeds to the
                    // upload, so a retention error never stops the new version from being stored.
                    setRetentionPeriod(trashKey).onComplete {
                      case Success(_) =>
                        if (s3.opts.retentionPeriod.isDefined) {
                          logger.debug("Page p:{}.pg.{} retention period updated", id, when)
                        }

                        uploadPageBody(id)

                      case Failure(err) =>
                        logger.error("Unexpected error during page p:{}.pg.{} retention period update. Error: {}", id, when, err.getMessage)
                        uploadPageBody(id)
                    }
                  }

                })
              }
            }
          })
        } catch {
          // Catches exceptions thrown while building or sending the HEAD; errors that arrive later
          // go through the callbacks instead.
          case ex: Throwable =>
            logger.error("Unexpected error during page p:{}.pg copying to trash. Error: {}. Cause: {}", id, ex.toString, ex.getCause)
            promise.failure(ex)
        }
      } else {
        logger.warn("Worker {}: Page p:{} body file  is missing. Nothing to upload", number, id)

        self ! BodyUploadSucceeded(id)
        promise.success(true)
      }
    }

    /**
     * The .pgc twin of uploadPageBodyFile: a changed remote content is copied to trash under the
     * same `when` as the body's, then the local content is uploaded. The promise gets true when
     * the content is stored (or there is none to upload), false when a failed attempt was handed
     * back through ContentUploadFailed, and fails from the third attempt on.
     */
    def uploadPageContentFile(id: Int, number: Int, promise: Promise[Boolean], attempt: Int, when: Long): Unit = {
      val key = pageContentKey(id)
      val path = conf.pageContentPath(id)

      def uploadPageContent(): Unit = {
        val req = PutObjectRequest.builder().bucket(bucket).key(key).build()
        logger.info("Page p:{} content uploading started....", id)
        client.putObject(req, AsyncRequestBody.fromFile(path)).onComplete {
          case Success(_) =>
            logger.info("Worker {}: Page p:{}.pgc is successfully uploaded", number, id)
            // As for the body, a failed retention update still counts as uploaded.
            setRetentionPeriod(key, workerNumber = number).onComplete { _ => promise.success(true) }
          case Failure(err) =>
            logger.error("Worker {}: Unexpected error during page p:{} content uploading. On {} attempt still got error: {}", number, id, attempt, err.getMessage)
            // ContentUploadFailed re-queues the whole UploadPage with attempt + 1, or parks the
            // page in failedPages on the third attempt. The false result keeps doWork from
            // starting the body for this failed attempt.
            self ! ContentUploadFailed(id, attempt)
            if (attempt < 3) promise.success(false) else promise.failure(err)
        }
      }

      if (Files.exists(path)) {
        client.headObject(HeadObjectRequest.builder.bucket(bucket).key(key).build()).whenComplete((head: HeadObjectResponse, err: Throwable) => {
          if (err != null) {
            // Same absence test as for the body: a NoSuchKeyException as cause or in the message
            // leads to a first-time upload, and any other HEAD error fails the promise and so the
            // whole page job.
            if (err.getCause.isInstanceOf[NoSuchKeyException] || err.getMessage.contains("NoSuchKeyException")) uploadPageContent()
            else promise.failure(err)
          } else if (head.contentLength() == Files.size(path)) {
            logger.info("Worker {}: local and remote page p:{}.pgc files are similar, no need to re-upload!", number, id)
            promise.success(true)
          } else {
            // Uses the when shared with the body, so a replaced pair lands in trash as content and
            // body keys with the same timestamp, which FindOldestPageVersionInTrash later pairs by
            // that timestamp.
            val trashKey = pageTrashKey(id, "pgc", when)
            val req = CopyObjectRequest.builder().sourceBucket(bucket).sourceKey(key)
              .destinationBucket(bucket).destinationKey(trashKey).build()
            // If the copy fails the remote version is kept and nothing is uploaded.
            client.copyObject(req).whenComplete((_: CopyObjectResponse, err: Throwable) => {
              if (err != null) {
                logger.error("Failed to copy page p:{}.pgc to trash. Error: {}", id, err.getMessage)
                promise.failure(err)
              } else {
                // A retention failure on the trash copy is ignored; the upload follows in both
                // cases.
                TrashDirTracker.plus(head.contentLength())
                setRetentionPeriod(trashKey).onComplete { _ => uploadPageContent() }
              }
            })
          }
        })
      } else {
        logger.warn("Worker {}: Page p:{} content file is missing. Nothing to upload", number, id)
        promise.success(true)
      }
    }

    /**
     * Picks the job of a work item; the future completes when the job is done, which frees the
     * worker.
     */
    private def doWork(work: Work, number: Int): Future[Boolean] = {
      // One promise per job; every branch has to complete it, since the worker asks for new work
      // only when this future completes.
      val promise = Promise[Boolean]()
      try {
        work.work match {
          // UploadPage carries the attempt number used by the retry handlers and checkRequired,
          // which QueueMissingPage sets to true and which is passed on when an in-use page is
          // re-queued.
          case UploadPage(pageId, attempt, checkRequired) =>
            // The health check runs only for work that asks for it, once StartUploading supplied
            // the test.
            if (checkRequired && localPageCheck != null && !localPageCheck.run(pageId, PagePostModificationTest.HealthCheck)) {
              logger.warn("Worker {}: Page p:{} not met the requirements for upload!", number, pageId)
              // still counted, so the progress can reach pagesToUpload.size
              self ! UploadCheckSkipped(pageId)
              // The job ends with false and the page is not retried from here.
              promise.success(false)
            } else if (inUse(pageId)) {
              // The page is read by another service for now; the work goes back in the queue.
              logger.warn("Page {} can not be uploaded now, it is in use by another service", pageId)
              // The item goes to the back of pendingWork without a WorkAvailable broadcast; the
              // current worker asks again as soon as this promise completes, so the queue keeps
              // draining.
              self ! EnqueueWork(UploadPage(pageId, attempt, checkRequired))
              promise.success(false)
            } else {
              // One timestamp for both halves, so the content and body trash copies of the same
              // replacement carry the same when.
              val when = System.currentTimeMillis()
              val content = Promise[Boolean]()
              uploadPageContentFile(pageId, number, content, attempt, when)
              // the body follows only a stored content
              content.future.onComplete {
                // Only Success(true) from the content continues to the body; Success(false) after
                // a re-queued attempt and any failure end the job with that same result, leaving
                // the body for the retry.
                case Success(true) => uploadPageBodyFile(pageId, number, promise, attempt, when)
                case other => promise.complete(other)
              }
            }
          case DownloadPage(pageId, attempt) => downloadPageContent(pageId, number, promise, attempt)
          // Retention touches start at attempt 1 and keep the retried flag, which decides whether
          // a final failure queues one more touch.
          case TouchPageBodyWork(pageId, retried) => updateRetentionPeriod(pageId, pageBodyKey(pageId), promise, 1, number, retried)
          case TouchPageContentWork(pageId, retried) => updateRetentionPeriod(pageId, pageContentKey(pageId), promise, 1, number, retried)
          // Deletes one trash object and lowers TrashDirTracker by the size taken from the trash
          // listing.
          case PurgePage(objectKey, size) => purgePageFromTrash(objectKey, size, promise)
          case InitiateVCRunAfterGC(gcFinishTime) =>
            logger.info("Worker {}: GC finished at {}, starting the version cleaner", number, gcFinishTime)
            // The version cleaner start goes to the parent as StartVersionCleanerAfterGC; the job
            // itself completes at once.
            context.parent ! S3Service.StartVersionCleanerAfterGC
            promise.success(true)
          case workType => fail(s"Expected to get page related job. Received: $workType")
        }
      } catch {
        // A synchronous throw fails this job's future instead of escaping into the worker.
        case t: Throwable => promise.tryFailure(t)
      }
      promise.future
    }

    /**
     * Brings the local content file in line with the remote one. A HEAD gives the remote size: a
     * missing object completes with false, a local file of the same size completes with true
     * without any transfer, and a different or missing local file is downloaded, the different one
     * after being deleted and subtracted from PagesDirTracker.
     */
    private def downloadPageContent(pageId: Int, number: Int, promise: Promise[Boolean], attempt: Int): Unit = {
      val key = pageContentKey(pageId)
      val localPath = conf.pageContentPath(pageId)

      // Downloads the remote content file to the local store
      def downloadPGCFile(pageId: Int, number: Int, promise: Promise[Boolean], attempt: Int, key: String, localPath: Path): Unit = {
        val downloadFileRequest =
          software.amazon.awssdk.transfer.s3.model.DownloadFileRequest.builder()
            .getObjectRequest(
              GetObjectRequest.builder()
                .bucket(bucket)
                .key(key)
                .build()
            )
            .destination(localPath).build()

        // The transfer manager writes straight to the content path; on success PagesDirTracker
        // grows by the response length and downloadedPages advances the progress shown against
        // pagesToDownload.
        transferManager.downloadFile(downloadFileRequest).completionFuture().onComplete {
          case Success(response) =>
            PagesDirTracker.plus(response.response().contentLength())

            downloadedPages.incrementAndGet()

            logger.info("Worker {}: Page p:{}.pgc downloaded to local store. Progress: {}/{}", number, pageId, downloadedPages, pagesToDownload)

            promise.success(true)

          case Failure(err) =>
            logger.error("Worker {}: Failed to download page p:{}.pgc file. Error: {}. Cause: {}", number, pageId, err.getMessage, err.getCause.toString)
            promise.failure(err)
        }
      }

      val headObject = HeadObjectRequest.builder().bucket(bucket).key(key).build()
      client.headObject(headObject).whenComplete((headResponse: HeadObjectResponse, err: Throwable) => {
        if (err != null) {
          // Here only a NoSuchKeyException cause counts as absence, giving false; other HEAD
          // errors fail the job.
          if (err.getCause.isInstanceOf[NoSuchKeyException]) {
            logger.error("Failed to download page p:{}.pgc. Page not found", pageId)
            promise.success(false)
          } else {
            logger.error("Worker {}: Failed to get page p:{}.pgc head object data during downloading. Error: {}. Cause: {}", number, pageId, err.getMessage, err.getCause.toString)
            promise.failure(err)
          }
        } else {
          val remoteSize = headResponse.contentLength()

          if (Files.exists(localPath)) {
            val localSize = Files.size(localPath)

            if (localSize != remoteSize) {
              logger.warn("Worker {}: Remote and local page p:{}.pgc files are different. Deleting local file...", number, pageId)

              // Subtracting before the delete and adding after the download keeps the tracker at
              // one copy's size, e.g. local 4000 and remote 4096 bytes go -4000 and then +4096.
              PagesDirTracker.minus(localSize)

              Files.delete(localPath)

              downloadPGCFile(pageId, number, promise, attempt, key, localPath)
            } else {
              logger.info("Worker {}: Local page p:{}.pgc synchronized with remote", number, pageId)

              promise.success(true)
            }
          } else {
            downloadPGCFile(pageId, number, promise, attempt, key, localPath)
          }
        }

      })
    }

    /**
     * Request handlers; anything unmatched falls through to uploading through the become in
     * preStart.
     */
    def receive: Receive = {
      // Replies true when a HEAD of the body key succeeds and false when it fails with
      // NoSuchKeyException, whether bare or wrapped in CompletionException; any other error fails
      // the request.
      case m @ IsPageBodyExist(id) =>
        val req = HeadObjectRequest.builder().bucket(bucket).key(pageBodyKey(id)).build()
        client.headObject(req).onComplete {
          case Success(_)                                                     => m.success(true)
          case Failure(exception: CompletionException)
            if exception.getCause.isInstanceOf[NoSuchKeyException]            => m.success(false)
          case Failure(exception: NoSuchKeyException)                         => m.success(false)
          case Failure(err)                                                   => logger.warn("Unexpected error during check of page p:{} body existence. Error {}", id, err.getMessage); m.failure(err)
        }

      // Same three outcomes as the body check, against the content key.
      case m @ IsPageContentExist(id) =>
        val req = HeadObjectRequest.builder().bucket(bucket).key(pageContentKey(id)).build()
        client.headObject(req).onComplete {
          case Success(_)                                                     => m.success(true)
          case Failure(exception: CompletionException)
            if exception.getCause.isInstanceOf[NoSuchKeyException]            => m.success(false)
          case Failure(exception: NoSuchKeyException)                         => m.success(false)
          case Failure(err)                                                   => logger.warn("Unexpected error during check of page p:{} content existence. Error {}", id, err.getMessage); m.failure(err)
        }

      // Checks the body key first; isRetentionPeriodExpired falls back to the content key once if
      // the body is missing.
      case m @ IsPageRetentionExpired(id) =>
        isRetentionPeriodExpired(id, pageBodyKey(id), m)

      // Starts at attempt 0, so a failing listing is tried up to four times before the request
      // fails.
      case m @ GetPagesList(_, _, _, _) =>
        getPagesList(m, 0)

      // Serves both the startup synchronization and later requests; only updateTrackers decides
      // whether local files are reconciled.
      case m @ PerformPagesSynchronization(_, _, _, _, _) =>
        syncPages(m)

      // Walks every trash object with the paginator, adding sizes to TrashDirTracker only when
      // updateTrackers is set, and replies with an empty list once all pages of the listing have
      // been consumed.
      case trash@CalculateTrashPagesDir(_) =>
        logger.info("Starting of pages trash directory size calculation...")
        val request = ListObjectsV2Request.builder()
          .bucket(bucket)
          .prefix(s3.pageTrashPrefix)
          .build()

        logger.info("Start ListObjectsV2Request for {}", s3.pageTrashPrefix)

        val response = client.listObjectsV2Paginator(request)
        // Changed by the consumer on an SDK thread, hence volatile.
        @volatile var counter = 0

        val cons: Consumer[ListObjectsV2Response] = x => {
          x.contents().forEach(
            (pageFile: S3Object) => {
              if (trash.updateTrackers)
                TrashDirTracker.plus(pageFile.size().longValue())

              counter = counter + 1
              // Logs every 1000 objects and reports half the object count.
              if (counter % 1000 == 0)
                logger.debug("Calculated size for {} pages in trash...", counter / 2)
            })
        }

        val future = response.subscribe(cons)

        future.whenComplete((_: Void, err: Throwable) => {
          if (err != null) {
            logger.error("Failed to get list of deleted pages. Error: " + err.getMessage)
            trash.failure(err)
          } else {
            if (trash.updateTrackers)
              // Marks the recalculation as finished only after the last page of the listing.
              TrashDirTracker.recalculationFinished()
            logger.info("Retrieved pages from trash: {}", counter)

            trash.success(List())

          }
        })

      // A local body marks the page in use, which holds back its upload and its local deletion,
      // and replies None. Without one it replies with the S3 access and the remote size of c.key,
      // or of the standard body key when c.key is empty; a failed HEAD fails the request.
      case c @ CreatePageBodyReader(pageId, _) =>
        if (Files.exists(conf.pageBodyPath(pageId))) {
          inUse.add(pageId)
          c.success(None)
        } else {
          val key = if (c.key.nonEmpty) c.key else pageBodyKey(pageId)
          val metaReq = HeadObjectRequest.builder()
            .bucket(bucket)
            .key(key)
            .build()

          client.headObject(metaReq).whenComplete { (head: HeadObjectResponse, e: Throwable) =>
            if (e != null) {
              logger.error(
                "HEAD failed for object {}. Error: {}",
                pageId,
                e.getMessage
              )
              c.failure(e)
            } else {
              c.success(Some((s3, head.contentLength())))
            }
          }
        }
      // Removes the in-use mark; an id that was not marked gets the same reply, so a repeated
      // release also succeeds.
      case m @ ReleasePage(pageId) =>
        if (inUse.contains(pageId)) {
          inUse.remove(pageId)
          m.success(())
        } else {
          m.success(())
        }

      case c @ GetS3Config() =>
        c.success(Some(s3))

      // Forwards all fields; the message itself receives the result.
      case purgeTrash@PurgePageTrash(_, _, _, _, _, _) =>
        purgePagesTrash(
          purgeTrash.timestamp,
          purgeTrash.pageTrack,
          purgeTrash.pageFilesTracker,
          purgeTrash.pageCorruptionsStore,
          purgeTrash.objectCorruptionsStore,
          purgeTrash.force,
          purgeTrash
        )

      case trash@CopyPageToTrash(_, _, _) =>
        copyPageToTrash(trash.id, trash.suffix, trash.when, trash)

      // Moves the current remote or local version to trash, not as part of a recovery.
      case trash@MovePageToTrash(_, _, _, _) =>
        moveToTrash(trash.id, trash.suffix, trash.when,
          trash,
          isCorrupted = trash.isCorrupted
        )

      // A local file at pageDir named id.suffix is deleted locally and the bucket object is left;
      // without a local file the bucket object is deleted after a HEAD gives its size.
      case trash@DeletePageWithoutMovingToTrash(_, _) =>
        val origin = conf.pageDir.resolve(s"${trash.id}.${trash.suffix}")

        if (Files.exists(origin))
          deleteLocalPageWithoutMovingToTrash(
            trash.id,
            trash.suffix,
            origin,
            trash
          )
        else
          deletePageWithoutMovingToTrash(trash.id, trash.suffix, trash)

      // Finds the oldest complete trash version of a page. Keys under the trash prefix plus id and
      // a dot are listed, those containing corrupted are dropped, and the rest split into contents
      // (.pgc.) and bodies; a body pg.T counts only with a content pgc.T, and among such pairs the
      // body with the earliest lastModified wins. The reply carries T, the content key and the
      // body key, or empty strings when no pair exists.
      case trash@FindOldestPageVersionInTrash(_) =>
        var oldestBodyKey: String = ""
        var oldestPageBody: S3Object = null
        var oldestPageContent: S3Object = null

        val pageId: Int = trash.pageId

        // The trailing dot keeps page 70's keys out of page 7's listing.
        val prefix = s"${s3.pageTrashPrefix}$pageId."

        // A single ListObjects request is sent, and only the contents it returns are scanned.
        val request = ListObjectsRequest.builder()
          .bucket(bucket)
          .prefix(prefix)
          .build()

        try {

          logger.info("Start ListObjectsRequest for {}", prefix)

          client.listObjects(request).onComplete {
            case Success(pages) =>
              val buffer = mutable.ListBuffer[S3Object]()

              pages.contents().forEach {
                (page: S3Object) =>
                  // Keys containing corrupted are never chosen for recovery.
                  if (!page.key().contains("corrupted")) {
                    buffer.addOne(page)
                  }
              }

              val (pgcList, pgList) = buffer.partition { page => page.key().contains(".pgc.") }

              for (pgFile <- pgList) {
                // For example, for page 7 a body key ending 7.pg.100 yields T = 100 and looks for
                // the content key ending 7.pgc.100; a body 7.pg.200 without 7.pgc.200 is passed
                // over.
                val timestamp = pgFile.key().stripPrefix(s"${prefix}pg.")
                val pgcFileKey = s"${prefix}pgc.$timestamp"

                for (pgcFile <- pgcList) {
                  if (pgcFile.key() == pgcFileKey) {
                    // isBefore keeps the oldest matching body; its key is stripped to the timestamp
                    // in the reply.
                    if (oldestBodyKey.isEmpty || pgFile.lastModified().isBefore(oldestPageBody.lastModified())) {
                      oldestBodyKey = pgFile.key()
                      oldestPageBody = pgFile
                      oldestPageContent = pgcFile
                    }
                  }
                }
              }

              if (oldestBodyKey.nonEmpty && oldestPageBody != null && oldestPageContent != null)
                trash.success(ItemForRecovery(
                  pageId,
                  oldestBodyKey.stripPrefix(s"${prefix}pg."),
                  oldestPageContent.key(),
                  oldestPageBody.key(),
                  isLocal = false
                ))
              else
                trash.success(ItemForRecovery(
                  pageId,
                  "",
                  "",
                  "",
                  isLocal = false
                ))
            case Failure(e) =>
              logger.error("Unexpected error during trash iterating on repair. Error: {}", e.toString)
              trash.failure(e)
          }
        } catch {
          case t: Throwable => logger.error("Unexpected error during s3 file keys operations on repair. Error: {}", t.toString)
        }

      // Recovery first moves the current version of the page to trash with isRecover set; the move
      // then calls recoverPage instead of replying, and recoverPage completes the message with the
      // restored size.
      case trash@RecoverPageFromTrash(_, _, _, _, _, _) =>
        moveToTrash(trash.id, trash.suffix, trash.when,
          trash,
          true,
          trash,
          trash.isCorrupted
        )

      case m@GetPagesMetaInfo(_, _, _) => getListOfPagesMeta(m, 0)

      case m@GetPageMetaInfo(_) => getPageMetaInfo(m.id, m.p)

      // The reply comes at once, before the retention is touched; a worker does the update later.
      case m@TouchPageBody(_) =>
        pendingWork.enqueue(TouchPageBodyWork(m.id))
        workers.foreach(_ ! WorkAvailable)
        m.success(())

      case m@TouchPageContent(_) =>
        pendingWork.enqueue(TouchPageContentWork(m.id))
        workers.foreach(_ ! WorkAvailable)
        m.success(())

      // Queued only when retention is configured; the worker then asks the parent to start the
      // version cleaner.
      case m@InitiateVersionCleanerStartAfterGC(_) =>
        val timeStamp = m.gcFinishTimeStamp

        if (s3.opts.retentionPeriod.isDefined) {
          pendingWork.enqueue(InitiateVCRunAfterGC(timeStamp))
          workers.foreach(_ ! WorkAvailable)
        }

      // Stores the post-modification test when one is given, wakes all workers to drain queued
      // uploads, and after 30 minutes starts the hourly retry of failed uploads.
      case m@StartUploading(_) =>
        if(m.pmt != null) {
          localPageCheck = m.pmt
        }

        if (pagesToUpload.nonEmpty) {
          logger.info("Pages uploading to s3 starting....")
        }
        workers.foreach(_ ! WorkAvailable)

        timers.startSingleTimer(FileUploadingTimerKey, FailedFilesReUploadStart, 30.minutes)

        m.success(true)

      // Reuses the same timer key, so the single timer is replaced by one with a fixed delay of 60
      // minutes.
      case FailedFilesReUploadStart =>
        logger.debug(s"Started periodic timer for failed pages uploading")
        timers.startTimerWithFixedDelay(FileUploadingTimerKey, FailedFilesReUpload, 60.minutes)

      // maxQueue keeps the largest size ever seen; it is not reset here.
      case LogMaxQueueSize =>
        if (maxQueue != 0) {
          logger.info("S3 upload work queue is empty. Max pending work queue size was {} items!", maxQueue)
        }

      // Each failed page is queued again from attempt 1 and marked in uploads, so finished events
      // for it are dropped meanwhile. failedPages is cleared at once, and a page gets back into it
      // only through a new third failed attempt.
      case FailedFilesReUpload =>
        if (failedPages.nonEmpty) {
          logger.warn(s"Failed page uploads count: {}. Started re-uploading...", failedPages.size)

          failedPages.foreach { pageId =>
            pendingWork.enqueue(UploadPage(pageId, 1))
            uploads.add(pageId)
          }

          failedPages.clear()
          workers.foreach(_ ! WorkAvailable)
        } else {
          logger.debug("No failed page uploads found")
        }

      // A HEAD of the bucket is the connectivity probe; both outcomes answer the request, a
      // failure as connected = false with the error text, and both include the current uploading
      // status.
      case S3StoreSyncStatus(opts, msg) =>
        val req = HeadBucketRequest.builder().bucket(bucket).build()

        client.headBucket(req).onComplete {
          case Success(_) =>
            msg.success(S3Status(
              connected = true,
              None,
              Some(opts),
              formatUploadingStatus
            ))
          case Failure(err) =>
            msg.success(S3Status(connected = false, Some(err.getMessage), Some(opts), formatUploadingStatus))
        }
      // Same probe with the shorter status built from the endpoint, bucket and retention period of
      // opts.
      case S3StoreSyncStatusMin(opts, msg) =>
        val req = HeadBucketRequest.builder().bucket(bucket).build()

        client.headBucket(req).onComplete {
          case Success(_) =>
            msg.success(Some(S3Status.Min(
              connected = true,
              None,
              opts.endpoint,
              opts.bucket,
              formatUploadingStatus,
              opts.retentionPeriod
            )))
          case Failure(err) =>
            msg.success(Some(S3Status.Min(
              connected = false,
              Some(err.getMessage),
              opts.endpoint,
              opts.bucket,
              formatUploadingStatus,
              opts.retentionPeriod
            )))
        }
    }


    /**
     * Worker registration, work hand-out and the upload pipeline. SDK callbacks reach these
     * handlers through messages to self, so the queue and the upload sets are changed only by
     * actor handlers.
     */
    def uploading: Receive = {
      // Watching the worker makes Terminated arrive when it stops.
      case RegisterWorker(worker) =>
        log.info(s"worker $worker registered")
        context.watch(worker)
        workers += worker

      case Terminated(worker) =>
        log.info(s"worker $worker died - taking off the set of workers")
        workers.remove(worker)

      // Records the largest queue size seen, then hands out the first allowed item: while the
      // Upload service is blocked, UploadPage items are passed over and stay queued. E.g. with
      // [UploadPage(5), DownloadPage(9)] and uploads blocked, DownloadPage(9) is sent and
      // UploadPage(5) waits; a queue holding only uploads answers NoWorkAvailable.
      case _: GimmeWork =>
        if (pendingWork.nonEmpty) {
          if (maxQueue < pendingWork.size) {
            maxQueue = pendingWork.size
          }

          pendingWork.dequeueFirst(w => {isUploadAllowed() || !w.isInstanceOf[UploadPage]}) match {
            case Some(workType) => sender() ! Work(workType)
            case None => sender() ! NoWorkAvailable
          }
        } else {
          sender() ! NoWorkAvailable
        }

      // A page is queued only after two finished events: the first puts the id into notReadyPages,
      // the second removes it and queues UploadPage from attempt 1. The set does not record which
      // half reported, so two events of either kind trigger the upload. Events for ids already in
      // uploads are dropped.
      case PageContentFinished(pageId) =>
        if (uploads.contains(pageId)) {
          logger.error("Page {} is already in uploading queue", pageId)
        } else {
          logger.debug("Page p:{} content finished", pageId)
          if (notReadyPages.contains(pageId)) {
            notReadyPages -= pageId
            pendingWork.enqueue(UploadPage(pageId, 1))
            uploads += pageId
            workers.foreach(_ ! WorkAvailable)
          } else {
            notReadyPages += pageId
          }
        }

      // Downloads a content file from the actor's own callbacks, outside the worker queue. An
      // absent remote content answers false; with replace an existing local file is deleted and
      // subtracted from PagesDirTracker first.
      case m @ DownloadPageContent(pageId, replace) =>
        val pageContentKey = s3.pageContentKey(pageId)
        val filePath = conf.pageContentPath(pageId)

        val req = HeadObjectRequest.builder().bucket(s3.bucket).key(pageContentKey).build()

        s3.client.headObject(req).whenComplete((r, err) => {
          if (err != null) {
            if (err.getCause.isInstanceOf[NoSuchKeyException]) {
              logger.error("Failed to download page p:{}.pgc. Page not found", pageId)
              m.success(false)
            } else {
              logger.error("Failed to get page p:{}.pgc head object data during downloading. Error: {}. Cause: {}", pageId, err.getMessage, err.getCause.toString)
              m.failure(err)
            }
          } else {
            if (replace && Files.exists(filePath)) {
              val fileSize = Files.size(filePath)
              PagesDirTracker.minus(fileSize)
              Files.delete(filePath)
            }

            val downloadFileRequest = DownloadFileRequest.builder().getObjectRequest(
              GetObjectRequest.builder().bucket(s3.bucket).key(pageContentKey).build()).destination(filePath).build()
            val downloadFile = s3.transferManager.downloadFile(downloadFileRequest)
            val down = downloadFile.completionFuture()

            down.onComplete({
              case Success(x) => {
                PagesDirTracker.plus(x.response().contentLength())
                logger.info("Page p:{}.pgc downloaded into local store", pageId)
                m.success(true)
              }
              case Failure(err) => {
                logger.error("Failed to download page p:{}.pgc file. Error: {}. Cause: {}", pageId, err.getMessage, err.getCause.toString)
                m.failure(err)
              }
            })
          }
        })

      // Same pairing as PageContentFinished.
      case PageBodyFinished(pageId) =>
        if (uploads.contains(pageId)) {
          logger.error("Page {} is already in uploading queue", pageId)
        } else {
          logger.debug("Page p:{} body finished", pageId)
          if (notReadyPages.contains(pageId)) {
            notReadyPages -= pageId
            pendingWork.enqueue(UploadPage(pageId, 1))
            uploads += pageId
            workers.foreach(_ ! WorkAvailable)
          } else notReadyPages += pageId
        }

      // Only queues; senders that need the work picked up soon wake the workers themselves.
      case EnqueueWork(work) =>
        pendingWork.enqueue(work)

      // A page skipped by the health check still counts toward the progress, so the finished
      // condition can be reached.
      case UploadCheckSkipped(_) =>
        synchronizedPagesCount += 1

      // Pages that the synchronization found missing remotely are uploaded with the health check
      // and counted in pagesToUpload; an id already in uploads is ignored, so a page is not queued
      // twice.
      case QueueMissingPage(x) =>
        if (!uploads.contains(x)) {
          // queueing page upload
          logger.warn("Uploading page p:{} that missing in s3 bucket...", x)
          pendingWork.enqueue(UploadPage(x, 1, true))
          pagesToUpload += x
          uploads += x
        }

      // Ends the deletion check for this id, whether or not its local body was deleted.
      case LocalBodyChecked(p) =>
        toDel -= p

      // E.g. attempt 1 or 2 queues attempt 2 or 3 and wakes the workers; attempt 3 takes the page
      // out of uploads into failedPages, where the hourly retry picks it up from attempt 1.
      case ContentUploadFailed(pageId, attempt) =>
        if (attempt < 3)  {
          pendingWork.enqueue(UploadPage(pageId, attempt + 1))
          workers.foreach(_ ! WorkAvailable)
        } else {
          uploads -= pageId
          failedPages += pageId
        }

      // Same retry rule for a failed body put; the retried job checks the content again too and
      // skips it when the sizes match.
      case BodyUploadFailed(pageId, attempt) =>
        if (attempt < 3)  {
          pendingWork.enqueue(UploadPage(pageId, attempt + 1))
          workers.foreach(_ ! WorkAvailable)
        } else {
          uploads -= pageId
          failedPages += pageId
        }

      // A successful upload counts only if the id is in pagesToUpload; once the count equals its
      // size, e.g. three of three, the set is cleared and the status turns to Finished pages(3/3).
      case BodyUploadSucceeded(pageId) =>
        uploads -= pageId
        toDel += pageId

        if (pagesToUpload.contains(pageId)) {
          synchronizedPagesCount += 1
        }

        if (synchronizedPagesCount == pagesToUpload.size && synchronizedPagesCount != 0) {
          logger.info("Pages uploading to s3 finished")
          pagesToUpload.clear()
        }

        // Each success re-checks every id in toDel, so ids left there after a failed check get
        // another try.
        checkForDeletion()
    }

    /**
     * Lists all remote page objects and replies with the ids that are not local, within maxPage
     * and, when time is set, modified after it. Ids are de-duplicated because body and content
     * share one. With updateTrackers the remote-only objects are added to PagesDirTracker and the
     * page counter is raised to their highest id. A failed listing restarts from scratch up to
     * attempt 3.
     */
    private def getPagesList(m: GetPagesList, attempt: Int): CompletableFuture[Void] = {
      if (m.updateTrackers) {
        logger.info("Starting of pages directory size calculation...")
      }

      var request = software.amazon.awssdk.services.s3.model.ListObjectsV2Request.builder
        .bucket(s3.bucket)
        .prefix(s3.pagePrefix)
        .build

      logger.info("Start ListObjectsV2Request for {}", s3.pagePrefix)
      val response = s3.client.listObjectsV2Paginator(request)

      val listBuffer = ListBuffer[Int]()
      var maxPage = 0
      @volatile var counter = 0

      val cons = new Consumer[ListObjectsV2Response] {
        override def accept(x: ListObjectsV2Response): Unit = {
          x.contents().forEach(pageFile => {
            val pageName = pageFile.key().stripPrefix(s3.pagePrefix)
            try {
              val i = pageName.takeWhile(_ != '.').toInt

              // m.localPages excludes an id for both of its objects, so a local page adds nothing
              // to the tracker or the reply.
              if (!m.localPages.contains(i)) {
                if (m.updateTrackers) {
                  if (i > maxPage) {
                    maxPage = i
                  }
                  PagesDirTracker.plus(pageFile.size())
                }

                // -1 means no bound; e.g. with maxPage 100, id 101 is skipped while id 100 is
                // kept.
                if (m.maxPage == -1 || i <= m.maxPage) {
                  if (m.time.isDefined) {
                    // Either half being newer than time is enough, since the id is added once.
                    if (pageFile.lastModified().isAfter(m.time.get) && !listBuffer.contains(i)) {
                      counter += 1
                      if (counter % 500 == 0) {
                        logger.debug("Loaded {} pages ...", counter)
                      }

                      listBuffer += i
                    }
                  } else {
                    if (!listBuffer.contains(i)) {
                      if (counter % 500 == 0) {
                        logger.debug("Loaded {} pages ...", counter)
                      }
                      counter += 1
                      listBuffer += i
                    }
                  }
                }
              }
            } catch {
              case e: NumberFormatException =>
                logger.error("Can not parse page id for file {} in /pages dir", pageName)
            }
          })
        }
      }

      val future = response.subscribe(cons)

      future.whenComplete((r, err) => {
        if (err != null) {
          if (attempt >= 3) {
            logger.error("Failed to get list of pages after 3 attempts. Error: {}", err.getMessage)
            m.failure(err)
          } else {
            // A retry builds a new list buffer, so ids from the failed pass are not repeated in
            // the reply.
            getPagesList(m, attempt + 1)
          }
        } else {
          logger.debug("Retrieved pages count: {}", listBuffer.size)
          if (m.updateTrackers) {
            // The counter is only raised, never lowered.
            if (pgCounter.get() < maxPage) pgCounter.setPage(maxPage)
          }

          m.success(listBuffer.toList)
        }
      })
    }

    /**
     * Lists all remote page objects and, with updateTrackers, reconciles each with the local file
     * of the same name, refills PagesDirTracker and raises the page counter. The reply holds the
     * remote ids within maxPage and, with time set, modified after it; after the listing, ids
     * present locally but missing remotely as the same kind are sent to QueueMissingPage. Without
     * updateTrackers no local file is touched.
     */
    private def syncPages(m: PerformPagesSynchronization): CompletableFuture[Void] = {
      val localPageContents = m.localPgc
      val localPageBodies = m.localPg
      // One timestamp names every content file moved to the local trash in this run; body moves
      // take their own time.
      val when = System.currentTimeMillis()

      val remotePageContents = ListBuffer.empty[Int]
      val remotePageBodies = ListBuffer.empty[Int]

      if (m.updateTrackers) {
        logger.info("Starting of pages directory synchronization...")
      }

      var request = software.amazon.awssdk.services.s3.model.ListObjectsV2Request.builder
        .bucket(s3.bucket)
        .prefix(s3.pagePrefix)
        .build

      logger.info("Start ListObjectsV2Request for {}", s3.pagePrefix)
      val response = s3.client.listObjectsV2Paginator(request)

      val retrievedPages = ListBuffer[Int]()
      var maxPage = 0
      @volatile var counter = 0

      val cons = new Consumer[ListObjectsV2Response] {
        override def accept(x: ListObjectsV2Response): Unit = {
          x.contents().forEach(pageFile => {
            val pageName = pageFile.key().stripPrefix(s3.pagePrefix)
            try {
              val pageId = pageName.takeWhile(_ != '.').toInt

              if (pageName.endsWith(".pgc")) {
                remotePageContents += pageId
              } else {
                remotePageBodies += pageId
              }

              // A remote content without a local file is queued for download; a local one of
              // another size, unless the id is in uploads, is moved to the local trash as
              // id.pgc.when and downloaded again.
              if (m.updateTrackers && pageName.endsWith(".pgc")) {
                // checking local page.pgc file for existing
                val local = conf.pageContentPath(pageId)
                if (!Files.exists(local)) {
                  // queueing page download
                  self ! EnqueueWork(DownloadPage(pageId, 1))
                  // pagesToDownload sets the total shown in the download progress log; it is
                  // atomic because this consumer runs on an SDK thread.
                  pagesToDownload.incrementAndGet()
                } else {
                  if (Files.size(local) != pageFile.size() && !uploads.contains(pageId)) {
                    logger.warn("Local and remote page p:{} content files are different. Moving local file to trash...", pageId)

                    val size = Files.size(local)
                    Files.move(local, conf.pageTrashDir.resolve(pageId + ".pgc." + when))
                    // Each local move shifts the size from PagesDirTracker to TrashDirTracker.
                    PagesDirTracker.minus(size)
                    TrashDirTracker.plus(size)

                    // queueing page download
                    self ! EnqueueWork(DownloadPage(pageId, 1))
                    pagesToDownload.incrementAndGet()
                  }
                }
              } else if (m.updateTrackers && pageName.endsWith(".pg")) {
                // Remote bodies are not downloaded here; a page without a local body is read from
                // the store, as CreatePageBodyReader replies with the S3 access when no local body
                // exists.
                val local = conf.pageBodyPath(pageId)

                if (Files.exists(local)) {
                  val now = System.currentTimeMillis()
                  val size = Files.size(local)

                  // Differing sizes move the local body to trash and copy the local content beside
                  // it under the same time, keeping the pair together.
                  if (size != pageFile.size() && !uploads.contains(pageId)) {
                    logger.warn("Local and remote page p:{} body files are different. Moving local file to trash...", pageId)

                    val size = Files.size(local)
                    Files.move(local, conf.pageTrashDir.resolve(pageId + ".pg." + now))
                    PagesDirTracker.minus(size)
                    TrashDirTracker.plus(size)

                    val pgcPath = conf.pageContentPath(pageId)
                    if (Files.exists(pgcPath)) {
                      val size = Files.size(pgcPath)
                      Files.copy(pgcPath, conf.pageTrashDir.resolve(pageId + ".pgc." + now))
                      TrashDirTracker.plus(size)
                    }
                  } else if (size == pageFile.size() && pageFile.lastModified().isAfter(Files.getLastModifiedTime(local).toInstant) && !uploads.contains(pageId)) {
                    logger.info("Local and remote page p:{}.pg files are similar, no need to re-upload!", pageId)
                    Files.delete(local)
                    PagesDirTracker.minus(size)
                  } else if (size == pageFile.size() && pageFile.lastModified().isBefore(Files.getLastModifiedTime(local).toInstant) && !uploads.contains(pageId)) {
                    logger.warn("Local and remote page p:{}.pg files size similar, but local page was modified after remote file upload time! Moving local file to trash...", pageId)

                    // if local page file is newer than remote - moving it to trash
                    Files.move(local, conf.pageTrashDir.resolve(pageId + ".pg." + now))
                    PagesDirTracker.minus(size)
                    TrashDirTracker.plus(size)

                    val pgcPath = conf.pageContentPath(pageId)
                    if (Files.exists(pgcPath)) {
                      val size = Files.size(pgcPath)
                      Files.copy(pgcPath, conf.pageTrashDir.resolve(pageId + ".pgc." + now))
                      TrashDirTracker.plus(size)
                    }
                  }
                }
              }

              if (m.updateTrackers) {
                if (pageId > maxPage) {
                  maxPage = pageId
                }
                // Every remote object adds its size, whether or not a local copy exists.
                PagesDirTracker.plus(pageFile.size())
              }

              // propagate pages modified after the given time
              if (m.maxPage == -1 || pageId <= m.maxPage) {
                if (m.time.isDefined) {
                  if (pageFile.lastModified().isAfter(m.time.get) && !retrievedPages.contains(pageId)) {
                    counter += 1
                    if (counter % 500 == 0) {
                      logger.debug("Loaded {} pages ...", counter)
                    }

                    retrievedPages += pageId
                  }
                } else {
                  // skip duplicate page ids on the remote store
                  if (!retrievedPages.contains(pageId)) {
                    if (counter % 500 == 0) {
                      logger.debug("Loaded {} pages ...", counter)
                    }
                    counter += 1
                    retrievedPages += pageId
                  }
                }
              }
            } catch {
              case e: NumberFormatException =>
                logger.error("Can not parse page id for file {} in /pages dir", pageName)
            }
          })
        }
      }

      val future = response.subscribe(cons)

      future.whenComplete((r, err) => {
        if (err != null) {
          logger.error("Failed to sync list of pages. Error: {}", err.getMessage)
          // Unlike getPagesList, a failed synchronization is not retried; the request fails at
          // once.
          m.failure(err)
        } else {
          // Only after the whole listing are the local-only ids known. E.g. local contents {1,2}
          // and bodies {2,3} against remote contents {1} and no bodies give {2} and {2,3}, whose
          // union sends QueueMissingPage for 2 and 3.
          logger.debug("Retrieved pages count: {}", retrievedPages.size)
          if (m.updateTrackers) {
            PagesDirTracker.recalculationFinished()
          }

          // propagate pages that exist locally but not in remote store
          localPageContents.diff(remotePageContents.toSet).concat(localPageBodies.diff(remotePageBodies.toSet)).foreach(x => {
            // queueing page upload
            self ! QueueMissingPage(x)
          })

          if (m.updateTrackers) {
            if (pgCounter.get() < maxPage) pgCounter.setPage(maxPage)
          }

          m.success(retrievedPages.toList)
        }
      })
    }

    /**
     * Builds a map from page id to PageMetaInfoV1 out of one remote listing: each .pgc object
     * fills the content meta and each other object the body meta, with sizes and last-modified
     * times cut to seconds, while a half that is not in the bucket stays null and hash and amount
     * stay empty. With time set, only pages whose content or body changed after it are returned. A
     * failed listing is retried up to attempt 3 with a new map.
     */
    private def getListOfPagesMeta(m: GetPagesMetaInfo, attempt: Int): Unit = {
      logger.info("Starting of remote page meta loading...")
      var request = software.amazon.awssdk.services.s3.model.ListObjectsV2Request.builder
        .bucket(s3.bucket)
        .prefix(s3.pagePrefix)
        .build

      logger.info("Start ListObjectsV2Request for {}", s3.pagePrefix)
      val response = s3.client.listObjectsV2Paginator(request)

      val map = MapMut.empty[Int, PageMetaInfoV1]
      @volatile var counter = 0
      var nextPercentStep = 0L
      // Percent steps are used when an expected count is given and it is below 50,000, since count
      // / 100 truncated must stay under 500; larger counts publish every 500 contents.
      val isLogByPercent = m.pagesIndexFilePagesCount.isDefined && (m.pagesIndexFilePagesCount.get / 100.0).toLong < 500

      val cons = new Consumer[ListObjectsV2Response] {
        override def accept(x: ListObjectsV2Response): Unit = {
          x.contents().stream().forEach(pageFile => {
            try {
              val pageName = pageFile.key().stripPrefix(s3.pagePrefix)
              try {
                val pageId = pageName.takeWhile(_ != '.').toInt

                if (pageName.endsWith(".pgc")) {
                  val pgc = PageContentMeta(pageId, None, None, pageFile.size(),
                    pageFile.lastModified().truncatedTo(ChronoUnit.SECONDS))

                  // The counter counts content objects only, so progress is measured in pages.
                  if (counter % 500 == 0) logger.debug("Loaded meta information for {} pages...", counter)
                  counter += 1;

                  // Body and content of one id arrive as separate objects in either order; the
                  // copy fills in the missing half.
                  if (map.contains(pageId)) {
                    map(pageId) = map(pageId).copy(pgcMeta = pgc)
                  } else {
                    map.put(pageId, new PageMetaInfoV1(pageId, None, pgc, null))
                  }

                  if (m.pagesIndexFilePagesCount.isDefined) {
                    // Up to 10 expected pages, every content is published; with percent logging, a
                    // line is published each time the loaded share passes the next ten-percent
                    // step; counts beyond the expected total publish nothing.
                    if (counter <= m.pagesIndexFilePagesCount.get && m.pagesIndexFilePagesCount.get != 0) {
                      if (m.pagesIndexFilePagesCount.get <= 10) {
                        pagesProgressLogger.logAndPublish(counter, m.pagesIndexFilePagesCount.get, "Loading s3 remote pages")
                      } else if (isLogByPercent) {
                        if (counter * 100 / m.pagesIndexFilePagesCount.get > nextPercentStep) {
                          pagesProgressLogger.logAndPublish(counter, m.pagesIndexFilePagesCount.get, "Loading s3 remote pages")
                          nextPercentStep += 10
                        }
                      } else if (counter % 500 == 0) {
                        pagesProgressLogger.logAndPublish(counter, m.pagesIndexFilePagesCount.get, "Loading s3 remote pages")
                      }
                    }
                  } else {
                    if (counter % 500 == 0) {
                      // Without an expected count, progress is published every 500 contents with
                      // -1.0 as the total.
                      pagesProgressLogger.logAndPublish(counter, -1.0, "Loading s3 remote pages")
                    }
                  }
                } else {
                  val pg = PageBodyMeta(pageId, pageFile.size(),
                    pageFile.lastModified().truncatedTo(ChronoUnit.SECONDS))

                  if (map.contains(pageId)) {
                    map(pageId) = map(pageId).copy(pgMeta = pg)
                  } else {
                    map.put(pageId, new PageMetaInfoV1(pageId, None, null, pg))
                  }
                }
              } catch {
                case e: NumberFormatException =>
                  logger.error("Can not parse page id for file {} in /pages dir", pageName)
              }
            } catch {
              case ex: Throwable =>
                logger.error("Unexpected error occurred during get list of pages meta data. Error: {}", ex.toString)
                // Rethrown after logging, so the error leaves the consumer.
                throw ex
            }
          })
        }
      }

      val future = response.subscribe(cons)

      future.whenComplete((r, err) => {
        if (err != null) {
          if (attempt >= 3) {
            logger.error("Failed to get list of pages meta data after 3 attempts. Error: {}", err.getMessage)
            m.failure(err)
          } else {
            logger.warn("Failed to get list of pages meta data after {} attempt. Retrying...", attempt + 1)
            getListOfPagesMeta(m, attempt + 1)
          }
        } else {
          // Pages with only one half are kept when that half is newer than time; the null half is
          // skipped by the checks.
          var filtered = map
          if (m.time.isDefined) {
            filtered = map.filter(x => (x._2.pgcMeta != null && x._2.pgcMeta.lastModified.isAfter(m.time.get)) || (x._2.pgMeta != null && x._2.pgMeta.lastModified.isAfter(m.time.get)))
          }

          logger.info("Finished remote page meta loading.")
          m.success(filtered)
        }
      })
    }

    /**
      * Checks whether the retention period of the remote page object has expired and completes m with the result.
      */
    private def isRetentionPeriodExpired(pageId: Int, objectKey: String, m: IsPageRetentionExpired, retried: Boolean = false): Unit = {
      // No retention configured answers expired = true at once.
      if (s3.opts.retentionPeriod.isDefined) {
        val now = Instant.now
        val retention = GetObjectRetentionRequest.builder().bucket(s3.bucket).key(objectKey).build()

        s3.client.getObjectRetention(retention).onComplete({
          case Success(x) =>
            // A retention date before now answers true; a missing retention or a later date
            // answers false.
            if (x.retention() != null && x.retention().retainUntilDate().isBefore(now)) {
              m.success(true)
            } else {
              m.success(false)
            }
          case Failure(e) =>
            // A missing body object is retried once against the content key; a missing object on
            // that second try answers true, and any other error fails the request.
            if (!retried && e.toString.contains("NoSuchKeyException")) {
              // retry with the page content key
              isRetentionPeriodExpired(pageId, s3.pageContentKey(pageId), m, true)
            } else {
              logger.warn("Unexpected error during page p:{} retention expiration check. Error: {}", objectKey, e.toString)
              if (e.toString.contains("NoSuchKeyException")) {
                m.success(true)
              } else {
                m.failure(e)
              }
            }
        })
      } else {
        m.success(true)
      }
    }

    /**
     * Returns a completed future when no retention is configured; otherwise delegates, passing a
     * worker number for log prefixes only when one other than 0 is given.
     */
    private def setRetentionPeriod(objectKey: String, attempt: Int = 0, workerNumber: Int = 0): Future[Any] = {
      s3.opts.retentionPeriod match {
        case Some(value) =>
          val prefix = if (workerNumber != 0) "Worker " + workerNumber + ": " else ""
          logger.debug("{}Updating retention period for {}...", prefix, objectKey)
          setRetentionPeriodOnObj(objectKey, value, attempt, if (workerNumber != 0) Some(workerNumber) else None)
        case None => Future.successful(())
      }
    }


    /**
     * Checked on every GimmeWork; only UploadPage items depend on it.
     */
    private def isUploadAllowed(): Boolean = !blockedServices.isServiceBlocked(ServerBlocker.Upload)

    /**
     * E.g. nothing queued and no count gives Finished; after 3 pages and the clear in
     * BodyUploadSucceeded it gives Finished pages(3/3); 2 of 5 done gives Uploading pages(2/5).
     */
    private def formatUploadingStatus: String =
      if pagesToUpload.isEmpty && synchronizedPagesCount == 0 then
        "Finished"
      else if (pagesToUpload.isEmpty && synchronizedPagesCount != 0) then
        s"Finished pages(${synchronizedPagesCount}/${synchronizedPagesCount})"
      else
        s"Uploading pages(${synchronizedPagesCount}/${pagesToUpload.size})"

    /**
     * Extends the object lock of one page object to now plus the configured days in GOVERNANCE
     * mode and completes the job's promise. An error mentioning Object is WORM protected counts as
     * up to date; other errors repeat the request until attempt exceeds 3, four requests from
     * attempt 1. Then a first-time touch queues one more touch marked retried and wakes the
     * workers, while a retried one only logs; the promise fails either way.
     */
    private def updateRetentionPeriod(pageId: Int,
                              objectKey: String,
                              promise: Promise[Boolean], attempt: Int,
                              workerNumber: Int,
                              retried: Boolean): Unit =
      val prefix = if (workerNumber != 0) s"Worker ${workerNumber}: " else ""
      try
        this.s3.opts.retentionPeriod match
          case Some(retentionPeriodDays) =>
            // E.g. a retention of 30 days sets the date to 30 days after this request is built, so
            // each touch moves the date forward.
            val instant = Instant.now().plus(retentionPeriodDays, ChronoUnit.DAYS)
            val lockRetention = ObjectLockRetention.builder()
              .mode("GOVERNANCE")
              .retainUntilDate(instant)
              .build()

            val retentionRequest = PutObjectRetentionRequest.builder()
              .bucket(this.s3.bucket).key(objectKey)
              .retention(lockRetention)
              .build()

            this.s3.client.putObjectRetention(retentionRequest).whenComplete((res, err) =>
              if (err != null) {
                if (err.toString.contains("Object is WORM protected")) {
                  logger.debug("Worker {}: Retention period for page p:{} is up to date!", workerNumber, objectKey)
                  promise.success(true)
                } else if (attempt > 3) {
                  if (!retried) {
                    logger.warn("{}Cannot set retention period for page {} after {} consecutive retries. The next attempt will be made soon. Error: {}", prefix, objectKey, attempt - 1, err.toString)
                    val work =
                      // The .pgc part of the key decides which touch kind is queued.
                      if objectKey.contains(".pgc") then TouchPageContentWork(pageId, true)
                      else TouchPageBodyWork(pageId, true)
                    self ! EnqueueWork(work)

                    this.workers.foreach(_ ! WorkAvailable)
                  } else {
                    logger.warn("{}Cannot set retention period for page {} after {} consecutive retries. Retention period will be updated on next GC run. Error: {}", prefix, objectKey, attempt - 1, err.toString)
                  }

                  promise.failure(err)
                }
                else updateRetentionPeriod(pageId, objectKey, promise, attempt + 1, workerNumber, retried)
              } else {
                logger.info("Worker {}: Retention period for page p:{} updated", workerNumber, objectKey)
                promise.success(true)
              }
            )
          case None =>
            promise.success(true)
      catch
        // A pool acquire timeout thrown while sending follows the same retry and re-queue rule as
        // an error in the callback.
        case ex: CompletionException if ex.toString.contains("Acquire operation took longer than the configured maximum time") =>
          if (attempt > 3) {
            if (!retried) {
              logger.warn("{}Cannot set retention period for page {} after {} consecutive retries. The next attempt will be made soon. Error: {}", prefix, objectKey, attempt - 1, ex.toString)
              val work = if objectKey.contains(".pgc") then TouchPageContentWork(pageId, true) else TouchPageBodyWork(pageId, true)
              self ! EnqueueWork(work)
              this.workers.foreach(_ ! WorkAvailable)
            } else {
              logger.warn("{}Cannot set retention period for page {} after {} consecutive retries. Retention period will be updated on next GC run. Error: {}", prefix, objectKey, attempt - 1,  ex.toString)
            }

            promise.failure(ex)
          }
          else updateRetentionPeriod(pageId, objectKey, promise, attempt + 1, workerNumber, retried)

    /**
     * Sets the GOVERNANCE retention of a freshly stored or trashed object to now plus
     * retentionPeriodDays. An error whose message mentions the bypass-governance header is not
     * retried; other errors send new requests up to attempt 3, four in all from the default 0, and
     * from then on are logged.
     */
    private def setRetentionPeriodOnObj(objectKey: String, retentionPeriodDays: Int, attempt: Int,
                                        workerNumber: Option[Int]): Future[PutObjectRetentionResponse] =

      val prefix = workerNumber match
        case Some(value) => s"Worker ${value}: "
        case None => ""

      val instant = Instant.now().plus(retentionPeriodDays, ChronoUnit.DAYS)
      val lockRetention = ObjectLockRetention.builder()
        .mode("GOVERNANCE")
        .retainUntilDate(instant)
        .build()

      val retentionRequest = PutObjectRetentionRequest.builder()
        .bucket(this.s3.bucket).key(objectKey)
        .retention(lockRetention)
        .build()

      this.s3.client.putObjectRetention(retentionRequest)
        .whenComplete((res, err) => {
          if err != null && !err.getMessage.contains("Object lock header X-Amz-Bypass-Governance-Retention must be TRUE") then
            if attempt >= 3 then
              logger.info("{}Cannot set retention period on page {} after {} retries. Error: {}", prefix, objectKey, attempt, err.toString)
              Future.failed(err)
            else
              setRetentionPeriodOnObj(objectKey, retentionPeriodDays, attempt + 1, workerNumber)
          else
            Future.successful[Unit](())
        }).asScala

    /**
     * Deletes local bodies that the bucket now holds. For each id in toDel that no reader has in
     * use, a HEAD of the body key is compared with the local size; only an equal size deletes the
     * local file, and every successful HEAD then removes the id from toDel through
     * LocalBodyChecked. A failed HEAD leaves the id in toDel for the next check.
     */
    private def checkForDeletion(): Unit =
      this.toDel.foreach { p =>
        if !this.inUse(p) then
          val req = HeadObjectRequest.builder().bucket(this.s3.bucket)
            .key(this.s3.pageBodyKey(p)).build()
          this.s3.client.headObject(req).onComplete:
            case Success(x) =>
              if Files.exists(conf.pageBodyPath(p)) &&
                x.contentLength() == Files.size(conf.pageBodyPath(p))
              then
                Files.delete(conf.pageBodyPath(p))
              // Sent to self, so toDel, which is being iterated here, changes only inside the
              // actor.
              self ! LocalBodyChecked(p)
            case Failure(e: CompletionException) if e.getCause.isInstanceOf[NoSuchKeyException] =>
              logger.warn("Unexpected error during check of page p:{} body before local file deletion. Error {}", p, e.getMessage)
            case Failure(e: NoSuchKeyException) =>
              logger.warn("Unexpected error during check of page p:{} body before local file deletion. Error {}", p, e.getMessage)
            case Failure(e) =>
              logger.warn("Unexpected error during check of page p:{} body existence. Error {}", p, e.getMessage)
      }

    /**
     * Deletes one trash object; on success TrashDirTracker drops by the size from the trash
     * listing. A CompletionException with Access Denied thrown while sending counts as done and
     * leaves the object for a later purge; any other thrown error fails the job.
     */
    private def purgePageFromTrash(name: String, size: Long, promise: Promise[Boolean]): Unit =
      try
        val reqBuilder = DeleteObjectRequest.builder().bucket(this.s3.bucket).key(name)
        val req = reqBuilder.build()
        val f = this.s3.client.deleteObject(req)
        f.onComplete {
          case Success(_) =>
            TrashDirTracker.minus(size)
            promise.success(true)
          case Failure(err) =>
            logger.error("Failed to delete page from trash {}. Error: {}", name, err.getMessage)
            promise.failure(err)
        }
      catch
        case ex: CompletionException if ex.getMessage.contains("Access Denied") =>
          logger.warn("Page p:{} purge not permitted due to retention settings. Please try again later...", name)
          promise.success(true)
        case ex : Throwable =>
          logger.warn("Unexpected error during page p:{} purge. Error {}", name, ex.getMessage)
          promise.failure(ex)

    /**
     * Fills the content meta of a page with the amount and optional hash read from the first 24
     * bytes of the remote content: a 2-byte magic checked by checkPageContentMagic, a 2-byte
     * amount and a 20-byte hash. Without content meta nothing is read. Any failure in the read or
     * the parsing is logged and returns the meta unchanged.
     */
    def getContent(pageId: Int, pageMetaInfo: PageMetaInfoV1): Future[(Int, PageMetaInfoV1)] =
      if (pageMetaInfo.pgcMeta ne null) then
        val req = GetObjectRequest.builder
          .bucket(this.s3.bucket)
          .key(this.s3.pageContentKey(pageId))
          .range("bytes=0-23")
          .build
        // The range covers bytes 0 through 23 inclusive, and toBytes collects that body in memory.
        this.s3.client.getObject(req, AsyncResponseTransformer.toBytes[GetObjectResponse]).asScala
          .map { res =>
            val buffer = BBuffer(res.asByteArray)

            // check MAGIC
            checkPageContentMagic(pageId, buffer.getShort())

            val amount = buffer.getShort()

            // Hash
            val passHash =
              // A content shorter than 24 bytes, e.g. 10 bytes leaving 6 after the two shorts,
              // yields no hash.
              if buffer.remaining < 20 then
                None
              else
                Hash.optional(buffer.get(20))

            val contentMeta = PageContentMeta(
              pageId,
              passHash,
              Some(amount),
              pageMetaInfo.pgcMeta.size,
              pageMetaInfo.pgcMeta.lastModified.truncatedTo(ChronoUnit.SECONDS)
            )

            pageId -> pageMetaInfo.copy(pgcMeta = contentMeta)
          }(using Execs.syncEc)
          .recover { case e: Throwable =>
            logger.error(s"Unexpected error during page p:$pageId content loading. Error:", e)
            pageId -> pageMetaInfo
          }(using Execs.syncEc)
      else
        Future.successful(pageId -> pageMetaInfo)

    /**
     * Copies the current version of a page to trash without removing it. On any error from the
     * page HEAD, an existing local file is uploaded to trash instead, otherwise the request fails.
     * A trash key that already exists answers success with no copy. After a copy TrashDirTracker
     * grows by the remote size and the request succeeds without waiting for the retention update.
     */
    private def copyPageToTrash(id: Int, suffix: String, when: Long, m: CopyPageToTrash): Unit =
      val key =
        if suffix == "pg" then
          this.s3.pageBodyKey(id)
        else
          this.s3.pageContentKey(id)
      val trashKey = this.s3.pageTrashKey(id, suffix, when)
      var size = 0L
      try {
        val headObject = HeadObjectRequest.builder
          .bucket(this.s3.bucket)
          .key(key).build

        this.s3.client.headObject(headObject).whenComplete((headResponse, err) => {
          if err != null then
            // Built from the message fields, which equal id and suffix here.
            val origin = conf.pageDir.resolve(s"${m.id}.${m.suffix}")
            if (Files.exists(origin))
              copyLocalPageToTrash(m.id, m.suffix, m.when, m, origin)
            else
              logger.error("Failed to get page p:{}.{} file header for copying to trash. Error: {}. Cause: {}", id, suffix, err.getMessage, err.getCause.toString)
              m.failure(err)
          else
            val trashHeadObject = HeadObjectRequest.builder
              .bucket(this.s3.bucket)
              .key(trashKey).build
            this.s3.client.headObject(trashHeadObject).whenComplete((trashHeadResponse, err1) => {
              if err1 != null then
                // Only an absent trash object leads to the copy; any other trash HEAD error fails
                // the request.
                if err1.getCause.isInstanceOf[NoSuchKeyException] then
                  size = headResponse.contentLength()
                  val req = CopyObjectRequest.builder()
                    .sourceBucket(this.s3.bucket)
                    .sourceKey(key)
                    .destinationBucket(this.s3.bucket)
                    .destinationKey(trashKey)
                    .build()
                  this.s3.client.copyObject(req).whenComplete((res, err2) => {
                    if err2 != null then
                      logger.error("Failed to copy page p:{}.{} to trash.  Error: {}. Cause: {}", id, suffix, err2.getMessage, err2.getCause.toString)
                      m.failure(err2)
                    else
                      common.TrashDirTracker.plus(size)
                      setRetentionPeriod(trashKey).onComplete {
                        case Success(res) =>
                          if (this.s3.opts.retentionPeriod.isDefined)
                            logger.debug("Page p:{}.{}.{} retention period updated", id, suffix, when)
                        case Failure(err) =>
                          logger.error("Unexpected error during page p:{}.{}.{} retention period update. Error: {}", id, suffix, when, err.getMessage)
                      }(using Execs.syncEc)
                      m.success(())
                  })
                else
                  logger.error("Failed to get page p:{}.{}.{} file header in trash. Error: {}. Cause: {}", id, suffix, when, err1.getMessage, err1.getCause.toString)
                  m.failure(err1)
              else
                logger.info("Page p:{}.{}.{} already exists in trash", id, suffix, when)
                m.success(())
            })
        })
      } catch
        case ex: Throwable =>
          logger.error("Unexpected error during page p:{}.{} copying to trash. Error: {}. Cause: {}", id, suffix,  ex.toString, ex.getCause)
          m.failure(ex)

    /**
     * Deletes the bucket object of a page with no trash copy and replies with its size; an object
     * already gone answers 0.
     */
    private def deletePageWithoutMovingToTrash(id: Int, suffix: String, m: Message[Long]): Unit =
      val key =
        if suffix == "pg" then
          this.s3.pageBodyKey(id)
        else
          this.s3.pageContentKey(id)

      var encodedUrl = ""
      try
        encodedUrl = URLEncoder.encode(s"${this.s3.bucket}/$key", StandardCharsets.UTF_8.toString)
      catch
        case e: UnsupportedEncodingException =>
          logger.error(s"URL could not be encoded: ${e.getMessage}")

      try {
        val headObject = HeadObjectRequest.builder
          .bucket(this.s3.bucket)
          .key(key).build

        this.s3.client.headObject(headObject).whenComplete((headResponse, err) => {
          if (err != null) {
            if (err.getCause.isInstanceOf[NoSuchKeyException]) then
              logger.error("Page p:{}.{} seems is already deleted. Error: {}. Cause: {}", id, suffix, err.getMessage, err.getCause.toString)
              m.success(0L)
            else
              logger.error("Failed to get page p:{}.{} file header. Error: {}. Cause: {}", id, suffix, err.getMessage, err.getCause.toString)
              m.failure(err)
          } else {
            val size = headResponse.contentLength()
            // Starts the delete at attempt 1 with no recovery, so the reply carries the size from
            // this HEAD.
            deleteOriginalPageAfterCopyingToTrash(key, id, None, suffix, size, m.p, isRecover = false, null, 1)
          }
        })
      } catch
        case e: CompletionException if e.getCause.isInstanceOf[NoSuchKeyException] =>
          logger.warn("Page p:{}.{} seams already deleted", id, suffix)
        case e: Throwable =>
          logger.error("Unexpected error during page p:{}.{} deleting. Error: {}", id, suffix, e.toString)
          m.failure(e)

    /**
     * Copies a page's current object to a trash key stamped with when, marked as corrupted when
     * asked, then deletes the original. A trash object that already exists with content is not
     * copied again. When the bucket lacks the page, an existing local file is moved instead, and
     * with neither the page counts as already deleted: 0, or the recovery goes on. With isRecover,
     * trash HEAD and copy errors are only logged, and the final step calls recoverPage instead of
     * replying.
     */
    private def moveToTrash(id: Int, suffix: String, when: Long, m: MovePageToTrashOrRecover, isRecover: Boolean = false, recoveryMessage: RecoverPageFromTrash = null, isCorrupted: Boolean): Unit =
      var encodedUrl: String = null
      val key =
        if suffix == "pg" then
          s3.pageBodyKey(id)
        else
          s3.pageContentKey(id)

      // The same id, suffix, when and corrupted flag address the same trash object, which is what
      // the already-in-trash check relies on.
      val trashKey = this.s3.pageTrashKey(id, suffix, when, isCorrupted)
      var isAlreadyInTrash = false
      var size = 0L
      val origin = conf.pageDir.resolve(s"${m.id}.${m.suffix}")

      def versioningBasedDelete(): Unit =
        deleteOriginalPageAfterCopyingToTrash(key, id, None, suffix, size, m.p, isRecover, recoveryMessage, 1)

      try {
        val trashHeadObject = HeadObjectRequest.builder
          .bucket(this.s3.bucket)
          .key(trashKey).build

        this.s3.client.headObject(trashHeadObject).whenComplete((trashHeadResponse, err) => {
          // Set only outside recovery, where a failed trash HEAD has already failed the request;
          // it keeps the original's HEAD from running.
          var trashHeadFailed = false
          if (err != null) {
            if err.getCause.isInstanceOf[NoSuchKeyException] then
              isAlreadyInTrash = false
            else
              logger.error("Failed to get page p:{}.{}.{} file header in trash. Error: {}. Cause: {}", id, suffix, when, err.getMessage, err.getCause.toString)
              if !isRecover then
                m.failure(err)
                trashHeadFailed = true
          } else {
            // A zero-length trash object does not count as present, so the copy overwrites it.
            if trashHeadResponse.contentLength() > 0 then
              isAlreadyInTrash = true
            logger.info("Page p:{}.{}.{} copied to trash", id, suffix, when)
          }

          try
            encodedUrl = URLEncoder.encode(s"${this.s3.bucket}/$key", StandardCharsets.UTF_8.toString)
          catch
            case e: UnsupportedEncodingException =>
              logger.error(s"URL could not be encoded: ${e.getMessage}")

          try
            val headObject = HeadObjectRequest.builder
              .bucket(this.s3.bucket)
              .key(key).build

            if !trashHeadFailed then this.s3.client.headObject(headObject).whenComplete((headResponse, err) => {
              if (err != null) {
                if err.getCause.isInstanceOf[NoSuchKeyException] then
                  if Files.exists(origin) then
                    logger.info("Page p:{}.{} is missing in remote store, but exists locally. Moving local file to trash...", id, suffix)
                    // The local file is moved with the message's own arguments, including
                    // isRecover and the corrupted flag.
                    moveLocalPageToTrash(m.id, m.suffix, m.when, m, origin, isRecover, recoveryMessage, m.isCorrupted)
                  else
                    logger.warn("Page p:{}.{} seems is already deleted!", id, suffix)
                    if !isRecover then
                      m.success(0L)
                    else
                      recoverPage(recoveryMessage)
                else
                  logger.error("Failed to get page p:{}.{}  file header. Error: {}. Cause: {}", id, suffix, err.getMessage, err.getCause.toString)
                  m.failure(err)
              } else {
                // The size from this HEAD is the one passed to the delete, which subtracts it from
                // PagesDirTracker.
                size = headResponse.contentLength()
                if (isAlreadyInTrash) {
                  versioningBasedDelete()
                } else {
                  val req = CopyObjectRequest.builder()
                    .sourceBucket(this.s3.bucket)
                    .sourceKey(key)
                    .destinationBucket(this.s3.bucket)
                    .destinationKey(trashKey)
                    .build()
                  this.s3.client.copyObject(req).whenComplete((res, err) => {
                    if err != null then
                      logger.error("Failed to copy page p:{}.{} to trash during move operation. Error: {}. Cause: {}", id, suffix, err.getMessage, err.getCause.toString)
                      if !isRecover then
                        m.failure(err)
                    else
                      common.TrashDirTracker.plus(size)
                      setRetentionPeriod(trashKey).onComplete {
                        case Success(res) =>
                          if (this.s3.opts.retentionPeriod.isDefined)
                            logger.debug("Page p:{}.{}.{} retention period updated", id, suffix, when)
                          // The original is deleted after the retention attempt whatever its
                          // result.
                          versioningBasedDelete()
                        case Failure(err) =>
                          logger.error("Unexpected error during page p:{}.{}.{} retention period update. Error: {}", id, suffix, when, err.getMessage)
                          versioningBasedDelete()
                      }(using Execs.syncEc)
                  })
                }
              }
            })
          catch
            case e: CompletionException if e.getCause.isInstanceOf[NoSuchKeyException] =>
              logger.warn("Page p:{}.{} seams already deleted", id, suffix)
            case e: Throwable =>
              logger.error("Unexpected error during page p:{}.{} deleting. Error: {}", id, suffix, e.toString)
              if !isRecover then
                m.failure(e)
        })
      } catch
        case e: CompletionException if e.getCause.isInstanceOf[NoSuchKeyException] =>
          ()
        case e: Throwable =>
          logger.error("Unexpected error during page p:{}.{}. deleting. Error: {}. Cause {}", id, suffix, e.toString, e.getCause)
          if !isRecover then
            m.failure(e)

    /**
     * Deletes a page object, trying up to four times from attempt 1 and failing the promise after
     * the fourth error. On success PagesDirTracker drops by the remote size, a local file of the
     * same name is deleted and its own size subtracted too, and the reply is the remote size, or
     * recoverPage runs instead when recovering.
     */
    private def deleteOriginalPageAfterCopyingToTrash(name: String, id: Int, version: Option[String], suffix: String, size: Long, promise: Promise[Long], isRecover: Boolean, recoveryMessage: RecoverPageFromTrash, attempt: Int): Unit =
      val origin = conf.pageDir.resolve(s"$id.$suffix")
      val req = DeleteObjectRequest.builder().bucket(this.s3.bucket).key(name)
      this.s3.client.deleteObject(req.build()).whenComplete((res, err) =>
        if (err != null) {
          if attempt > 3 then
            logger.error("Failed to delete page p:{}.{}. Error: {}. Cause: {}", id, suffix, err.getMessage, err.getCause.toString)
            promise.failure(err)
          else
            deleteOriginalPageAfterCopyingToTrash(name, id, version, suffix, size, promise, isRecover, recoveryMessage, attempt + 1)
        } else {
          if attempt == 1 then
            logger.debug("Page p:{}.{} deleted from /pages folder", id, suffix)
          else
            logger.debug("Page p:{}.{} deleted from /pages folder after {} attempts", id, suffix, attempt)

          common.PagesDirTracker.minus(size)
          if Files.exists(origin) then
            val size = Files.size(origin)
            common.PagesDirTracker.minus(size)
            Files.delete(origin)

          if !isRecover then
            promise.success(size)
          else
            recoverPage(recoveryMessage)
        }
      )

    /**
     * Uploads a local page file as the trash object when no trash object of that key exists yet;
     * an existing one answers success without upload. The local file stays in place.
     */
    private def copyLocalPageToTrash(id: Int, suffix: String, when: Long, m: CopyPageToTrash, origin: Path): Unit =
      try {
        val trashKey = this.s3.pageTrashKey(id, suffix, when)

        val size = Files.size(origin)
        try {
          val trashHeadObject = HeadObjectRequest.builder
            .bucket(this.s3.bucket)
            .key(trashKey).build

          this.s3.client.headObject(trashHeadObject).whenComplete((trashHeadResponse, err) => {
            if err != null then
              if (err.getCause.isInstanceOf[NoSuchKeyException]) {
                val bodyReq = PutObjectRequest.builder()
                  .bucket(this.s3.bucket)
                  .key(trashKey)
                  .build()

                val body = AsyncRequestBody.fromFile(origin)

                this.s3.client.putObject(bodyReq, body).whenComplete((res, err1) => {
                  if (err1 != null) {
                    logger.error("Unexpected error during page p:{}.{} copying to trash. Error: {}", id, suffix, err1.toString)
                    m.failure(err1)
                  } else {
                    common.TrashDirTracker.plus(size)
                    m.success(())
                  }
                })
              } else
                logger.error("Failed to get page p:{}.{}.{} file header in trash. Error: {}. Cause: {}", id, suffix, when, err.getMessage, err.getCause.toString)
                m.failure(err)
            else
              logger.info("Page p:{}.{}.{} already exists in trash", id, suffix, when)
              m.success(())
          })
        } catch
          case ex: Throwable =>
            logger.error("Unexpected error during page p:{}.{} copying to trash. Error: {}. Cause: {}", id, suffix, ex.toString, ex.getCause)
            m.failure(ex)
      }

    /**
     * Deletes only the local file; a file still present afterwards answers 0 and leaves
     * PagesDirTracker unchanged, otherwise its size is subtracted and returned.
     */
    private def deleteLocalPageWithoutMovingToTrash(id: Int, suffix: String, origin: Path, m: Message[Long]): Unit =
      val size = Files.size(origin)
      try {
        Files.delete(origin)
        if (Files.exists(origin)) {
          logger.warn("Page p:{} is still exist in /pages after deletion try", id)
          m.success(0L)
        } else {
          logger.debug("Page p:{}.{} was successfully deleted without moving to trash", id, suffix)
          common.PagesDirTracker.minus(size)
          m.success(size)
        }
      } catch {
        case e: Throwable =>
          logger.error("Unexpected error during page p:{}.{} deleting. Error: {}. Cause: {}", id, suffix, e.toString, e.getCause)
          m.failure(e)
      }



    /**
     * Moves a local page file into the bucket trash: an absent trash key gets the file uploaded
     * and then deleted, while an existing trash key skips the upload and only deletes the file. A
     * file surviving the delete after an upload answers 0; otherwise the size is subtracted from
     * PagesDirTracker and returned, or recoverPage runs when recovering.
     */
    private def moveLocalPageToTrash(id: Int, suffix: String, when: Long, m: MovePageToTrashOrRecover,
                                     origin: Path, isRecover: Boolean, recoveryMessage: RecoverPageFromTrash, isCorrupted: Boolean): Unit = {
      val trashKey = s3.pageTrashKey(id, suffix, when, isCorrupted)
      val size = Files.size(origin)
      try { // check if such object is already in trash
        val trashHeadObject = HeadObjectRequest.builder().bucket(s3.bucket).key(trashKey).build()
        s3.client.headObject(trashHeadObject)
          .whenComplete((x, err) => if (err != null) {
            if (err.getCause.isInstanceOf[software.amazon.awssdk.services.s3.model.NoSuchKeyException]) { // now copy to trash
              val bodyReq = PutObjectRequest.builder().bucket(s3.bucket).key(trashKey).build
              val body = AsyncRequestBody.fromFile(origin)
              s3.client.putObject(bodyReq, body)
                .whenComplete((x, err) => if (err != null) {
                  logger.error("Unexpected error during page p:{}.{} deleting. Error: {}", id, suffix, err.toString)
                  m.failure(err)
                } else {
                  TrashDirTracker.plus(size) // add to /pages-trash tracker
                  // delete origin
                  Files.delete(origin)
                  if (Files.exists(origin)) {
                    logger.warn("Page p:{} is still exist in /pages after deletion try", id)
                    m.success(0)
                  }
                  else {
                    logger.debug("Page p:{}.{}.{} was successfully moved to trash", id, suffix, when)
                    PagesDirTracker.minus(size) // subtract from /pages tracker
                    if (!isRecover) {
                      m.success(size)
                    }
                    else {
                      recoverPage(recoveryMessage)
                    }
                  }
                })
            } else {
              logger.error("Failed to get page p:{}.{}.{} file header in trash. Error: {}. Cause: {}", id, suffix, when, err.getMessage, err.getCause.toString)
              m.failure(err)
            }
          } else {
            // finalize moving process
            Files.delete(origin)
            PagesDirTracker.minus(size) // subtract from /pages tracker
            logger.debug("Page p:{}.{}.{} was successfully copied to trash", id, suffix, when)
            if (!isRecover) {
              m.success(size)
            }
            else {
              recoverPage(recoveryMessage)
            }
          })
      } catch {
        case e: Throwable =>
          logger.error("Unexpected error during page p:{}.{} deleting. Error: {}. Cause: {}", id, suffix, e.toString, e.getCause)
          m.failure(e)
      }
    }

    /**
     * Builds one page's meta in up to three steps: a HEAD of the content, a HEAD of the body, then
     * the content header read by getContent. A missing remote content leaves the content meta null
     * and the header read is then skipped; the local file only changes whether a warning is
     * logged. Other HEAD errors fail the request.
     */
    private def getPageMetaInfo(pageId: Int, m: Promise[PageMetaInfoVersion1.PageMetaInfoV1]): Unit = {
      // two requests needs to be done one for page body, second for page content
      val pgcRequest = HeadObjectRequest.builder()
        .bucket(s3.bucket)
        .key(s3.pageContentKey(pageId)).build()
      richerJavaCompletableFutureWrapper(s3.client.headObject(pgcRequest))
        .onComplete {
          case Success(pgc) =>
            val pageContentMeta = PageContentMeta(pageId, None, None, pgc.contentLength(), pgc.lastModified().truncatedTo(ChronoUnit.SECONDS))
            getPageBodyMeta(pageId, pageContentMeta, m)
          case Failure(e) =>
            if (e.getMessage.contains("NoSuchKeyException") && !Files.exists(conf.pageContentPath(pageId))) {
              logger.warn("Page p:{} content file not found. Error {}", pageId, e.toString)
              getPageBodyMeta(pageId, null, m)
            } else if (e.getMessage.contains("NoSuchKeyException") && Files.exists(conf.pageContentPath(pageId))) {
              getPageBodyMeta(pageId, null, m)
            }  else {
              logger.warn("Unexpected error during retrieving of page p:{} content meta information. Error {}", pageId, e.toString)
              m.failure(e)
            }
        }
    }

    /**
     * A missing body leaves the body meta null but still reads the content header when content
     * meta exists.
     */
    private def getPageBodyMeta(pageId: Int, pageContentMeta: PageContentMeta, m: Promise[PageMetaInfoVersion1.PageMetaInfoV1]): Unit = {
      val pgRequest = HeadObjectRequest.builder()
        .bucket(s3.bucket)
        .key(s3.pageBodyKey(pageId)).build()
      richerJavaCompletableFutureWrapper(s3.client.headObject(pgRequest)).onComplete {
        case Success(pg) =>
          val size = pg.contentLength()
          val pageMetaInfo = PageMetaInfoVersion1.PageMetaInfoV1(pageId, None, pageContentMeta, PageMetaInfoVersion1.PageBodyMeta(pageId, pg.contentLength(), pg.lastModified().truncatedTo(ChronoUnit.SECONDS)))
          if (pageContentMeta != null)
            getPageContentData(pageId, pageMetaInfo, m)
          else
            m.success(pageMetaInfo)
        case Failure(e) =>
          val pageMetaInfo = PageMetaInfoVersion1.PageMetaInfoV1(pageId, None, pageContentMeta, null)
          if (e.getMessage.contains("NoSuchKeyException") && !Files.exists(conf.pageBodyPath(pageId))) {
            logger.warn("Page p:{} body file not found. Error {}", pageId, e.toString)
            if (pageContentMeta != null)
              getPageContentData(pageId, pageMetaInfo, m)
            else
              m.success(pageMetaInfo)
          }
          else if (e.getMessage.contains("NoSuchKeyException") && Files.exists(conf.pageBodyPath(pageId))) {
            if (pageContentMeta != null)
              getPageContentData(pageId, pageMetaInfo, m)
            else
              m.success(pageMetaInfo)
          } else {
            logger.warn("Unexpected error during retrieving of page p:{} body meta information. Error {}", pageId, e.toString)
            m.failure(e)
          }
      }
    }

    /**
     * Replies with the meta that getContent returns.
     */
    private def getPageContentData(pageId: Int, pageMetaInfo: PageMetaInfoVersion1.PageMetaInfoV1, m: Promise[PageMetaInfoVersion1.PageMetaInfoV1]): Unit = {
      getContent(pageId, pageMetaInfo).onComplete{
        case Success((_, pgm)) =>
          m.success(pgm)
        case Failure(e) =>
          if (e.getMessage.contains("NoSuchKeyException") && !Files.exists(conf.pageContentPath(pageId))) {
            logger.warn("Page p:{} content file not found, however it was present on metadata retrieving. Error {}", pageId, e.toString)
          } else {
            logger.warn("Unexpected error during retrieving of page p:{} content meta information. Error {}", pageId, e.toString)
          }
          m.failure(e)
      }(Execs.syncEc)
    }

    private def recoverPage(m: RecoverPageFromTrash): Unit = {
      // this method used for both of types of migration so if m.isLocal is true, move page to LOCAL from trash
      // else to S3 /pages dir
      // get page from trash
      val pageInTrash = m.pageKeyWithTimeStamp
      var size: Long = 0
      // Local recovery moves the file named by the trash key in pageTrashDir to pageDir as
      // id.suffix, shifts its size from the trash tracker to the pages tracker and sends the
      // matching finished event, so the page enters the upload pairing again once both halves are
      // back.
      if (m.isLocal) {
        try {
          val pathToTmpFile = conf.pageTrashDir.resolve(m.pageKeyWithTimeStamp)
          val destinationPath = conf.pageDir.resolve(s"${m.id}.${m.suffix}")
          if (!Files.exists(pathToTmpFile)) {
            // A missing trash file fails the recovery through the catch below.
            throw fail(s"Page p:$pageInTrash for recovery not find!")
          }
          size = Files.size(pathToTmpFile)
          // add file to tracker
          PagesDirTracker.plus(size)
          TrashDirTracker.minus(size)
          Files.move(pathToTmpFile, destinationPath)
          m.suffix match {
            // A body recovery sends PageBodyFinished, any other suffix PageContentFinished.
            case "pg"  => self ! PageBodyFinished(m.id)
            case _ => self ! PageContentFinished(m.id)
          }
          m.success(size)
        } catch {
          case t: Throwable =>
            logger.error("Unexpected error during local page p:{} recovering. Error: {}", pageInTrash, t.toString)
            m.failure(t)
        }
      }
      else {
        // Remote recovery copies the trash object back to the page key and adds its size to
        // PagesDirTracker; the trash object stays and TrashDirTracker is unchanged.
        try {
          val headObject = HeadObjectRequest.builder().bucket(s3.bucket).key(s3.pageTrashPrefix + pageInTrash).build()
          s3.client.headObject(headObject)
            .whenComplete((x, err) => if (err != null) {
              if (err.getCause.isInstanceOf[software.amazon.awssdk.services.s3.model.NoSuchKeyException]) {
                logger.error("Page p:{} seems is already purged.  Error: {}. Cause: {}", pageInTrash, err.getMessage, err.getCause.toString)
                m.failure(err)
              } else {
                logger.error("Failed to get page p:{}  file header.  Error: {}. Cause: {}", pageInTrash, err.getMessage, err.getCause.toString)
                m.failure(err)
              }
            } else {
              size = x.contentLength()
              val destinationKey = m.suffix match {
                case "pg"  => s3.pageBodyKey(m.id)
                case _ => s3.pageContentKey(m.id)
              }
              val req = CopyObjectRequest.builder()
                .sourceBucket(s3.bucket)
                .sourceKey(s3.pageTrashPrefix + pageInTrash)
                .destinationBucket(s3.bucket)
                .destinationKey(destinationKey).build()
              s3.client.copyObject(req)
                .whenComplete((x, err) => if (err != null) {
                  logger.error("Failed to copy page p:{} to /pages dir.  Error: {}. Cause: {}", pageInTrash, err.getMessage, err.getCause.toString)
                  m.failure(err)
                } else {
                  PagesDirTracker.plus(size)
                  m.success(size)
                }) // confirm that Page P was successfully moved
            }
          )
        } catch {
          case e: CompletionException if e.getCause.isInstanceOf[software.amazon.awssdk.services.s3.model.NoSuchKeyException] =>
            logger.warn("Page p:{} seams already purged", pageInTrash)
          case t: Throwable =>
            logger.error("Unexpected error during page p:{} recovering. Error: {}", pageInTrash, t.toString)
        }
      }
    }

    /**
     * Lists the whole bucket trash, queues a PurgePage for each object last modified before
     * timestamp that may go, and replies with the queued size and the count and size of the kept
     * ones. Objects whose key contains corrupted or whose id cannot be parsed are always queued
     * once old enough. The workers are woken after the loop.
     */
    private def purgePagesTrash(timestamp: Instant, pageTrack: PageTrack, pageFilesTracker: PageFilesTracker, pageCorruptionsStore: PageCorruptionsStore, objectCorruptionsStore: ObjectCorruptionsStore, force: Boolean, m: PurgePageTrash): Unit = {
      try {
        var size: Long = 0
        var sizeOfNonPurged: Long = 0
        var countOfNonPurgedFiles = 0
        val request = ListObjectsV2Request.builder.bucket(s3.bucket).prefix(s3.pageTrashPrefix).build
        logger.info("Start ListObjectsV2Request for {}", s3.pageTrashPrefix)
        val response = s3.client.listObjectsV2Paginator(request)
        val listBuffer = new ListBuffer[software.amazon.awssdk.services.s3.model.S3Object]()
        val cons: Consumer[software.amazon.awssdk.services.s3.model.ListObjectsV2Response] = (x: software.amazon.awssdk.services.s3.model.ListObjectsV2Response) => x.contents().forEach((pageFile: software.amazon.awssdk.services.s3.model.S3Object) => listBuffer += pageFile)
        val future = response.subscribe(cons)

        def isAllowedToPurge(pageId: Int, pageFilesTracker: PageFilesTracker, pageTrack: PageTrack, pageCorruptionsStore: PageCorruptionsStore, objectCorruptionsStore: ObjectCorruptionsStore, force: Boolean): Boolean = {
          // A page may go when GC neither deleted nor updated it, no corruption store lists it,
          // and either its tracker meta is gone or it was fully checked after the last change of
          // both halves; force drops every condition except corruption.
          val meta = pageFilesTracker.getPageMeta(pageId)
          val isPageWasCheckedBefore = meta != null && meta.pgcMeta != null && meta.pgcMeta.chunks.isDefined && meta.wasAlreadyCheckedBefore
          // if page was deleted from tracker during gc it means that page was deleted by EVS
          val isPageDeleted = meta == null
          // if page was deleted on GC
          val isPageDeletedOnGC = pageTrack.isDeleted(pageId)
          // if page was updated on GC
          val isPageUpdatedOnGc = pageTrack.isUpdated(pageId)
          // if page is corrupted or better to check
          val isCorrupted = pageCorruptionsStore.corruptedOrBetterToCheckContains(pageId) || objectCorruptionsStore.isPageCorruptedInObjStore(pageId)
          // The lazy values below read meta only after isPageWasCheckedBefore, evaluated first,
          // has proved it non-null.
          val skipPurge = isPageDeletedOnGC || isPageUpdatedOnGc || isCorrupted
          // true if the last full check happened after the last pgc modification
          lazy val isPgcUnchangedSinceLastCheck = meta.pgcMeta.lastModified != null && meta.lastFullCheck.exists(x => x.isAfter(meta.pgcMeta.lastModified))
          // true if the last full check happened after the last pg modification
          lazy val isPgUnchangedSinceLastCheck: Boolean = meta.pgMeta != null && meta.pgMeta.lastModified != null && meta.lastFullCheck.exists(x => x.isAfter(meta.pgMeta.lastModified))
          // a page is allowed to be purged if it was not deleted either on GC or during full check and it was checked before and was not changed after the last full check or it was deleted by EVS
          val regularCheck: Boolean = !skipPurge && ((isPageWasCheckedBefore && isPgcUnchangedSinceLastCheck && isPgUnchangedSinceLastCheck) || isPageDeleted)
          // if purge forced
          // if the page is corrupted the page trash will not be purged
          if (force) {
            !(isCorrupted)
          } else regularCheck
        }

        future.whenComplete((_, err) => {
          if (err != null) {
            logger.error("Failed to get list of pages from trash. Error: {}", err.getMessage)
            m.failure(err)
          } else {
            val list = listBuffer.toList
            logger.debug("Pages in trash: {}", list.size)
            list.foreach(page => {
              // Every trash object is offered to TrashDirTracker, old or not, with the
              // addOnlyForNewSize flag set.
              TrashDirTracker.plus(page.size(), addOnlyForNewSize = true)
              if (page.lastModified().isBefore(timestamp)) { // allowed to deletion
                val pageName = page.key().stripPrefix(s3.pageTrashPrefix)
                try {
                  // E.g. an old key for page 5 whose page was updated on GC is counted as kept,
                  // unless the key contains corrupted.
                  if (!isAllowedToPurge(pageName.takeWhile(_ != '.').toInt, pageFilesTracker, pageTrack, pageCorruptionsStore, objectCorruptionsStore, force) && !pageName.contains("corrupted")) { // page manager or EVS is using this page
                    countOfNonPurgedFiles += 1
                    sizeOfNonPurged += page.size()
                  } else { // not used
                    self ! EnqueueWork(PurgePage(page.key(), page.size()))
                    size += page.size()
                  }
                } catch {
                  case _: NumberFormatException =>
                    logger.error("Can not parse page id for file {} in /pages-trash dir", pageName)
                    self ! EnqueueWork(PurgePage(page.key(), page.size()))
                    size += page.size()
                }
              }
            })
            // The reply is sent right after queueing, without waiting for the deletes to run.
            m.success(size, countOfNonPurgedFiles, sizeOfNonPurged)
            workers.foreach(_ ! WorkAvailable)
          }
        })
      } catch {
        case t: Throwable =>
          logger.error("Unexpected error on purge trash. Error: {} ", t.getMessage)
          m.failure(t)
      }
    }

    /**
     * Uploads, downloads, retention touches, trash purges and version cleaner starts, handed to
     * the workers through GimmeWork.
     */
    val pendingWork: mutable.Queue[WorkType] = mutable.Queue.empty[WorkType]
    /**
     * Registered workers; WorkAvailable goes to each of them, and a terminated one is removed.
     */
    val workers: mutable.Set[ActorRef] = mutable.Set.empty[ActorRef]
    /**
     * Ids queued for or in upload; finished events for them are dropped and their local files are
     * left alone by the synchronization.
     */
    val uploads: mutable.Set[Int] = SetMut.empty[Int]
    /**
     * Ids with a local body reader; their local bodies are not deleted and not uploaded. Also read
     * by the workers' doWork, hence a concurrent set.
     */
    val inUse: mutable.Set[Int] = java.util.concurrent.ConcurrentHashMap.newKeySet[Int]().asScala
    /**
     * Ids whose body was uploaded and whose local body may be deleted once the bucket copy has the
     * same size; checkForDeletion reads it and LocalBodyChecked removes ids.
     */
    val toDel: mutable.Set[Int] = SetMut.empty[Int]
    /**
     * Ids for which only one of content or body has reported finished.
     */
    val notReadyPages: mutable.Set[Int] = SetMut.empty[Int]
    /**
     * Local pages the startup synchronization found missing in the store.
     */
    val pagesToUpload: mutable.Set[Int] = SetMut.empty[Int]
    /**
     * Ids whose upload failed on the third attempt; the hourly FailedFilesReUpload queues them
     * again.
     */
    val failedPages: mutable.Set[Int] = SetMut.empty[Int]
    /**
     * Progress numerator against pagesToUpload: successful uploads of those ids plus health-check
     * skips.
     */
    var synchronizedPagesCount: Int = 0
    /**
     * Largest pendingWork size seen by GimmeWork; it is not reset.
     */
    var maxQueue: Int = 0
    /**
     * Atomic because the listing consumer and the download callbacks change them off the actor
     * thread.
     */
    private val pagesToDownload = new AtomicInteger(0)
    private val downloadedPages = new AtomicInteger(0)
    /**
     * Null until StartUploading supplies a test; doWork skips the health check while it is null.
     */
    var localPageCheck: PagePostModificationTest = _

    // internal messages of the S3 pages
    case class BodyUploadSucceeded(pageId: Int)

    /**
     * Carries the attempt that failed; the handler queues attempt + 1 or gives up at 3.
     */
    case class BodyUploadFailed(pageId: Int, attempt: Int)

    /**
     * Same rule as BodyUploadFailed, for a failed content put.
     */
    case class ContentUploadFailed(pageId: Int, attempt: Int)

    /**
     * Lets SDK callbacks and workers add to pendingWork through the actor instead of touching the
     * queue from their own threads.
     */
    case class EnqueueWork(work: WorkType)

    case class UploadCheckSkipped(pageId: Int)

    /**
     * Sent for each id found only locally after a synchronization.
     */
    case class QueueMissingPage(pageId: Int)

    /**
     * Ends the deletion check of one id.
     */
    case class LocalBodyChecked(pageId: Int)
  }


  /**
   * Pulls jobs from the Master one at a time. A WorkAvailable while idle and not already asking
   * sends GimmeWork, delayed by delayInMs when that is not 0; a Work runs through doWork, and its
   * completion, success or failure, brings ClearCurrentWork, which asks for the next job at once.
   * NoWorkAvailable leaves it idle until the next WorkAvailable.
   */
  class Worker(number: Int, val master: ActorRef, delayInMs: Int, masterName: String, doWork: (Work, Int) => Future[Boolean]) extends MasterActor {

    /**
     * Runs the onComplete callbacks of the job futures.
     */
    implicit private val ec: ExecutionContext = context.dispatcher

    private var currentWork: Option[Work] = None
    /**
     * True while a GimmeWork is outstanding, so repeated WorkAvailable broadcasts do not stack up
     * requests.
     */
    private var askForNewWork = false

    override def preStart(): Unit = {
      // Registration lets the Master watch this worker and include it in WorkAvailable broadcasts.
      master ! RegisterWorker(self)
      log.debug(s"Worker $number of $masterName is online")
    }

    def receive = {
      case WorkAvailable =>
        if (currentWork.isEmpty && !askForNewWork) {
          askForNewWork = true
          if (delayInMs == 0) {
            master ! GimmeWork(number)
          } else {
            context.system.scheduler.scheduleOnce(delayInMs.milliseconds, master, GimmeWork(number))
          }
        }
      case work: Work =>
        currentWork = Some(work)
        askForNewWork = false
        // The completion comes back as a message, so currentWork is changed only inside the actor.
        doWork(work, number).onComplete(_ => self ! ClearCurrentWork)
      case NoWorkAvailable =>
        askForNewWork = false
      case ClearCurrentWork =>
        currentWork = None
        // Set before asking, so a WorkAvailable arriving meanwhile does not send a second
        // GimmeWork.
        askForNewWork = true
        if (delayInMs == 0) {
          master ! GimmeWork(number)
        } else {
          context.system.scheduler.scheduleOnce(delayInMs.milliseconds, master, GimmeWork(number))
        }
    }
  }
}
