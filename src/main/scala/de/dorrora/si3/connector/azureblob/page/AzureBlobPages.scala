/*
 * Keeps a local page directory and an Azure Blob container in step, using one coordinating actor
 * (Master) and a small pool of Worker actors. At start, Master lists the local page files and
 * sends itself a full synchronization. That sync compares them with the remote listing, moves
 * differing local files to trash, fills the size trackers, and queues downloads and missing
 * uploads. Other services send Master requests for page lists, meta info, existence checks, trash
 * copies and moves, recovery and purge; most of these run as Reactor pipelines whose callbacks
 * answer the message. Upload, download and purge jobs sit in the pendingWork queue, and workers
 * pull them with GimmeWork after a WorkAvailable nudge. Results come back as internal messages
 * that update uploads, failedPages, notReadyPages and toDel.
 */
package de.dorrora.si3.connector.azureblob.page

import com.azure.storage.blob.sas.{BlobContainerSasPermission, BlobServiceSasSignatureValues}
import de.dorrora.si3.common._
import de.dorrora.si3.connector.api.obj.ObjectCorruptionsStore
import de.dorrora.si3.connector.api.page
import de.dorrora.si3.connector.api.page.PageFilesTracker.ProgressLogger
import de.dorrora.si3.connector.api.page.PageMetaInfoVersion1.{PageBodyMeta, PageContentMeta, PageMetaInfoV1}
import de.dorrora.si3.connector.api.page._
import de.dorrora.si3.connector.api.utils.ServerBlocker.{BlockedServices, Upload}
import de.dorrora.si3.connector.api.utils.ItemForRecovery
import de.dorrora.si3.connector.azureblob._
import de.dorrora.si3.connector.azureblob.AzureBlobService.StartUploading
import de.dorrora.si3.connector.disk.utils.{DirectoryIter, FastdirFilesRetrieving}
import de.dorrora.si3.connector.disk.utils.FastdirFilesRetrieving.GetFileName
import de.dorrora.si3.server.actors.core.MasterActor
import de.dorrora.si3.server.api.AzureBlobStatus
import org.apache.pekko.actor.{ActorRef, Props, Terminated, Timers}
import reactor.core.publisher.{Flux, Mono}

import java.nio.ByteBuffer
import java.nio.file.{Files, NoSuchFileException, Path}
import java.time.temporal.ChronoUnit
import java.time.{Instant, OffsetDateTime}
import scala.collection.mutable
import scala.collection.mutable.ListBuffer
import scala.concurrent.ExecutionContextExecutor
import scala.concurrent.duration.DurationInt
import scala.jdk.CollectionConverters.*
import scala.util.Using

object AzureBlobPages {

  /**
   * Master's constructor takes conf first and pgCounter second, the reverse of this method's
   * parameter order, so the arguments are swapped when passed on.
   */
  def props(pgCounter: PageCounter,
            conf: AzureBlobConnectorConfig,
            azureblob: AzureBlob,
            blockedServices: BlockedServices,
            pagesProgressLogger: ProgressLogger) =
    Props(Master(conf, pgCounter, azureblob, blockedServices, pagesProgressLogger))

