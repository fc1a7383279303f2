/*
 * Uploads local page files to a Cloud Storage bucket and handles page queries, trash copies and
 * moves, purges and recoveries against that bucket, all from one Master actor. At start the Master
 * scans the local page directory, queues one upload per page id and spawns four Worker children.
 * After a StartUploading message wakes them, each idle worker pulls one Work item at a time with
 * GimmeWork and runs the Master's doWork on its own thread. doWork reports results back only as
 * messages (success, failure, requeue), so only the Master changes the queues, sets and counters;
 * inUse is the one set workers also read. Pages finished later join the queue once both halves are
 * done, failed uploads are retried by a timer, and uploaded local files are deleted once no reader
 * holds them.
 */
package de.dorrora.si3.connector.gcp.page

import com.google.cloud.storage.Storage.BlobListOption
import com.google.cloud.storage.{Blob, BlobId, BlobInfo}
import de.dorrora.si3.common.{BBuffer, FixedIterator, Hash, MapMut, PagesDirTracker, SetMut, TrashDirTracker, fail}
import de.dorrora.si3.connector.api.obj.ObjectCorruptionsStore
import de.dorrora.si3.connector.api.page.PageMetaInfoVersion1.{PageBodyMeta, PageContentMeta, PageMetaInfoV1}
import de.dorrora.si3.connector.api.page.{checkPageContentMagic, PageCorruptionsStore, PageCounter, PageFilesTracker, PageTrack}
import de.dorrora.si3.connector.api.utils.ItemForRecovery
import de.dorrora.si3.connector.disk.utils.{DirectoryIter, FastdirFilesRetrieving}
import de.dorrora.si3.connector.gcp.{CopyPageToTrash, CreatePageBodyReader, CreatePageContentLoader, DeletePageWithoutMovingToTrash, FailedFilesReUpload, FailedFilesReUploadStart, FileUploadingTimerKey, FindOldestPageInTrash, GCP, GCPConnectorConfig, GCPStoreSyncStatus, GCPStoreSyncStatusMin, GetPageMetaInfo, GetPagesList, GetPagesMetaInfo, GetTrashPagesList, GimmeWork, IsPageBodyExist, IsPageContentExist, MovePageToTrash, PageBodyFinished, PageContentFinished, PurgePage, PurgePageTrash, RecoverPageFromTrash, RegisterWorker, ReleasePage, UpdatePagesDirTracker, UpdateTrashDirTracker, UploadPage, Work, WorkAvailable, WorkType, logger}
import de.dorrora.si3.connector.gcp.GCPService.StartUploading
import de.dorrora.si3.server.actors.Message
import de.dorrora.si3.server.actors.core.MasterActor
import de.dorrora.si3.server.api.GCPStatus
import org.apache.pekko.actor.{ActorRef, Props, Terminated, Timers}

import java.nio.ByteBuffer
import java.nio.file.{Files, Path}
import java.time.Instant
import java.time.temporal.ChronoUnit
import scala.collection.mutable
import scala.concurrent.ExecutionContextExecutor
import scala.concurrent.duration.DurationInt
import scala.jdk.CollectionConverters._
import scala.util.Using

object GCPPages {
  def props(pgCounter: PageCounter, conf: GCPConnectorConfig, gcp: GCP, pagesProgressLogger: PageFilesTracker.ProgressLogger): Props =
    Props(new Master(pgCounter = pgCounter, conf = conf, gcp = gcp, pagesProgressLogger = pagesProgressLogger))

