/*
 * Checks one stored object by reading all of its data links, resolving each link against the page
 * store asynchronously, adding up the bytes they reference and comparing that sum with the object
 * size in the header. run holds the object lock only long enough to confirm that the object exists
 * and to open a reader, then passes the reader to processLocalWithCaching. That method reads every
 * link into memory and splits the list into batches. Links within a batch resolve concurrently,
 * and each batch starts only after the previous one finishes. Missing pages and chunks are
 * recorded in the corruption stores and in a shared LinkageConsumer, and the result is chosen from
 * those records and the size comparison.
 */
package de.dorrora.si3.dedup.fsck

import com.typesafe.scalalogging.Logger
import de.dorrora.si3.common.{Execs, Logging, richerLongWrapper, richerJavaCompletableFutureWrapper}
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.chunk.LinkageConsumer
import de.dorrora.si3.connector.api.obj._
import de.dorrora.si3.connector.api.page._

import java.math.RoundingMode
import java.text.DecimalFormat
import java.util.concurrent.CompletionException
import scala.collection.mutable
import scala.concurrent.duration.Duration
import scala.concurrent.{Await, Future}

object AsyncObjectConsistencyCheck {
  sealed trait OCCKMode
  object OCCKMode {
    case object LazyLoading extends OCCKMode
    case object PreLoading extends OCCKMode
    case object AsyncCache extends OCCKMode
    case object NoCaching extends OCCKMode
  }

  lazy val logger: Logger = Logging.newLogger("OCCK")