  /**
   * Answers page store requests and owns the job queue handed to its Worker children. Timers drive
   * the periodic queue-size log and the retry of failed uploads.
   */
  class Master(conf: AzureBlobConnectorConfig,
               pgCounter: PageCounter,
               azureblob: AzureBlob,
               blockedServices: BlockedServices,
               pagesProgressLogger: ProgressLogger) extends MasterActor with Timers {

    /**
     * Sorts local file names into content (.pgc) and body ids, sends itself the initial sync and
     * switches to receive combined with uploading. It then starts the queue-size log timer and
     * spawns the workers. Workers register through RegisterWorker, which only uploading handles,
     * so the behaviour switch here is what lets them join the broadcast set.
     */
    override def preStart(): Unit = {
      log.debug("Azure Blob pages started")

      /*
       * Build up list of local pages
       */

      val list = FastdirFilesRetrieving.getFilesIterWithSmClientPath(conf.pageDir,
        conf.smClientDir, GetFileName)(Some(_)).getOrElse {
        // Fallback when the fast listing returns None: it walks pageDir with the glob "*" and
        // keeps non-directories. Using.resource closes the directory iterator when the block ends,
        // so the names must be taken out of it inside the block.
        Using.resource(DirectoryIter(conf.pageDir,
          "*",
          !Files.isDirectory(_))) { s =>
          FixedIterator.strict[Path, String](s.asScala)(_.getFileName.toString) // ok, only files
        }
      }

      // Id sets of local content and local body files, passed to the sync so it can find pages
      // that exist locally but not remotely.
      val pgcList = ListBuffer[Int]()
      val pgList = ListBuffer[Int]()

      for (pageName <- list) {
        try {
          // The id is the text before the first dot. For example, "1234.pgc" adds 1234 to pgcList,
          // and "1234.pg" (or any other suffix) adds 1234 to pgList. A name such as "tmp.pg"
          // throws NumberFormatException and is logged and skipped.
          val i = pageName.takeWhile(_ != '.').toInt
          if (pageName.endsWith(".pgc")) {
            pgcList.append(i)
          } else {
            pgList.append(i)
          }
        } catch {
          case _: NumberFormatException =>
            logger.error(s"Can not parse page id for file {} in /pages dir", pageName)
          case _: NoSuchFileException =>
        }
      }

      // Calculating Azure Blob pages directory size
      calculatePagesDirSize(pgcList.toSet, pgList.toSet)
      logger.debug("Pending pages to upload: {}", uploads.size)
      context.become(receive.orElse(uploading))

      // Every 120 minutes, LogMaxQueueSize reports the largest pendingWork size that GimmeWork has
      // seen.
      timers.startTimerWithFixedDelay(LogMaxQueueSizeKey, LogMaxQueueSize, 120.minutes)

      // workersCount is 4, so this creates four workers numbered 1 to 4, each running jobs through
      // doWork in its own actor.
      for (n <- 1 to workersCount) {
        context.actorOf(Props(new Worker(n, self, doWork)))
      }
    }

    /**
     * Sizes nothing itself. It sends a full sync with updateTrackers set, which adds every remote
     * page blob's length to PagesDirTracker, and an UpdateTrashDirTracker, which adds the trash
     * listing total. The sets carry the local ids so the sync can queue missing uploads.
     */
    private def calculatePagesDirSize(pgcList: Set[Int], pgList: Set[Int]): Unit = {
      logger.debug("Calculating Azure Blob pages directory size...")

      // Performing pages synchronization to keep in sync Azure Blob pages dir with remote state
      self ! PerformPagesSynchronization(None, -1, updateTrackers = true, pgcList, pgList)
      // Update trash dir size tracker
      self ! UpdateTrashDirTracker()
    }

    override def postStop(): Unit =
      log.debug("Azure Blob pages stopped")

    /**
     * Request handling. Most cases start an Azure call and complete the message through success or
     * failure in the subscriber callbacks, so the actor does not wait for Azure replies.
     */
    override def receive: Receive = {

      case m: IsPageBodyExist =>
        doesPageBodyExist(m.id)
          .subscribe(exists => m.success(exists), e => m.failure(e))

      case m: IsPageContentExist =>
        doesPageContentExist(m.id)
          .subscribe(exists => m.success(exists), e => m.failure(e))


      /* *************************************************************************
        * ********************* Azure Blob Page Store Proxy ****************************
        * **************************************************************************/

      case m: GetPagesList =>
        getListOfPages(m.localPages, m.maxPage, m.time)
          .subscribe(list => m.success(list), e => m.failure(e))

      case m: PerformPagesSynchronization =>
        syncPages(m)

      case m: GetPagesMetaInfo =>
        // The whole container listing becomes an id-to-meta map. With a time given, an entry is
        // kept when either half was modified after it. A half is null when only one of the two
        // blobs exists, hence the null checks.
        getPagesMetaInfo(m.localPages, m.time)
          .flatMap { map =>
            val filtered = m.time match {
              case Some(time) =>
                // keep only pages modified after the given time
                map filter (x => (x._2.pgcMeta != null && x._2.pgcMeta.lastModified.isAfter(time)) || (x._2.pgMeta != null && x._2.pgMeta.lastModified.isAfter(time)))

              case None =>
                map
            }

            // The filtered pairs pass through a Java list to stay inside the Mono chain; the
            // success callback rebuilds a mutable Map from them.
            Flux.fromIterable(filtered.toSeq.asJava)
              .collectList()
          }
          .doOnError(m.failure(_))
          .subscribe(list => m.success(mutable.Map(list.asScala.toSeq: _*)))

      case m: GetPageMetaInfo =>
        getPageMetaInfo(m.id)
          .subscribe(pageMeta => m.success(pageMeta), e => m.failure(e))

      case m: GetTrashPagesList =>
        getTrashPages()
          .subscribe(list => m.success(list), e => m.failure(e))

      case m: CreatePageBodyReader =>
        // If the body file is local, the id is marked inUse so uploads and local body deletion
        // skip it until ReleasePage, and None tells the caller to use the file. Otherwise the
        // caller gets the AzureBlob handle with the remote body size, or None when no body blob
        // exists.
        if (Files.exists(conf.pageBodyPath(m.id))) {
          inUse.add(m.id)
          // page body file exists, no need to fetch it from azureblob
          m.success(None)
        } else {
          // A non-empty key in the message overrides the default body key for this id.
          val key: String = if (!m.key.isEmpty) m.key else azureblob.pageBodyKey(m.id)
          val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)
          val blobClient = blobContainerClient.getBlobAsyncClient(key)

          // A check error fails the request and then becomes an empty Mono. Neither flatMap branch
          // runs afterwards, so the request is not completed twice.
          val pageBlobExists = blobClient.exists()
            .map(_.booleanValue)
            .doOnError(e => {
              logger.error("Unexpected error during check of page p:{} body existence. Error {}", m.id, e.toString)
              m.failure(e)
            })
            .onErrorResume(_ => Mono.empty[Boolean]())

          val res = pageBlobExists.flatMap {
            case true =>
              val properties = blobClient.getProperties

              properties.map { item =>
                // page body exists in azureblob, return tuple with needed information
                m.success(Some((azureblob, item.getBlobSize)))
              }
            case false =>
              // page body not exists, no need to fetch something
              m.success(None)
              Mono.empty[Unit]()
          }

          // Nothing runs until this subscribe. The emitted value is discarded because the
          // callbacks above already answered the message.
          res.subscribe()
        }

      // Removing the id lets doWork upload it and lets checkForDeletion remove its body file.
      // Releasing an id that is not in use still succeeds.
      case m: ReleasePage =>
        val pageId = m.id
        if (inUse.contains(m.id)) {
          inUse.remove(pageId)
          m.success(())
        } else {
          m.success(())
        }

      // Content loading goes through the AzureBlob handle whether or not a local .pgc exists.
      case m: CreatePageContentLoader =>
        m.success(Some(azureblob))

      /* **************************************************************************
        * ********************* Azure Blob Page Trash Store Proxy **************************
        * **************************************************************************/

      case m: PurgePageTrash =>
        purgeTrash(m.timestamp, m.pageTrack, m.pageFilesTracker, m.pageCorruptionsStore, m.objectCorruptionsStore, m.force)
          .subscribe(res => {
            m.success(res)
          },
            e => m.failure(e)
          )

      case m: CopyPageToTrash =>
        // If pageDir/<id>.<suffix> exists, it is uploaded as the trash entry; otherwise the remote
        // blob is copied into trash on the server side. In both cases the original stays in place.
        val origin = conf.pageDir.resolve(s"${m.id}.${m.suffix}")
        val res = if (Files.exists(origin)) {
          copyLocalPageToTrash(m.id, m.suffix, m.when, origin)
        } else {
          copyPageToTrash(m.id, m.suffix, m.when)
        }
        res
          .doOnSuccess(_ => m.success(()))
          .doOnError(e => m.failure(e))
          .subscribe()

      case m: MovePageToTrash =>
        // Replies with the size moved out of the live store; moveToTrash turns errors after its
        // existence check into 0.
        val res = moveToTrash(m.id, m.suffix, m.when, m.isCorrupted)
        res.doOnSuccess(x => m.success(x))
          .doOnError(e => m.failure(e))
          .subscribe()

      case m: DeletePageWithoutMovingToTrash =>
        // The local file is preferred. Only when it is absent is the remote blob deleted, so a
        // page with both copies keeps its remote blob after this message.
        val origin = conf.pageDir.resolve(s"${m.id}.${m.suffix}")
        val res: Mono[Long] = if (Files.exists(origin)) {
          deleteLocalPageWithoutMovingToTrash(m.id, m.suffix, origin)
        } else {
          deletePageWithoutMovingToTrash(m.id, m.suffix)
        }
        res.doOnSuccess(x => m.success(x))
          .doOnError(e => m.failure(e))
          .subscribe()

      case m: FindOldestPageInTrash =>
        findOldestPageInTrash(m.pageId)
          .subscribe(oldestPage => m.success(oldestPage), e => m.failure(e))

      case m: RecoverPageFromTrash =>
        // The current copy (local if present, otherwise remote) is first moved to trash under the
        // time when, and then the entry named by pageKeyWithTimeStamp is restored. Mono.defer
        // holds back the call to recoverPage, whose local branch moves files as soon as it is
        // called, until the move has finished, so the destination path is free by then.
        val origin = conf.pageDir.resolve(s"${m.pageId}.${m.suffix}")
        val exists = Files.exists(origin)

        if (Files.exists(origin)) {
          moveLocalPageToTrash(m.pageId, m.suffix, m.when, origin, m.isCorrupted)
            // after local page was moved to trash, recover the page from trash
            .`then`(Mono.defer(() => recoverPage(m.pageId, m.pageKeyWithTimeStamp, m.suffix, m.isLocal)))
            .doOnSuccess(size => m.success(size))
            .doOnError(e => m.failure(e))
            .subscribe()
        } else {
          moveToTrash(m.pageId, m.suffix, m.when, m.isCorrupted)
            // after remote page was moved to trash, recover the page from trash
            .`then`(Mono.defer(() => recoverPage(m.pageId, m.pageKeyWithTimeStamp, m.suffix, m.isLocal)))
            .doOnSuccess(size => m.success(size))
            .doOnError(e => m.failure(e))
            .subscribe()
        }

      /* **************************************************************************
        * ********************* Dir Size Trackers **************************
        * **************************************************************************/

      case m: UpdatePagesDirTracker =>
        // Sums the content lengths of every blob under the page prefix, adds the total to
        // PagesDirTracker, and raises pgCounter to the highest id found. maxPage is written in the
        // map callback and read in the subscriber, which runs after it in the same chain. A blob
        // name without a numeric id makes parsePageId throw, which fails the request.
        var maxPage: Long = 0

        val size = getAllPages().map { pages =>
          for (page <- pages) {
            val pageId = parsePageId(page.getName)
            if (pageId > maxPage) {
              maxPage = pageId
            }
          }

          pages.foldLeft[Long](0) { (a, b) => a + b.getProperties.getContentLength }
        }

        size.subscribe(size => {
          PagesDirTracker.plus(size)
          if (pgCounter.get() < maxPage) {
            pgCounter.setPage(maxPage.toInt)
          }

          m.success(size)
        }, e => m.failure(e))

      case m: UpdateTrashDirTracker =>
        // Adds the summed length of all trash blobs to TrashDirTracker and replies with that sum.
        val size = getAllTrashPages().map { pages =>
          pages.foldLeft[Long](0) { (a, b) => a + b.getProperties.getContentLength }
        }

        size.subscribe(size => {
          TrashDirTracker.plus(size)
          m.success(size)
        }, e => m.failure(e))


        /* **************************************************************************
          * ********************* Azure Blob Page Upload to Azure Blob Proxy ***************
          * **************************************************************************/

      case m: StartUploading =>
        // A non-null pmt replaces the health check used for checkRequired uploads. Workers are
        // nudged to drain queued jobs. After 30 minutes FailedFilesReUploadStart begins the hourly
        // retry. Both timers share FileUploadingTimerKey, so a repeated StartUploading replaces a
        // running hourly retry with a fresh 30-minute delay.
        if (m.pmt != null) {
          this.localPageCheck = m.pmt
        }

        if (pagesToUpload.nonEmpty) {
          logger.info("Pages uploading to blob starting....")
        }

        workers.foreach(_ ! WorkAvailable)
        timers.startSingleTimer(FileUploadingTimerKey, FailedFilesReUploadStart, 30.minutes)
        m.success(true)

      case FailedFilesReUploadStart =>
        logger.debug("Started periodic timer for failed pages uploading")
        timers.startTimerWithFixedDelay(FileUploadingTimerKey, FailedFilesReUpload, 60.minutes)

      case FailedFilesReUpload =>
        // Each failed id is queued again with attempt 1 and marked in uploads, then the list is
        // cleared. Ids that fail again come back through the failure messages.
        if (failedPages.nonEmpty) {
          logger.warn("Failed page uploads count: {}. Started re-uploading...", failedPages.size)
          failedPages.foreach(pageId => {
            pendingWork.enqueue(UploadPage(pageId, 1))
            uploads.add(pageId)
          })
          failedPages.clear()
          workers.foreach(_ ! WorkAvailable)
        } else {
          logger.debug("No failed page uploads found")
        }

      // Connectivity means the container exists. An error still answers with success, carrying
      // connected false and the error message, together with the upload status text.
      case AzureBlobStoreSyncStatus(opts, m) =>
        val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)

        blobContainerClient.exists()
          .subscribe(
            res => m.success(AzureBlobStatus(connected = res, error = None, opts = Some(opts), formatUploadingStatus)),
            e => m.success(AzureBlobStatus(connected = false, error = Some(e.getMessage), opts = Some(opts), formatUploadingStatus))
          )