  class Master (
                 pgCounter: PageCounter,
                 conf: GCPConnectorConfig,
                 gcp: GCP,
                 pagesProgressLogger: PageFilesTracker.ProgressLogger,
               ) extends MasterActor with Timers {
    import context._

    /**
     * FIFO shared by upload and purge jobs and handed out one at a time on GimmeWork, so queued
     * purges wait behind earlier uploads and the reverse.
     */
    val pendingPages: mutable.Queue[WorkType] = mutable.Queue.empty
    /**
     * Ids for which exactly one of PageBodyFinished or PageContentFinished has arrived; the second
     * notice removes the id and queues its upload.
     */
    val notReadyPages: mutable.Set[Int] = SetMut.empty

    /**
     * Filled only by the startup scan, so it measures progress of the initial backlog; pages
     * finished later are never added. It is cleared once every startup page has been uploaded.
     */
    val pagesToUpload: mutable.Set[Int] = mutable.HashSet.empty
    /**
     * Number of startup pages uploaded so far. It is never reset, so after pagesToUpload is
     * cleared the status keeps showing the final count.
     */
    var synchronizedPagesCount: Int = 0

    /**
     * Ids whose content or body upload threw; the periodic FailedFilesReUpload timer re-queues
     * them all and empties this buffer.
     */
    val failedPages: mutable.ListBuffer[Int] = mutable.ListBuffer.empty

    val workersCount: Int = 4
    val workers: mutable.Set[ActorRef] = mutable.Set.empty

    /**
     * Ids that are queued or currently uploading. A success or failure message removes the id, and
     * the finish handlers use it to ignore duplicate notices.
     */
    val uploads: mutable.Set[Int] = SetMut.empty

    // also read by the workers' doWork, hence a concurrent set
    val inUse: mutable.Set[Int] = java.util.concurrent.ConcurrentHashMap.newKeySet[Int]().asScala
    /**
     * Ids uploaded successfully whose local files still have to be removed; an id stays here while
     * inUse holds it and is retried on the next successful upload.
     */
    val toDel: mutable.Set[Int] = SetMut.empty

    override def preStart(): Unit = {
      log.debug("GCP pages started")

      // The fast listing yields file names directly. When it is unavailable, the fallback walks
      // the directory, skips sub-directories and keeps only each entry's file name.
      val list = FastdirFilesRetrieving
        .getFilesIterWithSmClientPath(conf.pageDir, conf.smClientDir,
          FastdirFilesRetrieving.GetFileName)(path => Some(path))
        .getOrElse {
          Using.resource(DirectoryIter(conf.pageDir, "*", path => !Files.isDirectory(path))) { s =>
            FixedIterator.strict[Path, String](s.asScala)(_.getFileName.toString)
          }
        }

      // Scan dir
      // upload files if needed
      calculatePagesDirSize()
      // The id is the file name up to its first dot, so "12.pg" and "12.pgc" both give 12, and the
      // pagesToUpload check queues a single UploadPage per id. Names without a numeric prefix
      // throw NumberFormatException and are skipped.
      list.foreach( fileName =>
        try {
          val i = fileName.takeWhile(_!='.').toInt
          if(!pagesToUpload.contains(i)) {
            pendingPages.enqueue(UploadPage(i))
            uploads.add(i)
            pagesToUpload.add(i)
          }
        } catch {
          case _: NumberFormatException => //maybe a tmp file.
          case _: java.nio.file.NoSuchFileException => //ignore.
        })
      log.debug(s"Pending pages to upload: ${uploads.size}")

      // From here on both the query handlers and the upload coordination handlers are active. The
      // queued uploads do not start yet, because workers only ask for work after a WorkAvailable.
      become(receive orElse uploading)

      // start workers
      for (n <- 1 to workersCount)
        // Each worker receives this actor's doWork and runs it on its own thread; it announces
        // itself with RegisterWorker, which the uploading handlers record and watch.
        actorOf(Props(new Worker(n, self, doWork)))

    }

    override def postStop(): Unit = {
      log.debug("GCP pages stopped")
    }

    /**
     * handling actor messages
     */
    override def receive: Receive = {
      // Every query handler answers through m.success or m.failure, so an exception reaches the
      // asker instead of escaping the actor.
      case m@IsPageBodyExist(id) =>
        try {
          m.success(doesPageBodyExist(id))
        } catch {
          case e: Throwable => m.failure(e)
        }
      case m@IsPageContentExist(id) =>
        try {
          m.success(doesPageContentExist(id))
        } catch {
          case e: Throwable => m.failure(e)
        }
      // maxPage of -1 means no upper bound; see getListOfPages for the rules on local ids and
      // time.
      case m@GetPagesList(time, maxPage, localPages) =>
        try {
          m.success(getListOfPages(localPages, maxPage, time))
        } catch {
          case e: Throwable => m.failure(e)
        }
      case m@GetPagesMetaInfo(time, localPages) =>
        try {
          val map = getPagesMetaInfo(localPages, time)

          // An entry is kept if either half changed after the time. For example, with time 100 an
          // entry whose content changed at 90 and body at 120 is kept.
          val list = (time match // filter map by time
          {
            case Some(time) => map.filter { x => // only select those which are newer than the timestamp
              (x._2.pgcMeta != null && x._2.pgcMeta.lastModified.isAfter(time)) || (x._2.pgMeta != null && x._2.pgMeta.lastModified.isAfter(time))
            }
            case None => map
          })
            .toSeq.map { // fill in hash and chunk count
            kv =>
              // One remote header read per remaining page; a null result leaves the content meta
              // exactly as listed, without hash or chunk count.
              val x = getHashAndChunks(kv._1)

              val v = if (kv._2.pgcMeta != null && x != null)
                PageMetaInfoV1(
                  kv._1,
                  None,
                  kv._2.pgcMeta.copy(
                    passHash = x._1,
                    chunks = x._2
                  ),
                  kv._2.pgMeta
                )
              else
                kv._2

              kv._1 -> v
          }
          m.success(mutable.Map(list: _*))
        } catch {
          case e: Throwable => m.failure(e)
        }
      case m@GetPageMetaInfo(id) =>
        try {
          m.success(getPageMetaInfo(id))
        } catch {
          case e: Throwable => m.failure(e)
        }
      case m@GetTrashPagesList() =>
        try {
          m.success(getTrashPages())
        } catch {
          case e: Throwable => m.failure(e)
        }
      // None tells the caller to read the local body file. The id then goes into inUse, so the
      // upload and the local deletion wait until ReleasePage. A remote read returns the client and
      // the blob size, and an empty key falls back to the default body key for the id.
      case m@CreatePageBodyReader(id, key) =>
        if (Files.exists(conf.pageBodyPath(id))) {
          inUse.add(id)
          m.success(None)
        } else {
          try {
            val key1 = if (key.nonEmpty) key else gcp.pageBodyKey(id)
            val blob = gcp.client.get(BlobId.of(gcp.bucket, key1))

            m.success(Some((gcp, blob.getSize: Long)))
          } catch {
            case e: Throwable => m.failure(e)
          }
        }
      // Replies success even if the id was not in use, so releasing twice is harmless.
      case m@ReleasePage(id) =>
        if (inUse.contains(id)) {
          inUse.remove(id)
          m.success(())
        } else {
          m.success(())
        }
      case m@CreatePageContentLoader() =>
        m.success(Some(gcp))
      case m@PurgePageTrash(timestamp, pageTrack, pageFilesTracker, pageCorruptionsStore, objectCorruptionsStore, force) =>
        try {
          m.success(purgeTrash(timestamp, pageTrack, pageFilesTracker, pageCorruptionsStore, objectCorruptionsStore, force))
        } catch {
          case e: Throwable => m.failure(e)
        }
      // A local file in the page directory is uploaded straight to trash; otherwise the bucket
      // object is copied server-side. In both cases the original stays in place.
      case m@CopyPageToTrash(id, suffix, when) =>
        try {
          val origin = conf.pageDir.resolve(id + "." + suffix)
          if (Files.exists(origin))
            copyLocalPageToTrash(id, suffix, when, origin)
          else
            copyPageToTrash(id, suffix, when)
          m.success(())
        } catch {
          case e: Throwable => m.failure(e)
        }
      // Same choice between a local file and a bucket object as for copying, but the original is
      // removed and the number of bytes freed is returned.
      case m@MovePageToTrash(id, suffix, when, _) =>
        try {
          val origin = conf.pageDir.resolve(id + "." + suffix)
          val r = if (Files.exists(origin))
            moveLocalPageToTrash(id, suffix, when, origin, isCorrupted = false)
          else
            moveToTrash(id, suffix, when, isCorrupted = false)
          m.success(r)
        } catch {
          case e: Throwable => m.failure(e)
        }
      // Removes the local file if it exists, otherwise the bucket object, and returns the bytes
      // freed without touching the trash.
      case m@DeletePageWithoutMovingToTrash(id, suffix) =>
        try {
          val origin = conf.pageDir.resolve(id + "." + suffix)
          val r = if (Files.exists(origin))
            deleteLocalPageWithoutMovingToTrash(id, suffix, origin)
          else
            deletePageWithoutMovingToTrash(id, suffix)
          m.success(r)
        } catch {
          case e: Throwable => m.failure(e)
        }
      case m@FindOldestPageInTrash(id) =>
        try {
          m.success(findOldestPageInTrash(id))
        } catch {
          case e: Throwable => m.failure(e)
        }
      // Before restoring, the version currently in the page slot, whether a local file or a bucket
      // object, is moved to trash under `when`, flagged as corrupted if requested. recoverPage
      // then replies to m itself, so the handler has no success call.
      case m@RecoverPageFromTrash(id, pageKeyWithTimeStamp, when, suffix, isCorrupted, _) =>
        try {
          val origin = conf.pageDir.resolve(id + "." + suffix)
          if (Files.exists(origin))
            moveLocalPageToTrash(id, suffix, when, origin, isCorrupted)
          else if (if (suffix == "pg") doesPageBodyExist(id) else doesPageContentExist(id))
            moveToTrash(id, suffix, when, isCorrupted)
          recoverPage(id, pageKeyWithTimeStamp, suffix, m)
        } catch {
          case e: Throwable => m.failure(e)
        }

      // Example: bucket names 3.pg, 3.pgc and 7.pgc give maxPage 7, and the page counter is raised
      // to 7 only if it is lower. An empty bucket gives 0. The summed sizes of all page objects
      // are added to the pages tracker and returned.
      case m@UpdatePagesDirTracker() =>
        try {
          val pages = getAllPages()

          // update the page counter
          val maxPage = pages.map(x => parsePageId(x.getName)).maxOption.getOrElse(0)

          if (pgCounter.get() < maxPage)
            pgCounter.setPage(maxPage)

          // update the dir tracker
          val size = pages.foldLeft(0L)((a, b) => a + (b.getSize: Long))
          PagesDirTracker.plus(size)
          m.success(size)
        } catch {
          case e: Throwable => m.failure(e)
        }
      // Adds the summed size of every trash object to the trash tracker and returns it.
      case m@UpdateTrashDirTracker() =>
        try {
          val pages = getAllTrashPages()
          val size = pages.foldLeft(0L)((a, b) => a + (b.getSize: Long))
          TrashDirTracker.plus(size)
          m.success(size)
        } catch {
          case e: Throwable => m.failure(e)
        }
      // Wakes all workers so they start pulling the startup backlog, then arms a one-shot timer
      // that starts the hourly retry of failed uploads thirty minutes later.
      case m: StartUploading =>
        workers.foreach(_ ! WorkAvailable)
        timers.startSingleTimer(FileUploadingTimerKey, FailedFilesReUploadStart, 30.minutes)
        m.success(true)

      case FailedFilesReUploadStart =>
        logger.debug("Started periodic timer for failed pages uploading")
        // Uses the same timer key as the one-shot timer, so the periodic timer takes its place.
        timers.startTimerWithFixedDelay(FileUploadingTimerKey, FailedFilesReUpload, 60.minutes)

      case FailedFilesReUpload =>
        // Failed ids go back into the queue and into uploads, so duplicate finish notices for them
        // are rejected again while they wait.
        if (failedPages.nonEmpty) {
          logger.warn("Failed page uploads count: {}. Started re-uploading...", failedPages.size)
          for (pageId <- failedPages) {
            pendingPages.enqueue(UploadPage(pageId))
            uploads.add(pageId)
          }
          failedPages.clear()
          workers.foreach(_ ! WorkAvailable)
        } else
          logger.debug("No failed page uploads found")

      // Reaching the bucket is the connectivity test. Any error still produces a successful reply,
      // reporting connected = false with the error text and the current upload status.
      case m@GCPStoreSyncStatus(opts, _) =>
        val msg = m.m.asInstanceOf[Message[GCPStatus]]
        try {
          /*
           * test the access to the bucket, an error is thrown if not accessible
           */
          val bucket = gcp.client.get(gcp.bucket)
          val connected = bucket != null && bucket.exists()
          msg.success(GCPStatus(connected = connected, error = None, opts = Some(opts), uploadingStatus = formatUploadingStatus))
        } catch {
          case e: Throwable =>
             msg.success(GCPStatus(connected = false, error = Some(e.getMessage), opts = Some(opts), uploadingStatus = formatUploadingStatus))
        }

      case m@GCPStoreSyncStatusMin(_, _) =>
        val msg = m.m.asInstanceOf[Message[Option[GCPStatus.Min]]]
        try {
          /*
           * test the access to the bucket, an error is thrown if not accessible
           */
          val bucket = gcp.client.get(gcp.bucket)
          val connected = bucket != null && bucket.exists()
          msg.success(Some(GCPStatus.Min(connected = connected, error = None, bucket = gcp.bucket, uploadingStatus = formatUploadingStatus)))
        } catch {
          case e: Throwable =>
             msg.success(Some(GCPStatus.Min(connected = false, error = Some(e.getMessage), bucket = gcp.bucket, uploadingStatus = formatUploadingStatus)))
        }

    }

    /**
     * Coordination between the Master and its workers: registration, handing out work and
     * collecting upload results.
     */
    def uploading: Receive = {
      case RegisterWorker(worker) =>
        log.info(s"worker $worker registered")
        context.watch(worker)
        workers += worker

      case Terminated(worker) =>
        log.info(s"worker $worker died - taking off the set of workers")
        workers.remove(worker)

      // With an empty queue nothing is sent back, so the worker stays idle until the next
      // WorkAvailable.
      case GimmeWork =>
        if (pendingPages.nonEmpty) {
          val workType = pendingPages.dequeue()
          sender() ! Work(workType)
        }

      // A finish notice for an id already queued or uploading is only logged; it is not counted
      // toward notReadyPages.
      case PageContentFinished(pageId) if uploads.contains(pageId) => logger.error("Page p:{} is already in uploading queue", pageId)
      case PageContentFinished(pageId) =>
        logger.debug("Page p:{} content finished", pageId)
        // Example for page 9: body finished first puts 9 into notReadyPages; content finished
        // later removes it, queues UploadPage(9) and wakes the workers.
        if (notReadyPages.contains(pageId)) {
          notReadyPages.remove(pageId)
          pendingPages.enqueue(UploadPage(pageId))
          uploads.add(pageId)
          workers.foreach(_ ! WorkAvailable)
        } else {
          notReadyPages.addOne(pageId)
        }

      case PageBodyFinished(pageId) if uploads.contains(pageId) => logger.error("Page p:{} is already in uploading queue", pageId)
      case PageBodyFinished(pageId) =>
        logger.debug("Page p:{} body finished", pageId)
        if (notReadyPages.contains(pageId)) {
          notReadyPages.remove(pageId)
          pendingPages.enqueue(UploadPage(pageId))
          uploads.add(pageId)
          workers.foreach(_ ! WorkAvailable)
        } else {
          notReadyPages.addOne(pageId)
        }

      // The id leaves uploads, so new finish notices are accepted again, and the hourly timer
      // retries it from failedPages.
      case ContentUploadFailed(pageId) =>
        uploads.remove(pageId)
        failedPages.addOne(pageId)

      case BodyUploadFailed(pageId) =>
        uploads.remove(pageId)
        failedPages.addOne(pageId)

      // The requeued job is not announced with WorkAvailable; a worker picks it up on its next
      // GimmeWork.
      case RequeueWork(w) =>
        pendingPages.enqueue(w)

      // Counts toward progress only if the id was part of the startup backlog. For example, with 3
      // startup pages the third success makes the count equal the set size and clears the set; the
      // local files are then removed if not in use.
      case BodyUploadSucceeded(pageId) =>
        uploads.remove(pageId)
        toDel.add(pageId)
        if(pagesToUpload.contains(pageId))
          synchronizedPagesCount += 1
        if (synchronizedPagesCount == pagesToUpload.size)
          pagesToUpload.clear()
        checkForDeletion()
    }

    /**
     * Both messages are handled by this actor after preStart returns, through the
     * UpdatePagesDirTracker and UpdateTrashDirTracker cases, which add the bucket's sizes to the
     * trackers.
     */
    private def calculatePagesDirSize(): Unit = {
      logger.debug("Calculating Azure Blob pages directory size...")
      self ! UpdatePagesDirTracker()
      self ! UpdateTrashDirTracker()
    }

    /**
     * Runs on a worker thread, not the Master's. It only reads inUse, which is a concurrent set,
     * and reports back through messages to the Master.
     */
    private def doWork(work: Work, number: Int): Unit = {
      work.work match {
        case UploadPage(pageId) =>
          // A page held by a local reader is not uploaded now; it goes back to the queue so the
          // upload, and the deletion after it, wait until ReleasePage.
          if (!inUse(pageId))
            uploadPage(pageId)
          else {
            self ! RequeueWork(UploadPage(pageId))
            logger.warn("Page p:{} can not be uploaded now, it is in use by another service", pageId)
          }
        // Purge jobs come from purgeTrash and delete one trash object each.
        case PurgePage(key, size) => deletePage(key, size)
        case _ => fail("Expected to get page related job")
      }
    }

    /**
     * The storage client returns null for a missing object, which counts as absent; other errors
     * are logged and rethrown to the asker.
     */
    private def doesPageContentExist(pageId: Int): Boolean = {
      try {
        logger.debug("Check if page content p:{} exists", pageId)
        val blob = gcp.client.get(BlobId.of(gcp.opts.bucket, gcp.pageContentKey(pageId)))
        val exists = blob != null && blob.exists()
        logger.debug("Successfully checked if page content p:{} exists. Exists: {}", pageId, exists)
        exists
      } catch {
        case e: Throwable =>
          logger.error("Unexpected error during check of page p:{} content existence. Error {}", pageId, e.toString)
          throw e
      }
    }

    private def doesPageBodyExist(pageId: Int): Boolean = {
      try {
        logger.debug("Check if page body p:{} exists", pageId)
        val blob = gcp.client.get(BlobId.of(gcp.opts.bucket, gcp.pageBodyKey(pageId)))
        val exists = blob != null && blob.exists()
        logger.debug("Successfully checked if page body p:{} exists. Exists: {}", pageId, exists)
        exists
      } catch {
        case e: Throwable =>
          logger.error("Unexpected error during check of page p:{} body existence. Error {}", pageId, e.toString)
          throw e
      }
    }

    /**
     * Looks for the oldest complete pair of body and content copies of a page in trash, leaving
     * out any copy whose name marks it corrupted.
     */
    private def findOldestPageInTrash(pageId: Int): ItemForRecovery = {
      try {
        logger.debug("List pages in trash to find the oldest page in trash")

        // The trailing dot keeps page 5 from also matching the trash copies of page 50.
        val prefix = gcp.pageTrashPrefix + pageId + "."
        val pages = gcp.client.list(gcp.bucket, BlobListOption.prefix(prefix))
          .iterateAll().asScala
        logger.debug("Successfully collected {} pages", pages.size)

        val (pgcList, pgList) =
          pages
            .toList
            .filterNot(_.getName.contains("corrupted"))
            .partition(_.getName.contains(".pgc."))

        val contentTimestamps = pgcList
          .map(_.getName.stripPrefix(prefix + "pgc."))
          .toSet

        // Keeps only body copies whose suffix after "pg." also exists as a content suffix after
        // "pgc.". For example, with 5.pg.100, 5.pgc.100 and 5.pg.200, only 5.pg.100 qualifies. The
        // earliest update time, in seconds, wins.
        val result = pgList
          .filter(item => contentTimestamps.contains(item.getName.stripPrefix(prefix + "pg.")))
          .sortWith {
            (a, b) =>
              a.getUpdateTimeOffsetDateTime.toEpochSecond < b.getUpdateTimeOffsetDateTime.toEpochSecond
          }
          .headOption

        // With no complete pair, the result holds empty strings for the keys.
        val oldestPage = result
          .map(item => ItemForRecovery(pageId, item.getName.stripPrefix(prefix + "pg."), item.getName.replace(".pg.", ".pgc."), item.getName, isLocal = false))
          .getOrElse(ItemForRecovery(pageId, "", "", "", isLocal = false))

        logger.info("Successfully got the oldest page {}", oldestPage)
        oldestPage
      } catch {
        case e: Throwable =>
          logger.error("Failed to find the oldest page in trash. Error: {}", e.toString)
          throw e
      }
    }

    private def parsePageName(name: String) = name.stripPrefix(gcp.pagePrefix)

    /**
     * Example: the page prefix followed by "12.pgc" gives 12; a non-numeric name throws
     * NumberFormatException, which the callers pass on to the asker.
     */
    private def parsePageId(name: String): Int =  parsePageName(name).takeWhile(_!='.').toInt

    /**
     * Returns list of page ids.
     *
     * @param localPages - list of page ids, which should be excluded from the result list
     * @param maxPage    - the maximum accepted page id, every page exceeding this limit will be excluded, if this number is -1, it will be ignored
     * @return list of available page ids
     */
    private def getListOfPages(localPages: Set[Int], maxPage: Int, time: Option[Instant]): List[Int] = {
      try {
        logger.debug("Get list of pages. Max page: {}; Time: {}", maxPage, time)

        val pages = getAllPages()

        val pageIds = pages
          .filter { x =>
            val pageName = parsePageName(x.getName)
            val pageId = parsePageId(x.getName)
            // Only content objects name a page. Example: with maxPage 10 and localPages {7},
            // "7.pgc" and "12.pgc" are dropped, "3.pgc" is kept and "3.pg" never counts.
            val isPageValid = !localPages.contains(pageId) && pageName.endsWith(".pgc") && (maxPage == -1 || pageId <= maxPage)
            val isTimeValid = time match {
              // Update time is compared at whole-second precision and must be strictly after the
              // given time.
              case Some(value) => Instant.ofEpochSecond(x.getUpdateTimeOffsetDateTime.toEpochSecond).isAfter(value)
              case None => true
            }
            isPageValid && isTimeValid
          }
          .map(x => parsePageId(x.getName))
          .toList

        logger.debug("Returned pages are {}", pageIds.size)
        pageIds
      } catch {
        case e: Throwable =>
          logger.error("Failed to get list of pages. Error: {}", e.toString)
          throw e
      }
    }

    /**
     * Builds one PageMetaInfoV1 per id from the listing by merging the body and content objects in
     * whatever order they appear; a half that has no object stays null.
     */
    private def getPagesMetaInfo(localPages: Set[Int], time: Option[Instant]): mutable.Map[Int, PageMetaInfoV1] = {
      try {
        logger.debug("Get list of pages meta data. Time: {}", time)

        def parsePageName(name: String) = name.stripPrefix(gcp.pagePrefix)
        def parsePageId(name: String) = parsePageName(name).takeWhile(_!='.').toInt

        val pages = getAllPages()
        // Counts the listing as pairs, because progress is reported only for content objects.
        val totalCount : Double = pages.size / 2.0
        var done : Long = 0
        var nextPercentStep : Long = 0
        // True below 50 000 expected pages: progress is then reported about every 10%, and above
        // that every 500 content objects.
        val isLogByPercent = (totalCount / 100.0).toLong < 500

        val map = MapMut.empty[Int, PageMetaInfoV1]

        map.synchronized({
          pages.foreach((page: Blob) => {
            val pageName = parsePageName(page.getName)
            val pageId = parsePageId(page.getName)
            if (pageName.endsWith(".pgc")) {
              val pgc = PageContentMeta(pageId, None, None, page.getSize, Instant.ofEpochSecond(page.getUpdateTimeOffsetDateTime.toEpochSecond).truncatedTo(ChronoUnit.SECONDS))
              // if the page is already in the map, update the entry, else insert a new one
              if (map.contains(pageId)) {
                val existing = map(pageId)
                map.update(pageId, existing.copy(
                  pgcMeta = pgc
                ))
              } else {
                map.put(pageId, PageMetaInfoV1(pageId, None, pgc, null))
              }
              // progress is published for content files only
              done += 1
              if (totalCount != 0) {
                if (totalCount <= 10) {
                  pagesProgressLogger.logAndPublish(done, totalCount, "Loading GCP remote pages")
                } else {
                  if (isLogByPercent) {
                    // Example with 200 pages: object 1 gives 0.5%, which is above 0, so it is
                    // reported and the step moves to 10. The next report is at object 21, since 20
                    // gives exactly 10, which is not above 10.
                    if (done / totalCount * 100 > nextPercentStep) {
                      pagesProgressLogger.logAndPublish(done, totalCount, "Loading GCP remote pages")
                      nextPercentStep += 10
                    }
                  } else if (done % 500 == 0) {
                    pagesProgressLogger.logAndPublish(done, totalCount, "Loading GCP remote pages")
                  }

                }
              }
            } else {
              // if the page is already in the map, update the entry, else insert a new one
              val pg = PageBodyMeta(pageId, page.getSize, Instant.ofEpochSecond(page.getUpdateTimeOffsetDateTime.toEpochSecond).truncatedTo(ChronoUnit.SECONDS))
              if (map.contains(pageId)) {
                val existing = map(pageId)
                map.update(pageId, existing.copy(
                  pgMeta = pg
                ))
              } else {
                map.put(pageId, PageMetaInfoV1(pageId, None, null, pg))
              }
            }
          })
        })

        logger.debug("Returned pages are {}", pages.size)
        map
      } catch {
        case e: Throwable =>
          logger.error("Failed to get list of pages. Error: {}", e.toString)
          throw e
      }
    }

    /**
     * Reads the start of the content object's header to get the chunk count and the pass hash. Any
     * failure, including a wrong magic, returns null, which callers treat as "keep the content
     * meta without these fields".
     */
    private def getHashAndChunks(pageId: Int): (Option[Hash], Option[Short]) = {
      try {
        val blobId = BlobId.of(gcp.bucket, gcp.pageContentKey(pageId))

        //magic, chunk, hash
        val byteBuffer = ByteBuffer.wrap(new Array[Byte](2 + 2 + 20 + 1))

        Using(gcp.client.reader(blobId)) {
          reader => {
            reader.seek(0)
            reader.read(byteBuffer)
          }
        }

        val buffer = BBuffer(byteBuffer)
        buffer.flip()

        checkPageContentMagic(pageId, buffer.getShort())

        val amount = buffer.getShort()

        // After the magic and chunk count a full read leaves 21 bytes, so the 20 hash bytes are
        // taken; a read that leaves fewer than 20 gives no hash but keeps the chunk count.
        val passHash = if (buffer.remaining() < 20) None else Hash.optional(buffer.get(20))

        (passHash, Some(amount))
      } catch {
        case _: Throwable => null
      }
    }

    /**
     * Three separate remote calls. Any part that fails is null, and an unexpected error gives an
     * entry whose two halves are both null.
     */
    private def getPageMetaInfo(pageId: Int): PageMetaInfoV1 = {
      try {
        val pageContent = getPageContentMeta(pageId)
        val pageHashAndChunks = getHashAndChunks(pageId)
        val pageBody = getPageBodyMeta(pageId)
        PageMetaInfoV1(
          pageId,
          None,
          if (pageHashAndChunks != null && pageContent != null) pageContent.copy(
            chunks = pageHashAndChunks._2,
            passHash = pageHashAndChunks._1
          ) else pageContent,
          pageBody
        )
      } catch {
        case e: Throwable =>
          logger.error("Unexpected error during page p:{} meta info loading. Error: {}", pageId, e.toString)
          PageMetaInfoV1(pageId, None, null, null)
      }
    }

    /**
     * Returns null on any failure, including a missing object, whose null blob makes getSize
     * throw.
     */
    private def getPageContentMeta(pageId: Int): PageContentMeta = {
      try {
        val blob = gcp.client.get(BlobId.of(gcp.bucket, gcp.pageContentKey(pageId)))
        PageContentMeta(pageId, None, None, blob.getSize, Instant.ofEpochSecond(blob.getUpdateTimeOffsetDateTime.toEpochSecond).truncatedTo(ChronoUnit.SECONDS))
      } catch {
        case _: Throwable => null
      }
    }

    private def getPageBodyMeta(pageId: Int): PageBodyMeta = {
      try {
        val blob = gcp.client.get(BlobId.of(gcp.bucket, gcp.pageBodyKey(pageId)))
        PageBodyMeta(pageId, blob.getSize, Instant.ofEpochSecond(blob.getUpdateTimeOffsetDateTime.toEpochSecond).truncatedTo(ChronoUnit.SECONDS))
      } catch {
        case _: Throwable => null
      }
    }

    /**
     * Lists every object under the page prefix, body and content alike, as a full list.
     */
    private def getAllPages(): List[Blob] = {
      try {
        logger.debug("Collect list of pages")
        val pages = gcp.client.list(gcp.bucket, BlobListOption.prefix(gcp.pagePrefix))
          .iterateAll()
          .asScala
          .toList
        logger.debug("All pages in store are {}", pages.size)
        pages
      } catch {
        case e: Throwable =>
          logger.error("Failed to get list of pages. Error: {}", e.toString)
          throw e
      }
    }

    /**
     * Content copies in trash name the page; the id is the part before the first dot after the
     * trash prefix.
     */
    private def getTrashPages(): List[Int] = {
      def parsePageName(name: String) = name.stripPrefix(gcp.pageTrashPrefix)
      def parsePageId(name: String) =  parsePageName(name).takeWhile(_!='.').toInt

      getAllTrashPages()
        .filter(p => parsePageName(p.getName).contains(".pgc"))
        .map(p => parsePageId(p.getName))
    }

    private def getAllTrashPages(): List[Blob] = {
      try {
        logger.debug("Collect trash pages")
        val pages = gcp.client.list(gcp.bucket, BlobListOption.prefix(gcp.pageTrashPrefix)).iterateAll().asScala.toList
        logger.debug("Collected {} pages from trash {}", pages.size, pages.size)
        pages
      } catch {
        case e: Throwable =>
          logger.error("Failed to get all trash pages. Error: {}", e.toString)
          throw e
      }
    }

    /**
     * Content is uploaded before the body, and a content failure skips the body. Success is
     * reported whenever neither step throws, even if a local file was missing and only a warning
     * was logged.
     */
    private def uploadPage(pageId: Int): Unit = {
      try {
        uploadPageContent(pageId)
        uploadPageBody(pageId)
        self ! BodyUploadSucceeded(pageId)
      } catch {
        case e: Throwable =>
          logger.error("Unexpected error during page p:{} body file upload. Error: {}", pageId, e.toString)
      }
    }

    private def uploadPageBody(pageId: Int): Unit = {
      // The whole file is read into memory and sent as one object, replacing any object with that
      // key.
      if (Files.exists(conf.pageBodyPath(pageId))) {
        try {
          logger.debug("Started uploading page body file for page {}", pageId)
          val blobId = BlobId.of(gcp.bucket, gcp.pageBodyKey(pageId))
          val blobInfo = BlobInfo.newBuilder(blobId).build
          gcp.client.create(blobInfo, Files.readAllBytes(conf.pageBodyPath(pageId)))
          logger.info("Page body {} is successfully uploaded", pageId)
        } catch {
          case e: Throwable =>
            // Tells the Master to move the id to failedPages before rethrowing, so uploadPage
            // skips the success message.
            self ! BodyUploadFailed(pageId)
            throw e
        }
      } else {
        logger.warn("Page {} body file  is missing. Nothing to upload", pageId)
      }
    }

    private def uploadPageContent(pageId: Int): Unit = {
      if (Files.exists(conf.pageContentPath(pageId))) {
        try {
          logger.debug("Started uploading page content file for page {}", pageId)
          val blobId = BlobId.of(gcp.bucket, gcp.pageContentKey(pageId))
          val blobInfo = BlobInfo.newBuilder(blobId).build
          gcp.client.create(blobInfo, Files.readAllBytes(conf.pageContentPath(pageId)))
          logger.info("Page content {} is successfully uploaded", pageId)
        } catch {
          case e: Throwable =>
            self ! ContentUploadFailed(pageId)
            throw e
        }
      } else {
        logger.warn("Page {} content file is missing", pageId)
      }
    }

    /**
     * Example with 3 startup pages: "Uploading pages(2/3)" after two successes and "Finished
     * pages(3/3)" once the set is cleared. "Finished" alone means no startup backlog ever existed.
     */
    private def formatUploadingStatus =
      if (pagesToUpload.isEmpty && synchronizedPagesCount == 0)
        "Finished"
      else if (pagesToUpload.isEmpty && synchronizedPagesCount != 0)
        s"Finished pages($synchronizedPagesCount/$synchronizedPagesCount)"
      else
        s"Uploading pages($synchronizedPagesCount/${pagesToUpload.size})"

    private def checkForDeletion(): Unit = {
      // Iterates over a copy because ids are removed from toDel inside the loop; ids still in use
      // stay for a later pass.
      toDel.toList.foreach(p => {
        if (!inUse(p)) {
          if (Files.exists(conf.pageBodyPath(p)))
            Files.delete(conf.pageBodyPath(p))
          if(Files.exists(conf.pageContentPath(p)))
            Files.delete(conf.pageContentPath(p))
          toDel.remove(p)
        }
      })
    }

    /**
     * Failures are only logged, and the trash tracker is reduced only when the delete call
     * returns.
     */
    private def deletePage(name: String, size: Long): Unit = {
      try {
        logger.debug("Delete page {}; size: {}", name, size)
        gcp.client.delete(gcp.bucket, name)
        logger.debug("Successfully deleted page {}; size: {}", name, size)
        TrashDirTracker.minus(size)
      } catch {
        case e: Throwable =>
          logger.error("Failed to delete page from trash {}. Error: {}", name, e.toString)
      }
    }

    /**
     * Delete pages from trash older than the provided timestamp.
     *
     * @param timestamp The timestamp used to find files older than
     */
    private def purgeTrash(timestamp: Instant, pageTrack: PageTrack, pageFilesTracker: PageFilesTracker, pageCorruptionsStore: PageCorruptionsStore, objectCorruptionsStore: ObjectCorruptionsStore, force: Boolean): (Long, Int, Long) = {
      /**
       * allowed to purge if page: - not been deleted in object store, - not updated in object store, - was not corrupted
       *
       * deleted page -> safe to purge if page was checked -> safe to purge if page was not check -> not safe to purge
       *
       * page was updated in object store (pg or pgc files changed) if page was checked before purge -> safe to purge
       * (update remove corrupted state) if page was never checked before purge -> not safe to purge
       *
       * if page was corrupted before -> never safe to purge
       */
      def isAllowedToPurge(pageId: Int): Boolean = {
        // meta is null when the tracker no longer knows the page, which is treated as deleted.
        val meta = pageFilesTracker.getPageMeta(pageId)

        // Lazy because these dereference meta: they are evaluated only after
        // isPageWasCheckedBefore has confirmed that meta and its content meta are non-null.
        lazy val isPgcUnchangedSinceLastCheck =
          meta.pgcMeta.lastModified != null && meta.lastFullCheck.exists(time => time.isAfter(meta.pgcMeta.lastModified))
        lazy val isPgUnchangedSinceLastCheck =
          meta.pgMeta != null && meta.pgMeta.lastModified != null && meta.lastFullCheck.exists(time => time.isAfter(meta.pgMeta.lastModified))

        val isPageWasCheckedBefore = meta != null && meta.pgcMeta != null && meta.pgcMeta.chunks.isDefined && meta.wasAlreadyCheckedBefore
        val isPageDeleted = meta == null
        val isPageDeletedOnGC = pageTrack.isDeleted(pageId)
        val isPageUpdatedOnGc = pageTrack.isUpdated(pageId)
        val isCorrupted = pageCorruptionsStore.corruptedOrBetterToCheckContains(pageId) || objectCorruptionsStore.isPageCorruptedInObjStore(pageId)

        // skip purge if page was updated, or deleted on GC or was corrupted before
        val skipPurge = isPageDeletedOnGC || isPageUpdatedOnGc || isCorrupted

        // Example: last full check at 100, content changed at 90 and body at 95, checked before
        // and not flagged, so the copy is purged. A body change at 110 keeps it.
        val regularCheck = !skipPurge && ((isPageWasCheckedBefore && isPgcUnchangedSinceLastCheck && isPgUnchangedSinceLastCheck) || isPageDeleted)

        // Force ignores history and GC state and keeps only pages flagged as corrupted.
        if(force) {
          // not purge only corrupted files
          !isCorrupted
        } else {
          regularCheck
        }
      }

      try {
        logger.debug("Purge trash. Timestamp {}", timestamp)
        var size = 0L // size of pages to be deleted
        var sizeOfNonPurged = 0L // size of pages will not be deleted
        var countOfNonPurgedFiles = 0
        // Every trash object's size goes to the trash tracker as it is listed; only objects last
        // updated before the timestamp are purge candidates.
        val pages = getAllTrashPages()
          .filter(page => {
            TrashDirTracker.plus(page.getSize, true)
            val updateTime = Instant.ofEpochSecond(page.getUpdateTimeOffsetDateTime.toEpochSecond)
            updateTime.isBefore(timestamp)
          })
        logger.debug("Pages modified after timestamp {} are {}", timestamp, pages.size)

        for (page <- pages) {
          val pageName: String = page.getName.stripPrefix(gcp.pageTrashPrefix)
          try {
            // A copy whose name marks it corrupted is always purged, whatever the page's state.
            if (isAllowedToPurge(pageName.takeWhile(_!='.').toInt)
              // if file is corrupted, delete it from trash directly
              || pageName.contains("corrupted")
            ) {
              pendingPages.enqueue(PurgePage(page.getName, page.getSize))
              size += (page.getSize: Long)
            } else {
              countOfNonPurgedFiles += 1
              sizeOfNonPurged += (page.getSize: Long)
            }
          } catch {
            // A trash name without a numeric id cannot be checked, so it is queued for deletion
            // anyway.
            case _: NumberFormatException =>
              logger.error("Can not parse page id for file {} in /pages-trash dir",pageName)
              pendingPages.enqueue(PurgePage(page.getName, page.getSize))
              size += (page.getSize: Long)
          }
        }
        // Deletion happens later in the workers. The tuple gives the queued bytes, the count of
        // kept copies and their bytes.
        workers.foreach(_ ! WorkAvailable)
        (size, countOfNonPurgedFiles, sizeOfNonPurged)
      } catch {
        case e: Throwable =>
          logger.error("Unexpected error while getting a list of pages from trash. Error: {}", e.toString)
          throw e
      }
    }

    private def copyPageToTrash(id: Int, suffix: String, when: Long): Unit = {
      try {
        val key = if (suffix == "pg") gcp.pageBodyKey(id) else gcp.pageContentKey(id)
        val trashKey = gcp.pageTrashKey(id, suffix, when)
        val blobId = BlobId.of(gcp.bucket, key)
        val trashBlobId = BlobId.of(gcp.bucket, trashKey)

        // An existing trash key means this version was already copied, so nothing is copied or
        // counted twice.
        val trashBlob = gcp.client.get(trashBlobId)
        val isAlreadyInTrash = trashBlob != null
        if (!isAlreadyInTrash) {
          val blob = gcp.client.get(blobId)
          val copyWriter = blob.copyTo(gcp.bucket, trashKey)
          logger.debug("Successfully copied page {} into trash {}", id, trashKey)
          val copiedBlob = copyWriter.getResult()
          val size = copiedBlob.getSize
          TrashDirTracker.plus(size)
        } else {
          logger.info("Page p:{}{}.{} already exists in trash", id, suffix, when)
        }
      } catch {
        case e: Throwable =>
          logger.error("Unexpected error during page {}.{} copying to trash. Error: {}", id, suffix, e.toString)
          throw e
      }
    }

    /**
     * Deletes the bucket object directly and reduces the pages tracker by its size, which is
     * returned.
     */
    private def deletePageWithoutMovingToTrash(id: Int, suffix: String): Long = {
      try {
        val key = if (suffix == "pg") gcp.pageBodyKey(id) else gcp.pageContentKey(id)
        val blob = gcp.client.get(BlobId.of(gcp.bucket, key))
        val size = blob.getSize
        blob.delete()
        PagesDirTracker.minus(size)
        size
      } catch {
        case e: Throwable =>
          logger.error("Unexpected error during page {}.{} delete. Error: {}", id, suffix, e.toString)
          throw e
      }
    }

    private def moveToTrash(id: Int, suffix: String, when: Long, isCorrupted: Boolean): Long = {
      try {
        val key = if (suffix == "pg") gcp.pageBodyKey(id) else gcp.pageContentKey(id)
        val trashKey = gcp.pageTrashKey(id, suffix, when, isCorrupted)
        val blob = gcp.client.get(BlobId.of(gcp.bucket, key))
        val trashBlob = gcp.client.get(BlobId.of(gcp.bucket, trashKey))

        // When a copy already exists in trash, only the original is deleted and the trash tracker
        // is left unchanged.
        val isAlreadyInTrash = trashBlob != null
        if (!isAlreadyInTrash) {
          val copyWriter = blob.copyTo(gcp.bucket, trashKey)
          logger.debug("Successfully copied page {} into trash {}", id, trashKey)
          // The copy finishes before the original is deleted, so a failed copy leaves the page in
          // place.
          val copiedBlob = copyWriter.getResult()
          val size = copiedBlob.getSize
          blob.delete()
          // /pages
          logger.debug("Successfully moved page {} to the trash. Size: {}", id, size)
          PagesDirTracker.minus(size)
          // /pages-trash
          TrashDirTracker.plus(size)
          size
        } else {
          val size = blob.getSize
          blob.delete()
          PagesDirTracker.minus(size)
          size
        }
      } catch {
        case e: Throwable =>
          logger.error("Unexpected error during page {}.{} move. Error: {}", id, suffix, e.toString)
          throw e
      }
    }

    /**
     * Uploads the local file's bytes under the trash key unless that key exists; the local file is
     * kept.
     */
    private def copyLocalPageToTrash(id: Int, suffix: String, when: Long, origin: Path): Unit = {
      try {
        val size = Files.size(origin)
        val trashKey = gcp.pageTrashKey(id, suffix, when)
        val blobId = BlobId.of(gcp.bucket, trashKey)
        val trashBlob = gcp.client.get(blobId)
        val isAlreadyInTrash = trashBlob != null
        if (!isAlreadyInTrash) {
          val blobInfo = BlobInfo.newBuilder(blobId).build
          gcp.client.create(blobInfo, Files.readAllBytes(origin))
          logger.debug("Successfully copied (uploaded) page {} to the trash. Size: {}", id, size)
          TrashDirTracker.plus(size)
        } else {
          logger.info("Page p:{}{}.{} already exists in trash", id, suffix, when)
        }
      } catch {
        case e: Throwable =>
          logger.error("Unexpected error during local page {}.{} copying to trash. Error: {}", id, suffix, e.toString)
          throw e
      }
    }

    private def deleteLocalPageWithoutMovingToTrash(id: Int, suffix: String, origin: Path): Long = {
      try {
        val size = Files.size(origin)
        Files.delete(origin)
        // If the file is still present after the delete, 0 is returned and the pages tracker is
        // not reduced.
        if (Files.exists(origin)) {
          logger.warn("Page p:{} is still exist in /pages after deletion try", id)
          0
        } else {
          logger.debug("Page p:{}.{} was successfully deleted without moving to trash", id, suffix)
          PagesDirTracker.minus(size)
          size
        }
      } catch {
        case e: Throwable =>
          logger.error("Unexpected error during local page {}.{} delete. Error: {}", id, suffix, e.toString)
          throw e
      }
    }

    /**
     * Uploads the local file to trash and then deletes it locally. When a trash copy already
     * exists, only the local delete happens. The bytes freed are returned, or 0 if the file
     * survived the delete.
     */
    private def moveLocalPageToTrash(id: Int, suffix: String, when: Long, origin: Path, isCorrupted: Boolean): Long = {
      try {
        val size = Files.size(origin)
        val trashKey = gcp.pageTrashKey(id, suffix, when, isCorrupted)
        val blobId = BlobId.of(gcp.bucket, trashKey)
        val trashBlob = gcp.client.get(blobId)

        val isAlreadyInTrash = trashBlob != null
        if (!isAlreadyInTrash) {
          logger.info("Move page {} to the trash; suffix: {}; key: {}; when: {}", id, suffix, trashKey, when)
          val blobInfo = BlobInfo.newBuilder(blobId).build
          gcp.client.create(blobInfo, Files.readAllBytes(origin))
          logger.debug("Successfully moved (uploaded) page {} to the trash. Size: {}", id, size)
          TrashDirTracker.plus(size)

          Files.delete(origin)
          if (Files.exists(origin)) {
            logger.warn("Page p:{} is still exist in /pages after deletion try", id)
            0
          } else {
            logger.debug("Page p:{}.{}.{} was successfully deleted", id, suffix, when)
            PagesDirTracker.minus(size)
            size
          }
        } else {
          Files.delete(origin)
          PagesDirTracker.minus(size)
          size
        }
      } catch {
        case e: Throwable =>
          logger.error("Unexpected error during local page {}.{} move. Error: {}", id, suffix, e.toString)
          throw e
      }
    }

    /**
     * Restores one half of a page from its trash key and replies to m with the restored size, or
     * with the error.
     */
    private def recoverPage(pageId: Int, pageKeyWithTimeStamp: String, suffix: String, m: RecoverPageFromTrash): Unit = {
      try {
        val key = gcp.pageTrashPrefix + pageKeyWithTimeStamp

        // Local recovery moves the file out of the local trash directory into the page slot and
        // adjusts both trackers.
        if (m.isLocal) {
          val pathToTmpFile = conf.pageTrashDir.resolve(pageKeyWithTimeStamp)
          val destinationPath = conf.pageDir.resolve(pageId + "." + suffix)

          if (!Files.exists(pathToTmpFile))
            fail("Page p:" + pageKeyWithTimeStamp + " for recovery not find!")

          val size = Files.size(pathToTmpFile)

          PagesDirTracker.plus(size)
          TrashDirTracker.minus(size)

          Files.move(pathToTmpFile, destinationPath)

          // Reports the restored half as finished, so once both halves are back the page is queued
          // for upload like a newly written page.
          if (suffix == "pg")
            self ! PageBodyFinished(pageId)
          else
            self ! PageContentFinished(pageId)

          m.success(size)
        } else {
          logger.info("Recover page {}; pageKeyWithTimeStamp: {}; suffix: {}", pageId, pageKeyWithTimeStamp, suffix)

          // Remote recovery copies the trash object to the live key server-side; the trash copy
          // stays, so only the pages tracker grows.
          val destinationKey = if (suffix == "pg") gcp.pageBodyKey(pageId)
          else gcp.pageContentKey(pageId)

          val blob = gcp.client.get(BlobId.of(gcp.bucket, key))
          val copyWriter = blob.copyTo(gcp.bucket, destinationKey)
          val copiedBlob = copyWriter.getResult
          val size = copiedBlob.getSize
          logger.debug("Succeesfully recovered page {}. Size: {}", pageId, size)
          PagesDirTracker.plus(size)
          m.success(size)
        }
      } catch {
        case e: Throwable =>
          logger.error("Unexpected error during page {} recovering. Error: {}", pageKeyWithTimeStamp, e.toString)
          m.failure(e)
      }
    }

    /**
     * Sent from worker threads to the Master once both content and body uploads returned without
     * an exception.
     */
    case class BodyUploadSucceeded(pageId: Int)

    case class BodyUploadFailed(pageId: Int)

    case class ContentUploadFailed(pageId: Int)

    /**
     * Puts a job back at the end of the queue when its page cannot be handled yet.
     */
    case class RequeueWork(work: WorkType)
  }

