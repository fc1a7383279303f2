package de.dorrora.si3.connector.s3.page

import de.dorrora.si3.common.Execs.syncEc
import de.dorrora.si3.common.{ PagesDirTracker, TrashDirTracker, richerThrowableWrapper }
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

object S3Pages {

  class Master extends MasterActor with Timers {

    import s3.{ bucket, client, pageBodyKey, pageContentKey, pageTrashKey, transferManager }

    override def postStop(): Unit = {
      log.debug("S3 pages stopped")
    }

    /**
     * Completes the promise with true when an upload attempt failed but can still be retried, and
     * fails it only once the attempt number reaches 3. The retry itself is signalled to self
     * through BodyUploadFailed.
     */
    def uploadPageBodyFile(id: Int, number: Int, promise: Promise[Boolean], attempt: Int): Unit = {

      val key = pageBodyKey(id)

      // Uploads the local body file and then sets the retention period of the uploaded object
      def uploadPageBody(pageId: Int): Unit = {
        val bodyReq = PutObjectRequest.builder().bucket(bucket).key(key).build()

        val body = AsyncRequestBody.fromFile(conf.pageBodyPath(pageId))

        logger.info("Page p:{} body uploading started....", pageId)

        client.putObject(bodyReq, body).onComplete {
          case Success(_) =>
            logger.info("Worker {}: Page p:{} is successfully uploaded", number, pageId)
            setRetentionPeriod(key, workerNumber = number).onComplete {
              case Success(_) =>
                if (s3.opts.retentionPeriod.isDefined) {
                  logger.debug("Page p:{}.pg retention period updated", pageId)
                }
                self ! BodyUploadSucceeded(pageId)
                promise.success(true)
              case Failure(err) =>
                logger.error("Worker {}: Unexpected error during page p:{}.pg  retention period update. Error: {}", number, pageId, err.getMessage)
                // A failed retention update still counts as a successful upload, because the
                // object is already stored.
                self ! BodyUploadSucceeded(pageId)
                promise.success(true)
            }
          case Failure(err) =>
            logger.error("Worker {}: Unexpected error during page p:{}  body uploading. On {} attempt still got error: {}", number, pageId, attempt, err.getMessage)
            self ! BodyUploadFailed(pageId, attempt)
            // Attempts 1 and 2 resolve the promise successfully so the worker moves on. From
            // attempt 3 on, the upload error is propagated.
            if (attempt < 3) promise.success(true)
            else {
              logger.error("Worker {}: Unexpected error during page p:{} body file upload. After {} retry attempts still got error: {}", number, pageId, attempt, err.getMessage)
              promise.failure(err)
            }
        }
      }

      if (Files.exists(conf.pageBodyPath(id))) {

        try {
          val headObject = HeadObjectRequest.builder.bucket(bucket).key(key).build()

          client.headObject(headObject).whenComplete((headResponse: HeadObjectResponse, err: Throwable) => {
            if (err != null) {
              // NoSuchKeyException may arrive either as the cause of the completion error or only
              // in its message text. Either means the remote body is absent, so the upload goes
              // straight ahead without a trash copy.
              if (err.getCause.isInstanceOf[NoSuchKeyException]
                ||
                err.getMessage.contains("NoSuchKeyException")) {
                uploadPageBody(id)
              }
            } else {
              val remotePageSize = headResponse.contentLength()

              // Equal byte length counts as "same version". Contents are not compared, so a
              // changed body of identical size is not re-uploaded.
              if (remotePageSize == Files.size(conf.pageBodyPath(id))) {
                logger.info("Worker {}: local and remote page p:{}.pg files are similar, no need to re-upload!", number, id)

                self ! BodyUploadSucceeded(id)
                promise.success(true)
              } else {

                val now = System.currentTimeMillis()

                logger.info("Worker {}: trying to upload new page version for page p:{}.pg. Current version will be moved to trash!", number, id)

                // The trash key carries the current millis, so repeated replacements of the same
                // page produce distinct trash entries instead of overwriting one another.
                val trashKey = pageTrashKey(id, "pg", now)

                val req = CopyObjectRequest.builder().sourceBucket(bucket)
                  .sourceKey(key)
                  .destinationBucket(bucket)
                  .destinationKey(trashKey).build()

                // The current remote version is copied to trash before the new body overwrites it.
                // If the copy fails, no upload happens and the promise fails, so the remote
                // version is kept.
                client.copyObject(req).whenComplete((_: CopyObjectResponse, err: Throwable) => {
                  if (err != null) {
                    logger.error("Failed to copy page p:{}.pg to trash. Error: {}. Cause: {}", id, err.getMessage, err.getCause.toString)
                    promise.failure(err)
                  } else {

                    // Trash grows by the size of the remote version just copied, not by the local
                    // file size.
                    TrashDirTracker.plus(headResponse.contentLength())

                    setRetentionPeriod(trashKey).onComplete {
                      case Success(_) =>
                        if (s3.opts.retentionPeriod.isDefined) {
                          logger.debug("Page p:{}.pg.{} retention period updated", id, now)
                        }

                        // The upload proceeds whether or not the trash copy's retention update
                        // succeeded.
                        uploadPageBody(id)

                      case Failure(err) =>
                        logger.error("Unexpected error during page p:{}.pg.{} retention period update. Error: {}", id, now, err.getMessage)
                        uploadPageBody(id)
                    }
                  }

                })
              }
            }
          })
        } catch {
          // Only catches exceptions thrown while building or starting the requests. Asynchronous
          // errors are handled in the callbacks above.
          case ex: Throwable =>
            logger.error("Unexpected error during page p:{}.pg copying to trash. Error: {}. Cause: {}", id, ex.toString, ex.getCause)
            promise.failure(ex)
        }
      } else {
        // A missing local body is reported as success, so the page is not queued for retry.
        logger.warn("Worker {}: Page p:{} body file  is missing. Nothing to upload", number, id)

        self ! BodyUploadSucceeded(id)
        promise.success(true)
      }
    }