  /**
   * Wires together the stores, locks and trackers used by the check. workersCount only shrinks the
   * batch size for small objects that are not checked selectively.
   */
  class Impl(factory: ObjectReader.Factory,
             pageContentLoader: PageContentLoader,
             store: PageStore,
             pageLock: PageLock,
             objectLock: ObjectLock,
             corruptsStore: ObjectCorruptionsStore,
             objectTrack: ObjectsTrack,
             pageCorruptionStore: PageCorruptionsStore,
             pageFilesTracker: PageFilesTracker,
             pageTrack: PageTrack,
             workersCount: Int)
            (implicit conf: RepoConfig) extends ObjectConsistencyCheck {

    lazy val logger: Logger = Logging.newLogger("OCCK")

    @volatile var lastItem: String = _

    /**
     * Maps failures to results. A CompletionException becomes ObjectCompletionException on a first
     * attempt and UnexpectedError when retryAttempt is set. Any other throwable becomes
     * UnexpectedError.
     */
    override def run(objectId: String, retryAttempt: Boolean, isSelective: Boolean, occkMode: AsyncObjectConsistencyCheck.OCCKMode): ObjectConsistencyCheck.Result = {
      val start: Long = System.currentTimeMillis()
      logger.info("{} - Object consistency check started", objectId)

      try {
        // The lock is taken on the id returned by waitForObjectDeletion, so it is only acquired
        // after any pending deletion of the object has been waited for.
        objectLock.lock(objectLock.waitForObjectDeletion(objectId), ObjectLock.Lockers.OCCK)
        // The outer catch does not unlock, so a failing existence check must release the lock
        // itself before rethrowing.
        val exists = try factory.hasObject(objectId) catch {
          case t: Throwable =>
            objectLock.unlock(objectId, ObjectLock.Lockers.OCCK)
            throw t
        }
        if (!exists) {
          objectLock.unlock(objectId, ObjectLock.Lockers.OCCK)
          // An object recorded in objectTrack but now absent was removed while the check was
          // running, so it counts as OK rather than Missing.
          if (objectTrack.contains(objectId)) {
            logger.warn("{} - Skipped because it was deleted after OCCK start", objectId)
            ObjectConsistencyCheck.Result.OK
          } else {
            logger.warn("Check for '{}' has not been ran. Object is missing", objectId)
            ObjectConsistencyCheck.Result.Missing
          }
        } else {
          var reader: ObjectReader = null
          try {
            reader = factory.open(objectId)
            // Releasing the lock here means the slow link resolution runs without holding the
            // object lock. The finally unlocks again so the lock is also released if open throws.
            objectLock.unlock(objectId, ObjectLock.Lockers.OCCK)
            processLocalWithCaching(objectId, reader, isSelective, start)
          }
          finally {
            objectLock.unlock(objectId, ObjectLock.Lockers.OCCK)
            if (reader != null) {
              // processLocalWithCaching also closes the reader after draining it, so on the normal
              // path close runs twice.
              reader.close()
            }
          }
        }
      }
      catch {
        case e: CompletionException =>
          logger.error(s"$objectId - request completion exception during object processing. ${dur(start)}", e)
          if (retryAttempt) {
            ObjectConsistencyCheck.Result.UnexpectedError(e)
          } else {
            ObjectConsistencyCheck.Result.ObjectCompletionException(e)
          }
        case t: Throwable =>
          logger.error(s"$objectId - Unexpected error. ${dur(start)}. Error: ${t.toString}", t)
          ObjectConsistencyCheck.Result.UnexpectedError(t)
      }
    }

    /**
     * Formats the milliseconds elapsed since start for log messages.
     */
    private def dur(start: Long): String = {
      (System.currentTimeMillis() - start).humanDuration
    }

    /**
     * Returns MissingData, NotEnoughData, TooManyData, LinkingToCorruptedPage or OK for the object
     * whose links the reader yields.
     */
    private def processLocalWithCaching(id: String, reader: ObjectReader, isSelective: Boolean, start: Long): ObjectConsistencyCheck.Result = {
      val objSize = reader.header.objectSize
      val corrupts = LinkageConsumer.empty

      // Removes the corruption record from an earlier run, so only markCorrupted calls made during
      // this run decide the LinkingToCorruptedPage result.
      if (corruptsStore.contains(id)) {
        corruptsStore.deleteFile(id)
      }

      val objectDataLinkages = mutable.ListBuffer[ObjectDataLinkage]()

      // Reads links until next returns None. The whole list stays in memory because the batch size
      // and the progress percentage depend on the total count.
      def retrieveLinks(): Unit = {
        var option: Option[ObjectDataLinkage] = reader.next()
        while (option.isDefined) {
          objectDataLinkages.addOne(option.get)
          option = reader.next()
        }
      }

      retrieveLinks()
      reader.close()

      // Page ids already found to be absent. Later links to the same page skip the reload attempt
      // and are recorded as missing straight away.
      val missing = mutable.HashSet.empty[Int]
      var processedLinksCount = 0

      // Forces the store to refresh the page and optionally reloads its metadata. It then
      // reprocesses the link with skipPageIndexCheck set, so the second pass cannot return to this
      // branch and loop.
      def reloadPageOnMissingChunks(pageId: Int, linkage: ObjectDataLinkage, updatePageMeta: Boolean): Future[Long] = {
        store.forceUpdate(pageLock.waitForPage(pageId))
        // Load page meta info
        if (updatePageMeta) {
          pageFilesTracker.loadPageMetaData(pageId)
        }
        // try to process link for second time to make sure that this link is broken.
        processLink(linkage, skipPageIndexCheck = true)
      }

      /**
       * Process link.
       *
       * @param linkage             Link to process
       * @param skipPageIndexCheck  When `true` check of page existence in index will be skipped
       * @return                    Total size of data, referenced by provided link.
       */
      def processLink(linkage: ObjectDataLinkage, skipPageIndexCheck: Boolean): Future[Long] = {
        // A page absent from the tracker index gets one chance to be reloaded. The first time such
        // a page is seen and the store still holds it, the reload runs; otherwise the page is
        // recorded as missing and contributes 0 bytes.
        if (!pageFilesTracker.isPageExist(linkage.pageId) && !skipPageIndexCheck) {
          if (!missing.contains(linkage.pageId) && store.contains(pageLock.waitForPage(linkage.pageId))) {
            reloadPageOnMissingChunks(linkage.pageId, linkage, updatePageMeta = true)
          } else {
            // Logs the missing page only if corrupts has not yet recorded it, to avoid repeating
            // the message for every link to that page.
            if (!corrupts.hasPage(linkage.pageId)) {
              logger.error("{} - Missing page p:{}. {}", id, linkage.pageId: Integer, dur(start))
            }
            missing.addOne(linkage.pageId)
            corruptsStore.markCorrupted(id, linkage.pageId)
            pageCorruptionStore.persistSingle(linkage.pageId)
            corrupts.consume(linkage)
            Future.successful(0L)
          }
        } else {
          linkage match {
            case l: LinkToChunkRange =>
              val pageId = l.pageId
              val from = l.fromChunkId
              val to = l.toChunkId

              // A page already flagged in the page corruption store marks the object even if its
              // chunks resolve, which can later yield LinkingToCorruptedPage.
              if (pageCorruptionStore.corruptedContains(pageId)) {
                corruptsStore.markCorrupted(id, pageId)
              }

              store.getAsync(pageLock.waitForPage(pageId))
                .asScala
                .map { page =>
                  // Left carries the chunks of the range that were not found, and each one is
                  // added to corrupts. Right carries the chunks that were found.
                  page.findChunks(from, to) match {
                    case Left(chunks) =>
                      logger.error("{} - Missing chunks p:{} cs:{}. {}", id, pageId, chunks, dur(start))
                      corruptsStore.markCorrupted(id, pageId)
                      chunks.toLinkages(pageId).foreach(corrupts.consume(_, ""))
                      0L
                    case Right(value) =>
                      // The range contributes the sum of its chunks' data sizes. For example,
                      // chunks of 100 and 250 bytes give 350.
                      value.view.map(_.bytesInData).sum.toLong
                  }
                }(Execs.syncEc)
                .recover {
                  // A failed page load marks the page corrupted and contributes 0 bytes but adds
                  // nothing to corrupts. It therefore surfaces as a size mismatch or as
                  // LinkingToCorruptedPage, not as MissingData.
                  case t: Throwable =>
                    logger.error("{} - Unexpected error during page p:{} content loading. Error: {}", id, pageId, t.toString)
                    corruptsStore.markCorrupted(id, pageId)
                    0L
                }(Execs.syncEc)
            case l: LinkToSingleChunk =>
              val pageId = l.pageId
              val chunkId = l.chunkId
              if (pageCorruptionStore.corruptedContains(pageId)) {
                corruptsStore.markCorrupted(id, pageId)
              }
              // A chunk id of -1 is only warned about; the lookup still runs, and a miss is then
              // handled like any other missing chunk.
              if (chunkId == -1) {
                logger.warn("Unexpected chunkId found: -1 of page p:{}", pageId)
              }
              store.getAsync(pageLock.waitForPage(pageId))
                .asScala
                .map { page =>
                  page.findChunk(chunkId) match {
                    case None =>
                      logger.error("{} - Missing chunk p:{} c:{}. {}", id, pageId, chunkId, dur(start))
                      corruptsStore.markCorrupted(id, pageId)
                      corrupts.consume(l)
                      0L
                    case Some(chunk) =>
                      chunk.bytesInData.toLong
                  }
                }(Execs.syncEc)
                .recover {
                  case t: Throwable =>
                    logger.error("{} - Unexpected error during page p:{} content loading. Error: {}", id, pageId, t.toString)
                    corruptsStore.markCorrupted(id, pageId)
                    0L
                }(Execs.syncEc)
            case l: LinkToChunkSegment =>
              val pageId = l.pageId
              val chunkId = l.chunkId
              val offsetFrom = l.offsetFrom
              val offsetTo = l.offsetTo
              if (pageCorruptionStore.corruptedContains(pageId)) {
                corruptsStore.markCorrupted(id, pageId)
              }
              if (chunkId == -1) {
                logger.warn("Unexpected chunkId found: -1 of page p:{}", pageId)
              }
              store.getAsync(pageLock.waitForPage(pageId))
                .asScala
                .map { page =>
                  // Only the chunk's presence is checked. Its size is not compared with the
                  // segment offsets.
                  page.findChunk(chunkId) match {
                    case None =>
                      logger.error("{} - Missing chunk p:{} c:{}. {}", id, pageId, chunkId, dur(start))
                      corruptsStore.markCorrupted(id, pageId)
                      corrupts.consume(l)
                      0L
                    // A segment contributes offsetTo minus offsetFrom. For example, offsets 1024
                    // to 4096 give 3072 bytes.
                    case Some(_) =>
                      (offsetTo - offsetFrom).toLong
                  }
                }(Execs.syncEc)
                .recover {
                  case t: Throwable =>
                    logger.error("{} - Unexpected error during page p:{} content loading. Error: {}", id, pageId, t.toString)
                    corruptsStore.markCorrupted(id, pageId)
                    0L
                }(Execs.syncEc)
            case l: RepetitiveLink =>
              val pageId = l.pageId
              val chunkId = l.chunkId
              val n = l.n
              if (pageCorruptionStore.corruptedContains(pageId)) {
                corruptsStore.markCorrupted(id, pageId)
              }
              store.getAsync(pageLock.waitForPage(pageId))
                .asScala
                .map { page =>
                  page.findChunk(chunkId) match {
                    case None =>
                      logger.error("{} - Missing chunk p:{} c:{}. {}", id, pageId, chunkId, dur(start))
                      corruptsStore.markCorrupted(id, pageId)
                      // A missing repeated chunk is recorded once, as a single-chunk link, however
                      // many repeats the link declares.
                      corrupts.consume(new LinkToSingleChunk(pageId, chunkId))
                      0L
                    // The chunk counts n times. For example, 512 bytes repeated 8 times gives
                    // 4096.
                    case Some(chunk) =>
                      (chunk.bytesInData * n).toLong
                  }
                }(Execs.syncEc)
                .recover {
                  case t: Throwable =>
                    logger.error("{} - Unexpected error during page p:{} content loading. Error: {}", id, pageId, t.toString)
                    corruptsStore.markCorrupted(id, pageId)
                    0L
                }(Execs.syncEc)
          }
        }
      }

      /**
       * Process collection of [[ObjectDataLinkage]]
       *
       * @param links Collection of [[ObjectDataLinkage]] to process.
       * @return      Cumulative size of data referenced in provided links.
       */
      def processLinks(links: List[ObjectDataLinkage]): Future[Long] = {
        // The counter grows by the batch size before the batch resolves, so the percentage
        // includes the links being checked now.
        processedLinksCount += links.size
        if (isSelective || objectDataLinkages.size > 3000) {
          // Rounding down keeps the figure below 100 until every link is counted. For example,
          // 2999 of 3001 links shows 99.93 rather than 100.
          val f = new DecimalFormat("###.##")
          f.setRoundingMode(RoundingMode.DOWN)
          val percentage = f.format(processedLinksCount.toDouble / objectDataLinkages.size.toDouble * 100)
          logger.info("{} - Checking consistency of next {} links. Processed {}%", id, links.size, percentage)
        }
        val futures = links.map(processLink(_, skipPageIndexCheck = false))
        // Waits for every link in the batch and adds their byte counts. Each failed page load
        // already became 0 through recover.
        Future.sequence(futures)(implicitly, Execs.syncEc).map(list => list.sum)(Execs.syncEc)
      }

      /**
       * For relatively small objects all pages will be preloaded asynchronously. In this case frequency of async
       * operations should be smaller due to heavy page trashing. This denominator will be used to reduce frequency.
       */
      val asyncDenominator = if (!isSelective && objectDataLinkages.size <= 3000) workersCount else 1
      // The batch size is occkMaxAsyncRequests divided by the denominator, and never less than 1.
      // For example, with a limit of 64 and 8 workers, an object with 2000 links uses batches of
      // 8, while one with 5000 links uses batches of 64.
      val restoredSize = objectDataLinkages.toList
        .grouped(Math.max(conf.occkMaxAsyncRequests() / asyncDenominator, 1))
        .foldLeft[Future[Long]](Future.successful(0L))((previousFutureSize, linkGroup) => {
          // flatMap starts a batch only after the previous total is known, so at most one batch of
          // page requests is in flight at a time.
          previousFutureSize.flatMap { previousSize =>
            processLinks(linkGroup).map(newSize => previousSize + newSize)(Execs.syncEc)
          }(Execs.syncEc)
        })
      // Blocks the calling thread with no timeout until every batch has resolved.
      val restored = Await.result(restoredSize, Duration.Inf)

      // Results are checked in priority order: missing chunks or pages, then a size mismatch, then
      // links to corrupted pages, then success.
      if (corrupts.map.nonEmpty) {
        val pages = corrupts.pages
        val chunks = corrupts.chunks
        logger.error("{} - Missing {} chunk among {} pages. {}", id, chunks, pages: Integer, dur(start))
        corruptsStore.persist(id, corrupts)
        ObjectConsistencyCheck.Result.MissingData(pages, chunks)
      } else if (restored < objSize) {
        logger.error("{} - Not enough data: {}/{}. {}", id, restored, objSize, dur(start))
        ObjectConsistencyCheck.Result.NotEnoughData(objSize - restored)
      } else if (restored > objSize) {
        logger.error("{} - Too many data: {}/{}. {}", id, restored, objSize, dur(start))
        ObjectConsistencyCheck.Result.TooManyData(restored - objSize)
      } else if (corruptsStore.isObjectLinksToCorruptedPages(id)) {
        val pages = corruptsStore.getCorruptedPagesList(id)
        // Builds a list of the form " p:3 p:7" with one entry per corrupted page id.
        val pagesString = {
          val stringBuilder = new StringBuilder()
          pages.foreach(pageId => stringBuilder.append(s" p:$pageId"))
          stringBuilder.toString()
        }
        logger.error("{} - Links to broken pages: {}. {}", id, pagesString, dur(start))
        ObjectConsistencyCheck.Result.LinkingToCorruptedPage(pages)
      } else {
        if (isSelective || objectDataLinkages.size > 3000) {
          logger.info("{} - Success. Took: {}", id, dur(start))
        } else {
          logger.info("{} - Success. {}", id, dur(start))
        }
        ObjectConsistencyCheck.Result.OK
      }
    }
  }
}