  /**
   * Pulls jobs from the master and runs doWork on them one at a time, inside its own message
   * handling.
   */
  class Worker[T] (number: Int, val master: ActorRef, doWork: (Work, Int) => Unit) extends MasterActor {
    implicit val ec: ExecutionContextExecutor = context.dispatcher
    import context._

    /**
     * Registers with the master first, so the master can send it WorkAvailable.
     */
    override def preStart(): Unit = {
      master ! RegisterWorker(self)
      log.debug(s"Worker $number online")

      become(idle)
    }

    override def receive: Receive = {
      case _ => // ignore
    }

    def idle: Receive = {
      case WorkAvailable =>
        master ! GimmeWork
      // The task runs inside this handler. Errors are only logged, and the finally block returns
      // to idle and asks for more, so a worker keeps draining the queue until the master has
      // nothing to give.
      case work: Work =>
        logger.debug("Worker {}: Starting working on a task", number)
        become(working)
        try {
          doWork(work, number)
        } catch {
          case e: Throwable =>
            logger.error("Worker {}: Error happened: {}", number, e.getMessage)
        } finally {
          logger.debug("Worker {}: Finished task", number)
          become(idle)
          master ! GimmeWork
        }
    }

    /**
     * Drops wake-up notices that arrive while a job is marked as running.
     */
    def working: Receive = {
      case WorkAvailable => // ignore
    }
  }
}