    /**
     * Resolves the promise with false when the remote content is missing and with true when the
     * local copy matches or was downloaded. Any other error fails it.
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

        transferManager.downloadFile(downloadFileRequest).completionFuture().onComplete {
          case Success(v) =>
            val response = v

            PagesDirTracker.plus(response.response().contentLength())

            downLoadedPages += 1

            logger.info("Worker {}: Page p:{}.pgc downloaded to local store. Progress: {}/{}", number, pageId, downLoadedPages, pagesToDownload)

            promise.success(true)

          case Failure(err) =>
            logger.error("Worker {}: Failed to download page p:{}.pgc file. Error: {}. Cause: {}", number, pageId, err.getMessage, err.getCause.toString)
            promise.failure(err)
        }
      }

      val headObject = HeadObjectRequest.builder().bucket(bucket).key(key).build()
      client.headObject(headObject).whenComplete((headResponse: HeadObjectResponse, err: Throwable) => {
        if (err != null) {
          // Unlike the body upload, only a wrapped NoSuchKeyException counts as "not found" here.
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

            // A size mismatch means the local copy is stale. Its size is subtracted from the
            // tracker before deletion, and the downloaded size is added back on success.
            if (localSize != remoteSize) {
              logger.warn("Worker {}: Remote and local page p:{}.pgc files are different. Deleting local file...", number, pageId)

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

    def receive: Receive = {
      case m @ IsPageBodyExist(id) =>
        val req = HeadObjectRequest.builder().bucket(bucket).key(pageBodyKey(id)).build()
        client.headObject(req).onComplete {
          case Success(_)                                                     => m.success(true)
          // The not-found error can arrive wrapped in CompletionException or unwrapped, and both
          // mean "does not exist". Any other error fails the request.
          case Failure(exception: CompletionException)
            if exception.getCause.isInstanceOf[NoSuchKeyException]            => m.success(false)
          case Failure(exception: NoSuchKeyException)                         => m.success(false)
          case Failure(err)                                                   => logger.warn("Unexpected error during check of page p:{} body existence. Error {}", id, err.getMessage); m.failure(err)
        }

      case m @ IsPageContentExist(id) =>
        val req = HeadObjectRequest.builder().bucket(bucket).key(pageContentKey(id)).build()
        client.headObject(req).onComplete {
          case Success(_)                                                     => m.success(true)
          case Failure(exception: CompletionException)
            if exception.getCause.isInstanceOf[NoSuchKeyException]            => m.success(false)
          case Failure(exception: NoSuchKeyException)                         => m.success(false)
          case Failure(err)                                                   => logger.warn("Unexpected error during check of page p:{} content existence. Error {}", id, err.getMessage); m.failure(err)
        }

      case m @ IsPageRetentionExpired(id) =>
        isRetentionPeriodExpired(id, pageBodyKey(id), m)

      case m @ GetPagesList(_, _, _, _) =>
        getPagesList(m, 0)

      case m @ PerformPagesSynchronization(_, _, _, _, _) =>
        syncPages(m)

      case trash@CalculateTrashPagesDir(_) =>
        logger.info("Starting of pages trash directory size calculation...")
        val request = ListObjectsV2Request.builder()
          .bucket(bucket)
          .prefix(s3.pageTrashPrefix)
          .build()

        logger.info("Start ListObjectsV2Request for {}", s3.pageTrashPrefix)

        val response = client.listObjectsV2Paginator(request)
        // Updated from the paginator's subscriber callback rather than the actor thread.
        @volatile var counter = 0

        val cons: Consumer[ListObjectsV2Response] = x => {
          x.contents().forEach(
            (pageFile: S3Object) => {
              // Trackers change only when requested, so a calculation run purely for logging
              // leaves the trash size untouched.
              if (trash.updateTrackers)
                TrashDirTracker.plus(pageFile.size().longValue())

              counter = counter + 1
              if (counter % 1000 == 0)
                // Each page is counted as two objects (body and content). For example, 2000 listed
                // objects are logged as 1000 pages.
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
              TrashDirTracker.recalculationFinished()
            logger.info("Retrieved pages from trash: {}", counter)

            // The reply carries no data. The result is held in TrashDirTracker and the log.
            trash.success(List())

          }
        })

      case c @ CreatePageBodyReader(pageId, _) =>
        // If a local body exists, the page is pinned in inUse and None tells the caller to read
        // locally. Otherwise the caller gets the S3 config and the remote length.
        if (Files.exists(conf.pageBodyPath(pageId))) {
          inUse.add(pageId)
          c.success(None)
        } else {
          // A non-empty key from the message overrides the default body key, so other objects such
          // as trash entries can be read.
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
      // Always succeeds, also for ids that were never pinned.
      case m @ ReleasePage(pageId) =>
        if (inUse.contains(pageId)) {
          inUse.remove(pageId)
          m.success(())
        } else {
          m.success(())
        }

      case c @ GetS3Config() =>
        c.success(Some(s3))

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

      case trash@MovePageToTrash(_, _, _, _) =>
        moveToTrash(trash.id, trash.suffix, trash.when,
          trash,
          isCorrupted = trash.isCorrupted
        )

      case trash@DeletePageWithoutMovingToTrash(_, _) =>
        val origin = conf.pageDir.resolve(s"${trash.id}.${trash.suffix}")

        // The local file takes precedence. The remote deletion path is used only when no local
        // copy exists.
        if (Files.exists(origin))
          deleteLocalPageWithoutMovingToTrash(
            trash.id,
            trash.suffix,
            origin,
            trash
          )
        else
          deletePageWithoutMovingToTrash(trash.id, trash.suffix, trash)

      // Finds the trash version whose body and content share the same timestamp suffix, preferring
      // the earliest body lastModified. Keys containing "corrupted" are ignored.
      case trash@FindOldestPageVersionInTrash(_) =>
        var latestTimestamp: String = ""
        var latestPageBody: S3Object = null
        var latestPageContent: S3Object = null

        val pageId: Int = trash.pageId

        val prefix = s"${s3.pageTrashPrefix}$pageId."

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
                  if (!page.key().contains("corrupted")) {
                    buffer.addOne(page)
                  }
              }

              // Keys containing ".pgc." are content versions, and everything else is treated as a
              // body version.
              val (pgcList, pgList) = buffer.partition { page => page.key().contains(".pgc.") }

              for (pgFile <- pgList) {
                // For prefix "T42." and body key "T42.pg.1000", the timestamp is "1000" and the
                // matching content key is "T42.pgc.1000".
                val timestamp = pgFile.key().stripPrefix(s"${prefix}pg.")
                val pgcFileKey = s"${prefix}pgc.$timestamp"

                for (pgcFile <- pgcList) {
                  if (pgcFile.key() == pgcFileKey) {
                    // isBefore keeps the oldest matching body. latestTimestamp holds the full key
                    // until it is stripped in the reply.
                    if (latestTimestamp.isEmpty || pgFile.lastModified().isBefore(latestPageBody.lastModified())) {
                      latestTimestamp = pgFile.key()
                      latestPageBody = pgFile
                      latestPageContent = pgcFile
                    }
                  }
                }
              }

              if (latestTimestamp.nonEmpty && latestPageBody != null && latestPageContent != null)
                trash.success(ItemForRecovery(
                  pageId,
                  latestTimestamp.stripPrefix(s"${prefix}pg."),
                  latestPageContent.key(),
                  latestPageBody.key(),
                  isLocal = false
                ))
              else
                // Empty fields signal that no complete body and content pair was found in trash.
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

      case trash@RecoverPageFromTrash(_, _, _, _, _, _) =>
        moveToTrash(trash.id, trash.suffix, trash.when,
          trash,
          true,
          trash,
          trash.isCorrupted
        )

      case m@GetPagesMetaInfo(_, _, _) => getListOfPagesMeta(m, 0)

      case m@GetPageMetaInfo(_) => getPageMetaInfo(m.id, m.p)

      // Replies right after queuing, so success does not mean the touch has been performed.
      case m@TouchPageBody(_) =>
        pendingWork.enqueue(TouchPageBodyWork(m.id))
        workers.foreach(_ ! WorkAvailable)
        m.success(())

      case m@TouchPageContent(_) =>
        pendingWork.enqueue(TouchPageContentWork(m.id))
        workers.foreach(_ ! WorkAvailable)
        m.success(())

      case m@InitiateVersionCleanerStartAfterGC(_) =>
        val timeStamp = m.gcFinishTimeStamp

        // The version cleaner is queued only when a retention period is configured. Otherwise the
        // message is dropped without a reply.
        if (s3.opts.retentionPeriod.isDefined) {
          pendingWork.enqueue(InitiateVCRunAfterGC(timeStamp))
          workers.foreach(_ ! WorkAvailable)
        }

      case m@StartUploading(_) =>
        // A null tracker keeps the previously set localPageCheck.
        if(m.pmt != null) {
          localPageCheck = m.pmt
        }

        if (pagesToUpload.nonEmpty) {
          logger.info("Pages uploading to s3 starting....")
        }
        workers.foreach(_ ! WorkAvailable)

        // The first failed-upload pass runs 30 minutes after uploading starts, then every 60
        // minutes. Both timers share one key, so the periodic timer replaces the single one.
        timers.startSingleTimer(FileUploadingTimerKey, FailedFilesReUploadStart, 30.minutes)

        m.success(true)

      case FailedFilesReUploadStart =>
        logger.debug(s"Started periodic timer for failed pages uploading")
        timers.startTimerWithFixedDelay(FileUploadingTimerKey, FailedFilesReUpload, 60.minutes)

      case LogMaxQueueSize =>
        if (maxQueue != 0) {
          logger.info("S3 upload work queue is empty. Max pending work queue size was {} items!", maxQueue)
        }

      case FailedFilesReUpload =>
        if (failedPages.nonEmpty) {
          logger.warn(s"Failed page uploads count: {}. Started re-uploading...", failedPages.size)

          // Failed pages restart at attempt 1 and are marked as uploading. The set is then
          // cleared, so each page is queued once per pass.
          failedPages.foreach { pageId =>
            pendingWork.enqueue(UploadPage(pageId, 1))
            uploads.add(pageId)
          }

          failedPages.clear()
          workers.foreach(_ ! WorkAvailable)
        } else {
          logger.debug("No failed page uploads found")
        }

      // The reply always succeeds. An unreachable bucket is reported as connected = false together
      // with the error message.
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
  }
}