      case AzureBlobStoreSyncStatusMin(opts, m) =>
        val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)

        blobContainerClient.exists()
          .subscribe(
            res => m.success(Some(AzureBlobStatus.Min(connected = res, error = None, opts.endpoint, opts.container, formatUploadingStatus))),
            e => m.success(Some(AzureBlobStatus.Min(connected = false, error = Some(e.getMessage), opts.endpoint, opts.container, formatUploadingStatus)))
          )

      // Logs only once some GimmeWork has seen a non-empty queue. maxQueue is never reset, so the
      // value is the peak since start.
      case LogMaxQueueSize =>
        if (maxQueue != 0) {
          logger.info("Azure upload work queue is empty. Max pending work queue size was {} items!", maxQueue)
        }
    }

    /**
     * Worker protocol and upload bookkeeping, chained after receive in preStart so both sets of
     * cases are handled.
     */
    def uploading: Receive = {

      /*
       * Messages from Workers
       */

      case RegisterWorker(worker) =>
        log.info(s"worker $worker registered")
        // Watching the worker makes Terminated arrive when it stops, so it can be dropped from the
        // broadcast set.
        context.watch(worker)
        workers += worker

      case Terminated(worker) =>
        log.info(s"worker $worker died - taking off the set of workers")
        workers.remove(worker)

      //  handle the situation where workers need work
      case GimmeWork(workerId) if pendingWork.nonEmpty =>
        // Records the queue peak, then hands out the first job that may run now. While the Upload
        // service is blocked, UploadPage jobs are skipped and left in place, but downloads and
        // purges still go out. If only uploads remain, the worker gets NoWorkAvailable and waits
        // for the next WorkAvailable.
        val pendingSize = pendingWork.size
        if (maxQueue < pendingSize) {
          maxQueue = pendingSize
        }

        pendingWork.dequeueFirst(w => isUploadAllowed() || !w.isInstanceOf[UploadPage]) match {
          case Some(work) => sender() ! Work(work)
          case None => sender() ! NoWorkAvailable
        }

      case GimmeWork(_) =>
        sender() ! NoWorkAvailable

      // A finished signal for an id already queued or uploading is only logged, so the page is not
      // queued twice.
      case PageContentFinished(pageId) if uploads.contains(pageId) =>
        logger.error("Page p:{} is already in uploading queue", pageId)

      // handle the situation where Page Content was finished
      case PageContentFinished(pageId) =>
        // A page is queued only after two finished signals. The first puts the id into
        // notReadyPages; the second, from either kind, removes it and queues UploadPage. The kinds
        // are not told apart, so two PageContentFinished for one id also complete the pair.
        logger.debug("Page {} content finished", pageId)
        if (notReadyPages.contains(pageId)) {
          notReadyPages.remove(pageId)
          pendingWork.enqueue(UploadPage(pageId, 1))
          uploads.add(pageId)
          workers.foreach(_ ! WorkAvailable)
        } else {
          notReadyPages.addOne(pageId)
        }

      case PageBodyFinished(pageId) if uploads.contains(pageId) =>
        logger.error(s"Page {} is already in uploading queue", pageId)

      // handle the situation where Page Body was finished
      case PageBodyFinished(pageId) =>
        // Same pairing as PageContentFinished, sharing notReadyPages, so a body and a content
        // signal in either order release the upload.
        logger.debug(s"Page {} body finished", pageId)
        if (notReadyPages.contains(pageId)) {
          notReadyPages.remove(pageId)
          pendingWork.enqueue(UploadPage(pageId, 1))
          uploads.add(pageId)
          workers.foreach(_ ! WorkAvailable)
        } else {
          notReadyPages.addOne(pageId)
        }

      // handle the situation where Content Upload Failed
      case ContentUploadFailed(pageId) =>
        // Removing the id from uploads lets QueueMissingPage or a finished event queue it again. The
        // id itself is retried by the FailedFilesReUpload timer.
        uploads.remove(pageId)
        failedPages.addOne(pageId)

      // handle the situation where Body Upload Failed
      case BodyUploadFailed(pageId) =>
        // Upload errors reach here from uploadPage's doOnError. A content error ends that page's
        // chain before the body is tried, so one upload run sends at most one failure message.
        uploads.remove(pageId)
        failedPages.addOne(pageId)

      // A page failing the health check counts as handled in the progress figure. Its id stays in
      // uploads, so later QueueMissingPage or finished signals for it are ignored.
      case UploadCheckFailed(_) =>
        synchronizedPagesCount += 1

      // Jobs created outside the message loop (by workers, sync and purge) come back here, so only
      // Master enqueues into pendingWork. No WorkAvailable is sent, so the job waits for a
      // worker's next GimmeWork or a later nudge.
      case RequeueWork(w) =>
        pendingWork.enqueue(w)

      // Queued with checkRequired, so doWork runs the localPageCheck health check first. The id
      // also joins pagesToUpload, which drives the progress status.
      case QueueMissingPage(x) =>
        if (!uploads.contains(x)) {
          logger.warn("Uploading page p:{} that missing in azure blob...", x)
          pendingWork.enqueue(UploadPage(x, 1, checkRequired = true))
          pagesToUpload += x
          uploads.add(x)
        }

      // Ends the wait for this id once its local body has been checked; the file was deleted only
      // if the remote body exists.
      case BodyDeletionChecked(p) =>
        toDel.remove(p)

      // handle the situation where Body Upload Succeeded
      case BodyUploadSucceeded(pageId) =>
        // Sent after both halves of uploadPage complete, not only the body. The id moves from
        // uploads to toDel, and all of toDel is re-checked for local body deletion. For example,
        // with 3 ids in pagesToUpload, the third success makes the count 3 and clears the set,
        // after which the status reads Finished pages(3/3).
        uploads.remove(pageId)
        toDel.add(pageId)

        if (pagesToUpload.contains(pageId)) {
          synchronizedPagesCount += 1
        }

        if (synchronizedPagesCount == pagesToUpload.size && synchronizedPagesCount != 0) {
          logger.info("Pages uploading to blob finished")
          pagesToUpload.clear()
        }

        checkForDeletion()

      /*
       * Azure Blob page content download
       */

      case m: DownloadPageContent =>
        // A direct request path that does not go through the workers. If the remote content
        // exists, the blob is written to the page content path. The download is subscribed inside
        // map, so the request is answered by the inner callbacks, while the outer subscriber only
        // handles existence-check errors.
        val pageId = m.id
        val key = azureblob.pageContentKey(pageId)
        val localPath = conf.pageContentPath(pageId)

        doesPageContentExist(pageId)
          .map {
            case true =>
              // Only with replace is an existing local file removed and its size subtracted first;
              // without replace, the download targets the path as it is.
              if (m.replace && Files.exists(localPath)) {
                val localSize = Files.size(localPath)
                PagesDirTracker.minus(localSize)
                Files.delete(localPath)
              }

              val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)
              val blobClient = blobContainerClient.getBlobAsyncClient(key)

              blobClient.downloadToFile(localPath.toAbsolutePath.toString)
                .subscribe(blobProperties => {
                  PagesDirTracker.plus(blobProperties.getBlobSize)
                  logger.info("Page p:{}.pgc downloaded into local store", pageId)
                  m.success(true)
                }, err => {
                  logger.error("Failed to download page p:{}.pgc file. Error: {}. Cause: {}", pageId, err.getMessage, String.valueOf(err.getCause))
                  m.failure(err)
                })
            case false =>
              // No page to download
              logger.error(s"Failed to download page p:{}.pgc. Page not found", pageId)
              m.success(false)
          }
          .subscribe(_ => (), e => m.failure(e))
    }

    /**
     * Runs inside a Worker, outside Master's message loop. It only reads Master state
     * (localPageCheck, inUse) and reports back through messages to self. UploadPage is subject to
     * the health check and the inUse check, PurgePage deletes a trash blob, DownloadPage fetches
     * content, and any other job fails.
     */
    private def doWork(work: Work, number: Int): Mono[Void] = {
      work.work match {
        case UploadPage(pageId, attempt, checkRequired) =>
          // With checkRequired set but no PagePostModificationTest given yet, the check counts as
          // passed.
          val checked = if (checkRequired && this.localPageCheck != null) this.localPageCheck.run(pageId, PagePostModificationTest.HealthCheck) else true

          if (!checked) {
            self ! UploadCheckFailed(pageId)

            // The warning sits in doOnSubscribe so it is logged when the worker subscribes. The
            // empty Mono then completes and the worker asks for its next job.
            Mono.empty[Void]()
              .doOnSubscribe(_ => logger.warn("Worker {}: Page p:{} not met the requirements for upload!", number, pageId))
          } else {
            // inUse is a concurrent set, so this read from the worker's thread sees Master's adds
            // and removes.
            if (!inUse(pageId)) {
              uploadPage(pageId, number)
            } else {
              // Work is put back in queue, because page is using by another service for now and can not be uploaded.
              self ! RequeueWork(UploadPage(pageId, attempt, checkRequired))

              Mono.empty[Void]()
                .doOnSubscribe(_ => logger.warn("Page {} can not be uploaded now, it is in use by another service", pageId))
            }
          }

        case PurgePage(key, size) =>
          deletePage(key, size)

        case DownloadPage(pageId, attempt) =>
          downloadPageContent(pageId, number, attempt)

        case _ =>
          fail(s"Expected to get page related job")
      }
    }

    /**
     * Emits Azure's exists flag for the content key. Errors are logged and passed on, unlike
     * downloadPageContent, which maps them to false.
     */
    private def doesPageContentExist(pageId: Int): Mono[Boolean] = {
      val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)
      val blobClient = blobContainerClient.getBlobAsyncClient(azureblob.pageContentKey(pageId))

      blobClient.exists()
        .map(_.booleanValue)
        .doOnSuccess(_ => ())
        .doOnError(e => logger.error("Unexpected error during check of page p:{} content existence. Error {}", pageId, e.toString))
    }

    /**
     * Same as doesPageContentExist for the body key; used by the existence request and by
     * checkForDeletion.
     */
    private def doesPageBodyExist(pageId: Int): Mono[Boolean] = {
      val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)
      val blobClient = blobContainerClient.getBlobAsyncClient(azureblob.pageBodyKey(pageId))

      blobClient.exists()
        .map(_.booleanValue)
        .doOnError(e => logger.error("Unexpected error during check of page p:{} body existence. Error {}", pageId, e.toString))
    }

    /**
     * A worker job queued by the sync. The first step decides whether to download: the remote
     * exists and the local file is either absent or of a different size, in which case the stale
     * file is deleted and its size subtracted. The second step downloads and adds the remote size.
     * An existence-check error counts as not found, so the job ends quietly.
     */
    private def downloadPageContent(pageId: Int, number: Int, attempt: Int): Mono[Void] = {
      logger.warn("Downloading page p:{} content...", pageId)

      val localPath = conf.pageContentPath(pageId)
      val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)
      val blobClient = blobContainerClient.getBlobAsyncClient(azureblob.pageContentKey(pageId))

      val pageBlobExists = blobClient.exists()
        .map(_.booleanValue)
        .doOnError(e => logger.error(s"Unexpected error during check of page p:{} content existence. Error {}", pageId, e.toString))
        .onErrorReturn(false)

      val res: Mono[Boolean] = pageBlobExists.flatMap {
        case true =>
          val properties = blobClient.getProperties

          properties.map(item => {
            val remoteSize = item.getBlobSize

            if (Files.exists(localPath)) {
              val localSize = Files.size(localPath)

              if (localSize != remoteSize) {
                logger.warn("Worker {}: Remote and local page p:{}.pgc files are different. Deleting local file...", number, pageId)
                PagesDirTracker.minus(localSize)
                Files.delete(localPath)
                // True means fetch. For example, a local size of 4096 against a remote 8192
                // deletes the local file, and the download follows.
                true
              } else {
                logger.info("Worker {}: Local page p:{}.pgc synchronized with remote", number, pageId)
                false
              }
            } else {
              true
            }
          })
        case false =>
          logger.error("Worker {}: Failed to download page p:{}.pgc. Page not found", number, pageId)
          Mono.just(false)
      }

      res.flatMap {
        case true =>
          blobClient
            .downloadToFile(localPath.toAbsolutePath.toString)
            .doOnSuccess(blobProperties => {
              PagesDirTracker.plus(blobProperties.getBlobSize)

              downloadedPages += 1
              logger.info("Worker {}: Page p:{}.pgc downloaded to local store. Progress: {}/{}", number, pageId, downloadedPages, pagesToDownload)
            })
            .doOnError(e => {
              logger.error("Worker {}: Unexpected error during page {}.pgc file dowonload. Error: {}", number, pageId, e.toString)
            })
            .`then`()
        case false =>
          Mono.empty[Void]()
      }
    }

    /**
     * Lists trash blobs for this id, drops names containing "corrupted", and pairs bodies with
     * contents by the text after "pg." and "pgc.". Only bodies with a content entry of the same
     * stamp qualify, and the one with the oldest last-modified time wins. For example, stamps
     * pg.100, pgc.100 and pg.200 yield 100, because 200 has no content entry. With no pair, every
     * field but the id is empty.
     */
    private def findOldestPageInTrash(pageId: Int): Mono[ItemForRecovery] = {
      val prefix = s"${azureblob.pageTrashPrefix}$pageId."
      val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)

      val options = new com.azure.storage.blob.models.ListBlobsOptions().setPrefix(prefix)

      blobContainerClient
        .listBlobs(options, null)
        .doOnSubscribe(_ => logger.debug("List pages in trash to find the oldest page in trash"))
        .collectList()
        .doOnSuccess(pages => logger.debug("Successfully collected {} pages", pages.size))
        .map { l =>
          val list = l.asScala.toList.filterNot(_.getName.contains("corrupted"))
          val (pgcList, pgList) = list.partition(_.getName.contains(".pgc."))
          // Content stamps: the part of each content name after the id prefix and "pgc.".
          val contentTimestamps = pgcList.map(_.getName.stripPrefix(s"${prefix}pgc.")).toSet

          val result = pgList
            .filter(item => contentTimestamps.contains(item.getName.stripPrefix(s"${prefix}pg.")))
            .sortWith((a, b) => a.getProperties.getLastModified.isBefore(b.getProperties.getLastModified))
            .headOption

          result
            .map(item => ItemForRecovery(pageId, item.getName.stripPrefix(s"${prefix}pg."), item.getName.replace(".pg.", ".pgc."), item.getName, isLocal = false))
            .getOrElse(ItemForRecovery(pageId, "", "", "", isLocal = false))
        }
        .doOnSuccess(oldestPage => logger.info("Successfully got the oldest page {}", oldestPage))
        .doOnError(e => logger.error("Failed to find the oldest page in trash. Error: {}", e.toString))
    }

    private def parsePageName(name: String): String = name.stripPrefix(azureblob.pagePrefix)

    /**
     * For example, the page prefix followed by "42.pgc" gives 42. A name without a leading number
     * throws NumberFormatException, which callers catch.
     */
    private def parsePageId(name: String): Int = parsePageName(name).takeWhile(_ != '.').toInt

    /**
     * Returns the ids of remote content blobs (.pgc) that are not in localPages, do not exceed
     * maxPage (unless it is -1), and were modified after time when a time is given. Ids come only
     * from content blobs, so a page with just a body blob is not listed.
     */
    private def getListOfPages(localPages: Set[Int], maxPage: Int, time: Option[Instant]): Mono[List[Int]] = {
      getAllPages()
        .doOnSubscribe(_ => logger.debug("Get list of pages. Max page: {}; Time: {}", maxPage, time))
        .map(pages =>
          pages
            .filter { page =>
              val pageName = parsePageName(page.getName)

              try {
                val i = parsePageId(page.getName)
                val isPageValid = !localPages.contains(i) && pageName.endsWith(".pgc") &&
                  (maxPage == -1 || i <= maxPage)

                val isTimeValid = time match {
                  case Some(t) => page.getProperties.getLastModified.toInstant.isAfter(t)
                  case None => true
                }

                isPageValid && isTimeValid
              } catch {
                case _: NumberFormatException =>
                  logger.error("Can not parse page id for file {} in /pages dir", page.getName)
                  false
                case _: NoSuchFileException =>
                  false
              }
            }
            .map(page => parsePageId(page.getName))
        )
        .doOnSuccess(pages => logger.debug("Returned pages count: {}", pages.size))
        .doOnError(e => logger.error("Failed to get list of pages. Error: {}", e.toString))
    }

    /**
     * Walks one listing of all page blobs and records each as remote content or body. With
     * updateTrackers it also reconciles the local file and adds the blob size to PagesDirTracker.
     * After the walk, ids present locally but absent remotely are sent as QueueMissingPage, and
     * pgCounter is raised to the top remote id. The walk runs in a Reactor callback, so file moves
     * happen off the message loop and jobs return through RequeueWork.
     */
    private def syncPages(m: PerformPagesSynchronization): Unit = {

      val localPageContents = m.localPgc
      val localPageBodies = m.localPg
      // One timestamp for the whole run names each content file moved to local trash here, as
      // <id>.pgc.<when>.
      val when = System.currentTimeMillis

      val remotePageContents = ListBuffer[Int]()
      val remotePageBodies = ListBuffer[Int]()

      if (m.updateTrackers) {
        logger.info("Starting of pages directory synchronization...")
      }

      var maxPage = 0
      @volatile var counter = 0
      val retrievedPages: mutable.ListBuffer[Int] = mutable.ListBuffer[Int]()

      // Returns false only for names without a numeric id, which the filter then drops; every
      // other outcome returns true.
      def syncPage(page: com.azure.storage.blob.models.BlobItem): Boolean = {
        val pageName = parsePageName(page.getName)

        try {
          val i = parsePageId(page.getName)

          if (pageName.endsWith(".pgc")) {
            remotePageContents.append(i)
          } else {
            remotePageBodies.append(i)
          }

          if (m.updateTrackers && pageName.endsWith(".pgc")) {
            val local = conf.pageContentPath(i)

            // Missing local content is queued as DownloadPage and counted in pagesToDownload for
            // the download progress log.
            if (!Files.exists(local)) {
              self ! RequeueWork(DownloadPage(i, 1))
              pagesToDownload += 1
            } else if (Files.size(local) != page.getProperties.getContentLength && !uploads.contains(i)) {
              logger.warn("Local and remote page p:{} content files are different. Moving local file to trash...", i)

              val size = Files.size(local)

              Files.move(local, conf.pageTrashDir.resolve(s"$i.pgc.$when"))
              PagesDirTracker.minus(size)
              TrashDirTracker.plus(size)

              self ! RequeueWork(DownloadPage(i, 1))
              pagesToDownload += 1
            }
          } else if (m.updateTrackers && pageName.endsWith(".pg")) {
            val local = conf.pageBodyPath(i)

            // There are three outcomes for a local body. A different size moves it to local trash
            // along with a copy of its content under the same stamp. The same size with a newer
            // remote deletes the local body. The same size with a newer local file trashes it like
            // a size mismatch. Equal times, or an id in uploads, leave the file alone.
            if (Files.exists(local)) {
              val now = System.currentTimeMillis
              val size = Files.size(local)

              if (size != page.getProperties.getContentLength && !uploads.contains(i)) {
                logger.warn("Local and remote page p:{} body files are different. Moving local file to trash...", i)

                Files.move(local, conf.pageTrashDir.resolve(s"$i.pg.$now"))
                PagesDirTracker.minus(size)
                TrashDirTracker.plus(size)

                val pgcPath = conf.pageContentPath(i)
                if (Files.exists(pgcPath)) {
                  val pgcSize = Files.size(pgcPath)
                  Files.copy(pgcPath, conf.pageTrashDir.resolve(s"$i.pgc.$now"))
                  TrashDirTracker.plus(pgcSize)
                }
              } else if (size == page.getProperties.getContentLength
                && page.getProperties.getLastModified.toInstant.isAfter(Files.getLastModifiedTime(local).toInstant)
                && !uploads.contains(i)) {
                logger.info("Local and remote page p:{}.pg files are similar, no need to re-upload!", i)

                Files.delete(local)
                PagesDirTracker.minus(size)
              } else if (size == page.getProperties.getContentLength
                && page.getProperties.getLastModified.toInstant.isBefore(Files.getLastModifiedTime(local).toInstant)
                && !uploads.contains(i)) {
                logger.warn("Local and remote page p:{}.pg files size similar, but local page was modified after remote file upload time! Moving local file to trash...", i)
                Files.move(local, conf.pageTrashDir.resolve(s"$i.pg.$now"))
                PagesDirTracker.minus(size)
                TrashDirTracker.plus(size)
                val pgcPath = conf.pageContentPath(i)
                if (Files.exists(pgcPath)) {
                  val pgcSize = Files.size(pgcPath)
                  Files.copy(pgcPath, conf.pageTrashDir.resolve(s"$i.pgc.$now"))
                  TrashDirTracker.plus(pgcSize)
                }
              }
            }
          }

          // Adds every blob's length, content and body alike, and tracks the highest id for
          // pgCounter.
          if (m.updateTrackers) {
            if (i > maxPage) maxPage = i
            PagesDirTracker.plus(page.getProperties.getContentLength)
          }

          // Counts distinct ids within maxPage and, when a time is given, modified after it; only
          // this count is logged after the walk.
          if (!(m.maxPage != -1 && i > m.maxPage)) {
            m.time match {
              case Some(time) =>
                if (page.getProperties.getLastModified.toInstant.isAfter(time) && !retrievedPages.contains(i)) {
                  counter += 1

                  if (counter % 500 == 0 && counter != 0) {
                    logger.debug("Loaded {} pages ...", counter)
                  }

                  retrievedPages.addOne(i)
                }
              case None =>
                if (!retrievedPages.contains(i)) {
                  if (counter % 500 == 0 && counter != 0) {
                    logger.debug("Loaded {} pages ...", counter)
                  }
                  counter += 1
                  retrievedPages.addOne(i)
                }
            }
          }
        } catch {
          case _: NumberFormatException =>
            logger.error("Can not parse page id for file {} in /pages dir", pageName)
            return false
        }

        true
      }

      getAllPages()
        .map({ pages => pages.filter(syncPage).map(page => parsePageId(page.getName)) })
        .doOnSuccess(_ => ())
        .doOnError(e => logger.error("Failed to get list of pages. Error: {}", e.toString))
        .map { _ =>
          logger.debug("Retrieved pages count: {}", retrievedPages.size)

          // An id missing remotely in either half is queued. An id missing both halves appears
          // twice, and QueueMissingPage skips the second through uploads.
          localPageContents.diff(remotePageContents.toSet)
            .concat(localPageBodies.diff(remotePageBodies.toSet))
            .foreach(x => self ! QueueMissingPage(x))

          // pgCounter only moves up here, never down.
          if (m.updateTrackers && pgCounter.get() < maxPage) {
            pgCounter.setPage(maxPage)
          }
        }.subscribe()
    }

    /**
     * Merges content and body blobs into one PageMetaInfoV1 per id, with times cut to whole
     * seconds; a half without a blob stays null. Progress is published for content blobs only,
     * against totalCount, which is half the listing size.
     */
    private def getPagesMetaInfo(localPages: Set[Int], time: Option[Instant]): Mono[mutable.Map[Int, PageMetaInfoV1]] = {
      getAllPages()
        .doOnSubscribe(_ => logger.debug("Get list of pages meta data. Time: {}", time))
        .map({ pages =>
          val totalCount = pages.size / 2.0
          var done: Long = 0
          var nextPercentStep: Long = 0
          // Up to 10 expected pages, every content blob is reported. Below 50000 it reports at
          // each 10 percent step: with 2000 pages, at done 1, then 201 (10.05 percent beats 10),
          // then 401. Otherwise it reports every 500th blob.
          val isLogByPercent = (totalCount / 100.0).toLong < 500

          val map: mutable.Map[Int, PageMetaInfoV1] = MapMut.empty[Int, PageMetaInfoV1]

          map.synchronized {
            for (page <- pages) {
              val pageName = parsePageName(page.getName)

              try {
                val i = parsePageId(page.getName)

                if (pageName.endsWith(".pgc")) {
                  val pgc = PageContentMeta(i, None, None, page.getProperties.getContentLength,
                    page.getProperties.getLastModified.toInstant.truncatedTo(ChronoUnit.SECONDS))

                  if (map.contains(i)) {
                    val existing = map(i)
                    map.update(i, existing.copy(pgcMeta = pgc))
                  } else {
                    map.put(i, PageMetaInfoV1(i, None, pgc, null))
                  }

                  done += 1

                  if (totalCount != 0) {
                    if (totalCount <= 10) {
                      pagesProgressLogger.logAndPublish(done, totalCount, "Loading AzureBlob remote pages")
                    } else if (isLogByPercent) {
                      if (done / totalCount * 100 > nextPercentStep) {
                        pagesProgressLogger.logAndPublish(done, totalCount, "Loading AzureBlob remote pages")
                        nextPercentStep += 10
                      }
                    } else if (done % 500 == 0) {
                      pagesProgressLogger.logAndPublish(done, totalCount, "Loading AzureBlob remote pages")
                    }
                  }
                } else {
                  val pg = PageBodyMeta(i, page.getProperties.getContentLength,
                    page.getProperties.getLastModified.toInstant.truncatedTo(ChronoUnit.SECONDS))

                  if (map.contains(i)) {
                    val existing = map(i)
                    map.update(i, existing.copy(pgMeta = pg))
                  } else {
                    map.put(i, PageMetaInfoV1(i, None, null, pg))
                  }
                }
              } catch {
                case _: NumberFormatException =>
                  logger.error("Can not parse page id for file {} in /pages dir", pageName)
              }
            }
          }

          map
        })
        .doOnSuccess(pages => logger.debug("Returned pages count {}", pages.size))
        .doOnError(e => logger.error("Failed to get list of pages. Error: {}", e.toString))
    }

    /**
     * Reads only the first 24 bytes of the content blob: a 2-byte magic checked by
     * checkPageContentMagic, a 2-byte chunk count, and 20 bytes wrapped by Hash.optional when all
     * of them arrived. Any error in the chain yields (None, None).
     */
    private def getHashAndChunks(pageId: Int): Mono[(Option[Hash], Option[Short])] = {
      val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)
      val blobClient = blobContainerClient.getBlobAsyncClient(azureblob.pageContentKey(pageId))

      val range = new com.azure.storage.blob.models.BlobRange(0L, 24L)
      val response = blobClient.downloadStreamWithResponse(range, null, null, false)

      val res: Mono[(Option[Hash], Option[Short])] = response.flatMap { r =>
        com.azure.core.util.BinaryData.fromFlux(r.getValue)
          .map { data =>
            val buffer = BBuffer(ByteBuffer.wrap(data.toBytes))

            val magic = buffer.getShort()
            page.checkPageContentMagic(pageId, magic)
            val amount = buffer.getShort()

            val passHash: Option[Hash] =
              // A short blob leaves no hash. For example, 10 bytes leave 6 after the two shorts,
              // which gives None with the chunk count kept.
              if (buffer.remaining < 20) {
                None // no hash
              } else {
                Hash.optional(buffer.get(20))
              }

            (passHash, Some(amount))
          }
      }

      res.onErrorReturn((None, None))
    }

    /**
     * Fetches content properties, body properties and the header in parallel. Content meta takes
     * the hash and chunk count from the header, and a half whose properties failed becomes null.
     * Any remaining error yields an entry with both halves null.
     */
    private def getPageMetaInfo(pageId: Int): Mono[PageMetaInfoV1] = {
      val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)
      val contentBlobClient = blobContainerClient.getBlobAsyncClient(azureblob.pageContentKey(pageId))

      val pageContent = contentBlobClient
        .getProperties
        .map[Option[PageContentMeta]](props => Some(PageContentMeta(pageId, None, None, props.getBlobSize, props.getLastModified.toInstant.truncatedTo(ChronoUnit.SECONDS))))
        .onErrorReturn(None)

      val pageHashAndChunks = getHashAndChunks(pageId)

      val bodyBlobClient = blobContainerClient.getBlobAsyncClient(azureblob.pageBodyKey(pageId))

      val pageBody = bodyBlobClient
        .getProperties
        .map[Option[PageBodyMeta]](props => Some(PageBodyMeta(pageId, props.getBlobSize, props.getLastModified.toInstant.truncatedTo(ChronoUnit.SECONDS))))
        .onErrorReturn(None)

      // Each source turns its errors into a value (None or (None, None)), so zip does not drop the
      // result when one blob is missing.
      Mono.zip(pageContent, pageBody, pageHashAndChunks)
        .map { data =>
          val pgc = if (data.getT1 != null && data.getT1.isDefined) {
            if (data.getT3 != null) {
              data.getT1.get.copy(passHash = data.getT3._1, chunks = data.getT3._2)
            } else {
              data.getT1.get
            }
          } else {
            null
          }

          val pg = if (data.getT2 != null && data.getT2.isDefined) data.getT2.get else null

          PageMetaInfoV1(pageId, None, pgc, pg)
        }
        .doOnError(e => logger.error("Unexpected error during page {} meta info loading. Error: {}", pageId, e.toString))
        .onErrorReturn(PageMetaInfoV1(pageId, None, null, null))
    }

    /**
     * The whole listing under the page prefix is held in memory as one list; callers parse ids
     * from the names.
     */
    def getAllPages(): Mono[List[com.azure.storage.blob.models.BlobItem]] = {
      val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)

      val options = new com.azure.storage.blob.models.ListBlobsOptions().setPrefix(azureblob.pagePrefix)

      blobContainerClient.listBlobs(options, null)
        .doOnSubscribe(_ => logger.debug("Collecting list of pages..."))
        .collectList()
        .map(_.asScala.toList)
        .doOnSuccess(_ => ())
        .doOnError(e => logger.error("Failed to get list of pages. Error: {}", e.toString))
    }

    /**
     * The local helpers shadow the class ones so they strip the trash prefix instead. Ids come
     * from names containing ".pgc", so body-only trash entries are not listed, and a name without
     * a leading number fails the Mono.
     */
    private def getTrashPages(): Mono[List[Int]] = {
      def parsePageName(name: String): String = name.stripPrefix(azureblob.pageTrashPrefix)

      def parsePageId(name: String): Int = parsePageName(name).takeWhile(_ != '.').toInt

      getAllTrashPages()
        .map(pages => pages.filter(p => parsePageName(p.getName).contains(".pgc")).map(page => parsePageId(page.getName)))
        .doOnError(e => logger.error("Failed to get list trash page IDs. Error: {}", e.toString))
    }

    /**
     * Every trash blob for every page in one list; used for trash sizing.
     */
    def getAllTrashPages(): Mono[List[com.azure.storage.blob.models.BlobItem]] = {
      val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)

      val options = new com.azure.storage.blob.models.ListBlobsOptions().setPrefix(azureblob.pageTrashPrefix)
      blobContainerClient.listBlobs(options, null)
        .doOnSubscribe(_ => logger.debug("Collect trash pages"))
        .collectList()
        .map(_.asScala.toList)
        .doOnSuccess(pages => logger.debug("Collected {} pages from trash", pages.size))
        .doOnError(e => logger.error("Failed to get all trash pages. Error: {}", e.toString))
    }

    /**
     * Handles content and then body, in sequence. For each half: if the blob exists and a local
     * file of equal size exists, nothing is sent; if it exists but sizes differ or the local file
     * is gone, the remote copy goes to trash under this call's time and the local file is uploaded
     * with overwrite; if no blob exists, the file is simply uploaded. Completion sends
     * BodyUploadSucceeded to Master.
     */
    private def uploadPage(pageId: Int, number: Int): Mono[Void] = {
      val when = System.currentTimeMillis()

      val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)
      val pgcBlobClient = blobContainerClient.getBlobAsyncClient(azureblob.pageContentKey(pageId))
      val pgBlobClient = blobContainerClient.getBlobAsyncClient(azureblob.pageBodyKey(pageId))

      val uploadPageContent = if (Files.exists(conf.pageContentPath(pageId))) {
        pgcBlobClient.uploadFromFile(conf.pageContentPath(pageId).toString, true)
          .doOnSubscribe(_ => logger.debug("Worker {}: Started uploading page p:{}.pgc file...", number, pageId))
          .doOnSuccess(_ => logger.info("Worker {}: Page p:{}.pgc is successfully uploaded", number, pageId))
          .doOnError(_ => self ! ContentUploadFailed(pageId))
      } else {
        Mono.empty[Void]().doOnSubscribe(_ => logger.warn("Worker {}: Page p:{}.pgc file is missing", number, pageId))
      }

      val uploadPageBody = if (Files.exists(conf.pageBodyPath(pageId))) {
        pgBlobClient.uploadFromFile(conf.pageBodyPath(pageId).toString, true)
          .doOnSubscribe(_ => logger.debug("Worker {}: Started uploading page p:{}.pg file...", number, pageId))
          .doOnSuccess(_ => logger.info("Worker {}: Page p:{}.pg is successfully uploaded", number, pageId))
          .doOnError(_ => self ! BodyUploadFailed(pageId))
      } else {
        Mono.empty[Void]().doOnSubscribe(_ => logger.warn("Worker {}: Page p:{}.pg file is missing. Nothing to upload!", number, pageId))
      }

      // fallback is the prepared upload for this half. Equal sizes mean the remote copy is taken
      // as current and nothing is sent.
      def uploadIfNeeded(client: com.azure.storage.blob.BlobAsyncClient, fallback: Mono[Void], pageBlobExists: Boolean, suffix: String): Mono[Void] = if (pageBlobExists) {
        val properties = client.getProperties
        properties.flatMap(item => {
          val remoteSize = item.getBlobSize

          val localPath = if (suffix == "pgc") conf.pageContentPath(pageId) else conf.pageBodyPath(pageId)

          if (Files.exists(localPath) && Files.size(localPath) == remoteSize) {
            logger.info("Worker {}: Local and remote page p:{}.{} files are similar, no need to re-upload!", number, pageId, suffix)
            Mono.empty[Void]()
          } else {
            copyPageToTrash(pageId, suffix, when)
              .`then`(fallback)
          }
        })
      } else {
        fallback
      }

      // Existence errors are logged and treated as absent, which leads to a plain upload.
      val pageBlobExists = pgcBlobClient.exists()
        .map(_.booleanValue)
        .doOnError(e => logger.error("Worker {}: Unexpected error during check of page p:{}.pgc existence. Error {}", number, pageId, e.toString))
        .onErrorReturn(false)

      // The body step is joined with then, so it is subscribed only after the content step
      // completes; a content error skips it.
      pageBlobExists.flatMap(uploadIfNeeded(pgcBlobClient, uploadPageContent, _, "pgc"))
        .`then`(
          pgBlobClient.exists()
            .map(_.booleanValue)
            .doOnError(e => logger.error("Worker {}: Unexpected error during check of page p:{}.pg existence. Error {}", number, pageId, e.toString))
            .onErrorReturn(false)
            .flatMap(uploadIfNeeded(pgBlobClient, uploadPageBody, _, "pg"))
        )
        .`then`(Mono.empty[Void]())
        .doOnSuccess(_ => self ! BodyUploadSucceeded(pageId))
        .doOnError(e => logger.error("Worker {}: Unexpected error during page {} body file upload. Error: {}", number, pageId, e.toString))
    }

    /**
     * Shows handled pages against queued pages. For example, 2 done of 5 gives Uploading
     * pages(2/5); an emptied set shows the count over itself.
     */
    private def formatUploadingStatus: String = {
      if (pagesToUpload.isEmpty && synchronizedPagesCount == 0) {
        s"Finished"
      } else if (pagesToUpload.isEmpty && synchronizedPagesCount != 0) {
        s"Finished pages($synchronizedPagesCount/$synchronizedPagesCount)"
      }
      else {
        s"Uploading pages($synchronizedPagesCount/${pagesToUpload.size})"
      }
    }

    var maxQueue: Int = 0
    /**
     * Null until a StartUploading carries one; while it is null, doWork skips the health check.
     */
    var localPageCheck: PagePostModificationTest = _
    /**
     * Ids found missing remotely by the sync; the set is cleared once synchronizedPagesCount
     * reaches its size.
     */
    val pagesToUpload: mutable.Set[Int] = mutable.HashSet[Int]()
    /**
     * FIFO of jobs for workers, filled by RequeueWork, finished pairs, the failed-upload retry and
     * QueueMissingPage, and drained by GimmeWork.
     */
    val pendingWork = mutable.Queue[WorkType]()
    var synchronizedPagesCount: Int = 0
    /**
     * A list, so an id that fails on separate runs before a retry appears, and is queued, more
     * than once.
     */
    val failedPages = ListBuffer[Int]()
    /**
     * Download progress for jobs queued by the sync; both counters only grow.
     */
    private var pagesToDownload: Int = 0
    private var downloadedPages: Int = 0
    /**
     * Ids for which one of the two finished signals has arrived.
     */
    val notReadyPages: mutable.Set[Int] = SetMut.empty[Int]

    val workersCount = 4
    val workers: mutable.Set[ActorRef] = mutable.Set[ActorRef]()

    /**
     * Ids queued or uploading. It guards finished signals and QueueMissingPage against double
     * queueing and is cleared by success or failure.
     */
    val uploads: mutable.Set[Int] = SetMut.empty[Int]
    // also read by the workers' doWork, hence a concurrent set
    val inUse: mutable.Set[Int] = java.util.concurrent.ConcurrentHashMap.newKeySet[Int]().asScala
    /**
     * Uploaded ids whose local body file still waits for removal by checkForDeletion.
     */
    val toDel: mutable.Set[Int] = SetMut.empty[Int]

    // internal messages per azureblob pages
    case class BodyUploadSucceeded(pageId: Int)

    case class BodyUploadFailed(pageId: Int)

    case class ContentUploadFailed(pageId: Int)

    case class UploadCheckFailed(pageId: Int)

    case class RequeueWork(work: WorkType)

    case class QueueMissingPage(pageId: Int)

    case class BodyDeletionChecked(pageId: Int)

    /**
     * For each id in toDel that is not in use, checks the remote body and deletes the local body
     * only when the remote one exists; BodyDeletionChecked then removes the id. Removal arrives
     * later as a message, so toDel is not changed during the loop. In-use ids stay and are retried
     * on the next BodyUploadSucceeded.
     */
    private def checkForDeletion(): Unit = {
      def checkOne(p: Int): Any = if (!inUse(p)) {
        doesPageBodyExist(p)
          .doOnSuccess(x => {
            if (x && Files.exists(conf.pageBodyPath(p))) {
              Files.delete(conf.pageBodyPath(p))
            }

            self ! BodyDeletionChecked(p)
          }).subscribe()
      }

      toDel.foreach(checkOne)
    }

    /**
     * Deletes a trash blob by its full name and subtracts the given size from TrashDirTracker on
     * success.
     */
    private def deletePage(name: String, size: Long): Mono[Void] = {
      val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)
      val blobClient = blobContainerClient.getBlobAsyncClient(name)

      blobClient.delete()
        .doOnSubscribe(x => logger.debug("Delete page {}; size: {}", name, size))
        .doOnSuccess(_ => {
          logger.debug("Successfully deleted page {}; size: {}", name, size)
          TrashDirTracker.minus(size)
        })
        .doOnError(e => logger.error("Failed to delete page from trash {}. Error: {}", name, e.toString))
    }

    /**
     * Lists every trash blob, keeps those last modified before timestamp, and decides for each
     * whether to purge or keep. Purges are queued as PurgePage jobs and the workers nudged.
     * Returns (bytes queued for purge, count kept, bytes kept), counted when the jobs are queued,
     * not when they are deleted.
     */
    private def purgeTrash(timestamp: Instant, pageTrack: PageTrack, pageFilesTracker: PageFilesTracker,
                           pageCorruptionsStore: PageCorruptionsStore, objectCorruptionsStore: ObjectCorruptionsStore, force: Boolean): Mono[(Long, Int, Long)] = {
      // Without force, a page may be purged when the tracker has no meta for it, or when it was
      // fully checked with chunks known and both halves are unchanged since the last full check.
      // Either way, GC must not have deleted or updated it and it must not be marked corrupted.
      // With force, only corruption blocks the purge.
      def isAllowedToPurge(pageId: Int, pageFilesTracker: PageFilesTracker, pageTrack: PageTrack, pageCorruptionsStore: PageCorruptionsStore, objectCorruptionsStore: ObjectCorruptionsStore, force: Boolean): Boolean = {
        val meta = pageFilesTracker.getPageMeta(pageId)

        val isPageWasCheckedBefore = meta != null && meta.pgcMeta != null && meta.pgcMeta.chunks.isDefined && meta.wasAlreadyCheckedBefore
        val isPageDeleted = meta == null

        val isPageDeletedOnGC = pageTrack.isDeleted(pageId)
        val isPageUpdatedOnGc = pageTrack.isUpdated(pageId)
        val isCorrupted = pageCorruptionsStore.corruptedOrBetterToCheckContains(pageId) || objectCorruptionsStore.isPageCorruptedInObjStore(pageId)

        val skipPurge = isPageDeletedOnGC || isPageUpdatedOnGc || isCorrupted

        // Lazy so that they are evaluated only after isPageWasCheckedBefore has confirmed that
        // meta and pgcMeta are non-null, through the short-circuit &&.
        lazy val isPgcUnchangedSinceLastCheck = meta.pgcMeta.lastModified != null && meta.lastFullCheck.exists(_.isAfter(meta.pgcMeta.lastModified))
        lazy val isPgUnchangedSinceLastCheck = meta.pgMeta != null && meta.pgMeta.lastModified != null && meta.lastFullCheck.exists(_.isAfter(meta.pgMeta.lastModified))

        val regularCheck = if (skipPurge)
          false
        else if (isPageWasCheckedBefore && isPgcUnchangedSinceLastCheck && isPgUnchangedSinceLastCheck || isPageDeleted)
          true
        else
          false

        if (force) {
          !isCorrupted
        } else {
          regularCheck
        }
      }

      logger.debug("Purge trash. Timestamp {}", timestamp)

      val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)
      val options = new com.azure.storage.blob.models.ListBlobsOptions().setPrefix(azureblob.pageTrashPrefix)

      @volatile var size: Long = 0

      @volatile var countOfNonPurgedFiles = 0
      @volatile var sizeOfNonPurged: Long = 0

      blobContainerClient
        .listBlobs(options, null)
        .doOnSubscribe(_ => logger.debug("Collect all the pages in trash"))
        .collectList()
        .doOnSuccess(pages => logger.debug("Got {} in trash", pages.size))
        .map(pages => pages.asScala.filter { page =>
          // Called for every listed blob before the age filter, so the tracker sees the whole
          // trash, not only the old entries.
          TrashDirTracker.plus(page.getProperties.getContentLength, true)

          page.getProperties.getLastModified.toInstant.isBefore(timestamp)
        }.toList)
        .doOnSuccess(pages => {
          logger.debug("Pages modified after timestamp {} are {}", timestamp, pages.size)
          for (page <- pages) {
            val pageName = page.getName.stripPrefix(azureblob.pageTrashPrefix)
            try {
              // Names containing "corrupted" are purged whatever the page's state, and names
              // without a numeric id are purged too. For example, a kept 4096-byte entry adds 1 to
              // the kept count and 4096 to the kept bytes.
              if (!isAllowedToPurge(pageName.takeWhile(_ != '.').toInt, pageFilesTracker, pageTrack, pageCorruptionsStore, objectCorruptionsStore, force) && !pageName.contains("corrupted")) {
                countOfNonPurgedFiles += 1
                sizeOfNonPurged += page.getProperties.getContentLength
              } else {
                self ! RequeueWork(PurgePage(page.getName, page.getProperties.getContentLength))
                size += page.getProperties.getContentLength
              }
            } catch {
              case _: NumberFormatException =>
                logger.error("Can not parse page id for file {} in /pages-trash dir", pageName)
                self ! RequeueWork(PurgePage(page.getName, page.getProperties.getContentLength))
                size += page.getProperties.getContentLength
            }
          }
          workers.foreach(_ ! WorkAvailable)
        })
        .map(_ => (size, countOfNonPurgedFiles, sizeOfNonPurged))
        .doOnError(e => logger.error("Unexpected error while getting a list of pages from trash. Error: {}", e.toString))
    }

    /**
     * Copies the current remote half into the trash key for (id, suffix, when) on the server side,
     * leaving the original in place. It is skipped quietly when the source is missing or the trash
     * entry already exists; errors in either existence check count as false.
     */
    private def copyPageToTrash(id: Int, suffix: String, when: Long): Mono[Void] = {
      val key = if (suffix == "pg") azureblob.pageBodyKey(id) else azureblob.pageContentKey(id)
      val trashKey = azureblob.pageTrashKey(id, suffix, when)
      val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)
      val blobClient = blobContainerClient.getBlobAsyncClient(key)
      val trashBlobClient = blobContainerClient.getBlobAsyncClient(trashKey)

      val sasToken = generateSasTokenForContainer(blobContainerClient)

      blobClient.exists()
        .doOnError(e => logger.error("Unexpected error during check of page p:{} existence. Error {}", key, e.toString))
        .onErrorReturn(false)
        .flatMap { pageExistsStatus =>
          if (pageExistsStatus) {
            trashBlobClient.exists()
              .doOnError(e => logger.error("Unexpected error during check of page p:{}.{}.{} existence it trash. Error {}", id, suffix, when, e.toString))
              .onErrorReturn(false)
              .flatMap { trashPageExists =>
                if (trashPageExists) {
                  logger.info("Page p:{}.{}.{} already exists in trash", id, suffix, when)
                  Mono.empty[Long]()
                } else {
                  val properties = blobClient.getProperties

                  properties.flatMap { item =>
                      val size = item.getBlobSize

                      val newBlob = blobContainerClient.getBlobAsyncClient(trashKey)
                      // The source URL carries the container SAS so the service can read the
                      // source during the copy.
                      newBlob.copyFromUrl(s"${blobClient.getBlobUrl}?$sasToken")
                        .thenReturn(size)
                    }
                    .doOnSuccess(size => {
                      logger.debug("Successfully copied page {}.{} to the trash. Size: {}", id, suffix, size)
                      TrashDirTracker.plus(size)
                    })
                    .doOnError(e => logger.error("Unexpected error during copying of page: {}.{} Error: {}", id, suffix, e.toString))
                }
              }
              .`then`()
          } else {
            logger.error("Page p:{} file is missing, cannot copy to trash", key)
            Mono.empty[Void]()
          }
        }
    }

    /**
     * Deletes the remote half and returns its size, subtracting it from PagesDirTracker. A missing
     * blob or any later error gives 0. totalSize is read through fromCallable after the chain, so
     * the value set in doOnSuccess is the one returned.
     */
    private def deletePageWithoutMovingToTrash(id: Int, suffix: String): Mono[Long] = {
      val key = if (suffix == "pg") azureblob.pageBodyKey(id) else azureblob.pageContentKey(id)
      val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)
      val pageBlobClient = blobContainerClient.getBlobAsyncClient(key)

      val pageBlobExists = pageBlobClient.exists()
        .doOnError(e => logger.error("Unexpected error during check of page p:{} body existence. Error {}", key, e.toString))
        .onErrorReturn(false)

      var totalSize: Long = 0

      pageBlobExists.flatMap({ pageBlobExists =>
        if (pageBlobExists) {
          val properties = pageBlobClient.getProperties

          properties.flatMap { item =>
              // Mono.empty followed by defaultIfEmpty emits the blob size, as Mono.just would.
              Mono.empty[Long]().defaultIfEmpty(item.getBlobSize)
            }
            .doOnError(e => logger.error("Unexpected error during getting size of page p:{}.{}. Error: {}", id, suffix, e.toString))
            .flatMap {
              size =>
                pageBlobClient.delete().thenReturn(size)
            }
            .doOnSuccess(size => {
              logger.debug("Successfully deleted page p:{}.{} without moving to trash. Size: {}", id, suffix, size)

              PagesDirTracker.minus(size)
              totalSize += size
            })
            .`then`(Mono.fromCallable(() => totalSize))
            .doOnError(e => logger.error("Unexpected error in page during delete page p:{}.{} Error: {}", id, suffix, e.toString))
            .onErrorReturn(0L)
        } else {
          logger.debug("Page {} file is missing", key)
          Mono.empty[Long]().defaultIfEmpty(0L)
        }
      }).`then`(Mono.fromCallable(() => totalSize))
    }

    /**
     * First records whether the trash entry exists. If the remote half exists, it is copied to
     * trash unless already there, then deleted, the trackers are updated, any local copy is
     * removed, and the remote size is returned. If only a local file exists, moveLocalPageToTrash
     * uploads it instead; if neither exists, the result is 0.
     */
    private def moveToTrash(id: Int, suffix: String, when: Long, isCorrupted: Boolean): Mono[Long] = {
      val trashKey = azureblob.pageTrashKey(id, suffix, when, isCorrupted)
      val key = if (suffix == "pg") azureblob.pageBodyKey(id) else azureblob.pageContentKey(id)
      val origin = conf.pageDir.resolve(s"$id.$suffix")

      val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)
      val trashBlobClient = blobContainerClient.getBlobAsyncClient(trashKey)

      val pageBlobClient = blobContainerClient.getBlobAsyncClient(key)
      val sasToken = generateSasTokenForContainer(blobContainerClient)
      val pageSource = pageBlobClient.getBlobUrl

      var totalSize: Long = 0
      var isAlreadyInTrash = false

      // checkTrash runs first, through then, so isAlreadyInTrash is set before moveToTrash reads
      // it. An error here is logged and passed on, ending the chain.
      val checkTrash = trashBlobClient.exists()
        .doOnSuccess(trashBlobExists => isAlreadyInTrash = trashBlobExists)
        .doOnError(e => logger.error("Unexpected error during check of page p:{}.{}.{} existence in trash. Error {}", id, suffix, when, e.toString))
        .`then`()

      val moveToTrash = pageBlobClient.exists()
        .doOnError(e => logger.error("Unexpected error during check of page p:{} body existence. Error {}", key, e.toString))
        .onErrorReturn(false)
        .flatMap { pageBlobExists =>
          if (pageBlobExists) {
            pageBlobClient.getProperties.flatMap { item =>
                val size = item.getBlobSize

                if (!isAlreadyInTrash) {
                  val newBlob = blobContainerClient.getBlobAsyncClient(trashKey)
                  newBlob.copyFromUrl(s"$pageSource?$sasToken").thenReturn(size)
                } else {
                  Mono.empty[Long]().defaultIfEmpty(size)
                }
              }
              .doOnError(e => if (!isAlreadyInTrash) logger.error("Unexpected error during copying of page p:{}.{} Error: {}", id, suffix, e.toString))
              .flatMap(size => pageBlobClient.delete().thenReturn(size))
              .doOnSuccess(size => {
                // With an existing trash entry, nothing new is added to TrashDirTracker; only
                // PagesDirTracker shrinks.
                if (isAlreadyInTrash) {
                  logger.debug("Successfully deleted page p:{}.{}. Size: {}", id, suffix, size)
                  PagesDirTracker.minus(size)
                } else {
                  logger.debug("Successfully moved page {}.{} to the trash. Size: {}", id, suffix, size)

                  PagesDirTracker.minus(size)
                  TrashDirTracker.plus(size)
                }

                // A local copy is removed too. For example, a 100-byte remote and a 100-byte local
                // file take 200 off PagesDirTracker in all, while the reply is 100.
                if (Files.exists(origin)) {
                  val localSize = Files.size(origin)
                  PagesDirTracker.minus(localSize)
                  Files.delete(origin)
                }

                totalSize += size
              })
              .`then`(Mono.fromCallable(() => totalSize))
              .doOnError(e => logger.error("Unexpected error in page during delete page p:{}.{} Error: {}", id, suffix, e.toString))
              .onErrorReturn(0L)
          } else if (Files.exists(origin)) {
            logger.info("Page p:{}.{} is missing in remote store, but exists locally. Moving local file to trash...", id, suffix)
            moveLocalPageToTrash(id, suffix, when, origin, isCorrupted)
          } else {
            logger.warn("Page p:{}.{} seems is already deleted!", id, suffix)
            Mono.empty[Long]().defaultIfEmpty(0L)
          }
        }

      checkTrash.`then`(moveToTrash)
    }

    /**
     * Uploads the local file as the trash entry and keeps the local file; it is skipped when the
     * entry exists. Files.size runs when the Mono is built, before subscription.
     */
    private def copyLocalPageToTrash(id: Int, suffix: String, when: Long, origin: Path): Mono[Void] = {
      val size = Files.size(origin)
      val trashKey = azureblob.pageTrashKey(id, suffix, when)
      val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)
      val blobClient = blobContainerClient.getBlobAsyncClient(trashKey)

      blobClient.exists()
        .doOnError(e => logger.error("Unexpected error during check of page p:{}.{}.{} existence it trash. Error {}", id, suffix, when, e.toString))
        .onErrorReturn(false)
        .flatMap { trashPageExists =>
          if (trashPageExists) {
            logger.info("Page p:{}.{}.{} already exists in trash", id, suffix, when)
            Mono.empty[Void]()
          } else {
            blobClient.uploadFromFile(origin.toString, true)
              .doOnSubscribe(_ => logger.info("Started uploading page {}", id))
              .doOnSuccess(_ => {
                logger.debug("Successfully copied page {} to the trash. Size: {}", id, size)
                TrashDirTracker.plus(size)
              })
              .doOnError(e => logger.error("Unexpected error during local page {}.{} copying to trash. Error: {}", id, suffix, e.toString))
          }
        }
        .`then`()
    }

    /**
     * Synchronous: the file is deleted before the Mono is returned. The Mono carries the freed
     * size, or 0 if the file is still there.
     */
    private def deleteLocalPageWithoutMovingToTrash(id: Int, suffix: String, origin: Path): Mono[Long] = {
      val size = Files.size(origin)
      Files.delete(origin)

      val res = if (Files.exists(origin)) {
        logger.warn("Page p:{} is still exist in /pages after deletion try", id)
        0L
      } else {
        logger.info("Page p:{}.{} is successfully deleted without moving to trash", id, suffix)
        PagesDirTracker.minus(size)
        size
      }

      Mono.empty[Long]().defaultIfEmpty(res)
    }

    /**
     * Uploads the local file as the trash entry and then deletes it; isCorrupted is passed to the
     * trash key. Returns the freed size, or 0 on an upload error or when the file survives
     * deletion.
     */
    private def moveLocalPageToTrash(id: Int, suffix: String, when: Long, origin: Path, isCorrupted: Boolean): Mono[Long] = {
      val trashKey = azureblob.pageTrashKey(id, suffix, when, isCorrupted)
      val size = Files.size(origin)
      var resultSize = 0L

      val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)
      val trashBlobClient = blobContainerClient.getBlobAsyncClient(trashKey)

      trashBlobClient.exists()
        .doOnError(e => logger.error("Unexpected error during check of page p:{}.{}.{} existence in trash. Error {}", id, suffix, when, e.toString))
        .onErrorReturn(false)
        .flatMap { trashBlobExists =>
          // An existing trash entry means no upload is needed, only deletion of the local file.
          if (trashBlobExists) {
            Files.delete(origin)
            PagesDirTracker.minus(size)

            logger.debug("Page p:{}.{}.{} was successfully copied to trash", id, suffix, when)
            resultSize = size

            Mono.empty[Long]().defaultIfEmpty(resultSize)
          } else {
            trashBlobClient.uploadFromFile(origin.toString, true)
              .doOnSubscribe(_ => logger.info("Started uploading page {}", id))
              .doOnSuccess { _ =>
                logger.debug("Successfully moved page {} to the trash. Size: {}", id, size)

                TrashDirTracker.plus(size)
                Files.delete(origin)

                resultSize = if (Files.exists(origin)) {
                  logger.warn("Page p:{} is still exist in /pages after deletion try", id)
                  0L
                } else {
                  logger.info("Page p:{}.{} is successfully deleted", id, suffix)
                  PagesDirTracker.minus(size)
                  size
                }
              }
              .`then`(Mono.fromCallable(() => resultSize))
              .doOnError(e => logger.error("Unexpected error during local page {}.{} move. Error: {}", id, suffix, e.toString))
              .onErrorReturn(0L)
          }
        }
    }

    /**
     * Local branch: pageTrashDir/<pageKeyWithTimeStamp> is moved back to pageDir/<id>.<suffix>,
     * the trackers are shifted, and a finished signal is sent. This happens when recoverPage is
     * called, not on subscription, and a missing file goes to fail.
     */
    private def recoverPage(pageId: Int, pageKeyWithTimeStamp: String, suffix: String, isLocal: Boolean): Mono[Long] = {
      val key = s"${azureblob.pageTrashPrefix}$pageKeyWithTimeStamp"
      var totalSize: Long = 0

      if (isLocal) {
        val pathToTmpFile = conf.pageTrashDir.resolve(pageKeyWithTimeStamp)
        val destinationPath = conf.pageDir.resolve(s"${pageId}.$suffix")

        if (Files.exists(pathToTmpFile)) {
          totalSize = Files.size(pathToTmpFile)

          PagesDirTracker.plus(totalSize)
          TrashDirTracker.minus(totalSize)

          Files.move(pathToTmpFile, destinationPath)

          if (suffix == "pg") {
            // The restored half joins upload pairing, so restoring both halves queues an upload.
            self ! PageBodyFinished(pageId)
          } else {
            self ! PageContentFinished(pageId)
          }

          Mono.empty[Long]().thenReturn(totalSize)
        } else {
          fail(s"Page p:$pageKeyWithTimeStamp for recovery not find!")
        }
      } else {
        // Remote branch: the trash blob is copied over the live key and its size added to
        // PagesDirTracker; the trash blob itself stays.
        val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)
        val sasToken = generateSasTokenForContainer(blobContainerClient)

        val blobClient = blobContainerClient.getBlobAsyncClient(key)
        val source = blobClient.getBlobUrl

        logger.info("Recover page p:{}; pageKeyWithTimeStamp: {}; suffix: {}", pageId, pageKeyWithTimeStamp, suffix)

        val properties = blobClient.getProperties

        properties
          .doOnSuccess(_ => logger.debug("Successfully got properties for page {}", pageId))
          .flatMap {
            item =>
              val size = item.getBlobSize
              totalSize = size

              val destinationKey = if (suffix == "pg") azureblob.pageBodyKey(pageId) else azureblob.pageContentKey(pageId)
              val newBlob = blobContainerClient.getBlobAsyncClient(destinationKey)

              newBlob
                .copyFromUrl(s"$source?$sasToken")
                .thenReturn(size)
          }
          .doOnSuccess(size => {
            logger.debug("Succeesfully recovered page {}. Size: {}", pageId, size)
            PagesDirTracker.plus(size)
          })
          .doOnError(e => logger.error("Unexpected error during page {} recovering. Error: {}", pageKeyWithTimeStamp, e.toString))
          .`then`(Mono.fromCallable(() => totalSize))
      }
    }

    /**
     * Service SAS for the whole container, valid for one day from now, with all the listed
     * permissions set. It authorises the copyFromUrl sources and is built afresh on each call.
     */
    private def generateSasTokenForContainer(containerClient: com.azure.storage.blob.BlobContainerAsyncClient): String = {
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

    /**
     * Upload jobs wait in the queue while the Upload service is blocked.
     */
    private def isUploadAllowed(): Boolean = !blockedServices.isServiceBlocked(Upload)
  }

  /**
   * Runs one job at a time. A WorkAvailable triggers one GimmeWork unless the worker is busy or
   * already asking. A Work runs doWork, and when its Mono ends, ClearCurrentWork makes the worker
   * ask again at once.
   */
  class Worker[T](number: Int, val master: ActorRef, doWork: (Work, Int) => Mono[Void]) extends MasterActor {
    implicit val ec: ExecutionContextExecutor = context.dispatcher

    override def preStart(): Unit = {
      master ! RegisterWorker(self)
      log.debug(s"Worker $number online")
    }

    /**
     * Together they keep at most one GimmeWork outstanding per worker.
     */
    private var currentWork: Option[Work] = None
    private var askForNewWork = false

    override def receive: Receive = {
      case WorkAvailable =>
        if (currentWork.isEmpty && !askForNewWork) {
          askForNewWork = true
          master ! GimmeWork(number)
        }

      case work@Work(job) =>
        currentWork = Some(work)
        askForNewWork = false

        // doFinally fires on success, error or cancel, so the worker goes back to asking; errors
        // are logged and swallowed so one failed job does not stop the worker.
        doWork(work, number)
          .doFinally(_ => self ! ClearCurrentWork)
          .onErrorResume(e => {
            logger.warn("Unexpected error during queued job execution: {}. Error: {}", work.toString, e.toString)

            Mono.empty[Void]()
          }).subscribe()

      case NoWorkAvailable =>
        askForNewWork = false

      // askForNewWork is set before GimmeWork is sent, so a WorkAvailable arriving meanwhile sends
      // no second request.
      case ClearCurrentWork =>
        currentWork = None
        askForNewWork = true

        master ! GimmeWork(number)
    }
  }
}
