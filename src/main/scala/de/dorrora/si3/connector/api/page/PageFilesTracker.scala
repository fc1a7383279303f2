/*
 * Keeps an in-memory map from page id to page meta data, and writes it back to a binary page-index
 * file on flush. At startup, loadPageFileTracker reads the index file and merges it with meta data
 * listed from the page store. During the merge it sends pages with missing or suspicious meta data
 * to the corruption store and decides whether traffic economy mode starts on. It then hands the
 * merged map to Impl, which serves page listings and lookups from it and keeps PagesCountTracker
 * in step with its size. ProgressLogger reports progress while the index file is read.
 */
package de.dorrora.si3.connector.api.page

import com.typesafe.scalalogging.Logger
import de.dorrora.si3.common.EventBus.Event
import de.dorrora.si3.common.{BBuffer, EventBus, FixedIterator, Logging, MapMut, PagesCountTracker}
import de.dorrora.si3.connector.api.{PageIterator, RepoConfig}
import de.dorrora.si3.connector.api.page.PageMetaInfoVersion1.PageMetaInfoV1

import java.nio.channels.FileChannel
import java.nio.file.{Files, StandardOpenOption}
import java.time.Instant
import scala.collection.concurrent.TrieMap
import scala.collection.mutable
import scala.util.control.NonFatal

/**
 * Implementations answer page queries from their own meta map rather than the store, except where
 * a method loads fresh meta or lists store pages.
 */
trait PageFilesTracker {
  def pages(maxPage: Int, onlyIndexed: Boolean = true): FixedIterator[Int]

  def indexedPagesWithMeta(maxPage: Int): TrieMap[Int, PageMetaInfoTrait]

  def modifiedSince(tm: Instant): (FixedIterator[Int], mutable.HashSet[Int])

  def isPageExist(pageId: Int): Boolean

  def isTrafficEconomyModeOn: Boolean

  def turnOffTrafficEconomyMode(): Unit

  def turnOnTrafficEconomyMode(): Unit

  def getPageMeta(pageId: Int): PageMetaInfoTrait

  def deletePageMeta(id: Int): Unit

  def loadPageMetaData(pageId: Int): PageMetaInfoTrait

  def updatePageMeta(meta: PageMetaInfoTrait): Unit

  def flush(): Unit
}

object PageFilesTracker extends Logging{

  /**
   * The Either picks the event shape: Left builds iteration-work events taking a reindex flag,
   * Right builds message events. Each publish method fires only for its own side, and logger may
   * be null to silence logging.
   */
  case class ProgressLogger(bus:EventBus, logger:Logger, eventConsumer:scala.Either[(Long,Double,Boolean) => Event,(Long,Double,String) => Event]) {
    def publish(done:Long,total:Double,msg:String):Unit = {
      eventConsumer match {
        case Right(eventFactory) => bus.publish(eventFactory(done, total, msg))
        case Left(_) =>
      }
    }
    
    def publishForIterWork(done:Long,total:Double,isReindex:Boolean):Unit = {
      eventConsumer match {
        case Left(iterWorkConsumer) => bus.publish(iterWorkConsumer(done, total,isReindex))
        case _ =>
      }
    }
    
    def log(done:Long,total:Double,msg:String):Unit = {
      if (logger != null) {
        // A total of -1 means the total is unknown, so only the count is logged; otherwise
        // done=25, total=200 logs 12%.
        if (total == -1) {
          logger.info(s"$msg [done:$done]")
        } else {
          logger.info(s"$msg: ${(done/total*100).toInt}%")
        }
      }
    }
    
    def logAndPublish(done:Long,total:Double,msg:String):Unit = {
      log(done,total,msg)
      publish(done,total,msg)
    }
  }

  /**
   * Written as the first int of every index file and required on read; a file with only this and
   * the end byte is 5 bytes long.
   */
  val Magic: Int = 12501447
  val eof: Byte = 0

  def loadPageFileTracker(pageIterator: PageIterator, pageCorruptionsStore: PageCorruptionsStore,pagesProgressLogger:ProgressLogger)(implicit conf: RepoConfig): Impl = {

    val resultMap = TrieMap.empty[Int, PageMetaInfoTrait]
    var nonCheckedItems: Double = 0.0
    // Counts entries that were never checked or have no content chunks, feeding the 25% rule
    // below. Separately, it queues a page for PCCK when body or content meta is absent, content is
    // under 24 bytes or body is empty.
    def fastPageConditionCheck(meta: PageMetaInfoTrait): Unit = {
      if (!meta.wasAlreadyCheckedBefore || meta.pgcMeta == null || meta.pgcMeta.chunks.isEmpty) {
        nonCheckedItems += 1
      }
      if (meta != null && (meta.pgcMeta == null || meta.pgMeta == null || meta.pgcMeta.size < 24 || meta.pgMeta.size == 0)) {
        logger.info("Page {} meta data indicates data integrity violation. Page will be later checked during PCCK", meta.toString)
        pageCorruptionsStore.persistSingle(meta.pageId)
      }
    }

    var trafficEconomyMode: Boolean = false

    if (Files.exists(conf.pagesIndexFile)) {
      try {
        val pagesIndex = readPageIndexFile(pagesProgressLogger)

        // Takes the local entry out of pagesIndex, so whatever remains after the merge was never
        // seen remotely. The local entry, with its check history, is kept only when it still
        // matches: exact meta equality on disk, otherwise a check recent enough for
        // maxUploadingDelay.
        def processNormally(meta: PageMetaInfoTrait): Unit = {
          val stored = pagesIndex.remove(meta.pageId).get
          val equalityCondition = if (conf.connectorType == "disk") stored.isMetaDataEqual(meta) else stored.isCheckedBeforeUpload(conf.maxUploadingDelay)
          if (equalityCondition) {
            fastPageConditionCheck(stored)
            resultMap.addOne(meta.pageId -> stored)
          } else {
            logger.info("Page {} meta data is different from data stored in page-index {}. Updating page index...", meta.toString, stored.toString)
            fastPageConditionCheck(meta)
            resultMap.addOne(meta.pageId -> meta)
          }
        }

        logger.info("Local page-index file loaded: {} entries", pagesIndex.size)
        val justLoaded = pageIterator.getPagesMetaInfo(Some(pagesIndex.size))
        logger.info("Remote page meta data loaded: {} entries", justLoaded.size)
        // The ratio uses integer division: 220 remote against 20 local gives 11 and turns economy
        // mode on, while 210 against 20 gives 10 and does not.
        if (conf.connectorType != "disk" && justLoaded.nonEmpty && (Files.size(conf.pagesIndexFile) <= 5 /*is empty*/
          || pagesIndex.isEmpty
          || justLoaded.size / pagesIndex.size > 10)) {
          trafficEconomyMode = true
          logger.info("PCCK traffic economy mode is ON")
          mapAllRemoteMetaAsChecked(pageIterator, justLoaded, resultMap)
        } else {
          // merge remote page meta data with the local page-index
          justLoaded foreach { case (pageId, meta) =>
            try {
              // Incomplete listing entries are fetched again one page at a time before being
              // recorded.
              if (meta == null || meta.pgcMeta == null || meta.pgMeta == null) {
                val retriedMeta = pageIterator.getPageMetaInfo(pageId)
                if (retriedMeta == null) {
                  logger.warn("Page p:{} was present on iteration but meta info was not loaded! Page file is not exist", meta.pageId)
                } else {
                  if (retriedMeta.pgcMeta == null) {
                    logger.warn("Page p:{} content meta was not loaded! Page content is not exist", meta.pageId)
                  }
                  if (retriedMeta.pgMeta == null) {
                    logger.warn("Page p:{} body meta was not loaded! Page body is not exist", meta.pageId)
                  }
                  if (retriedMeta.pgcMeta == null && retriedMeta.pgMeta == null) {
                    processNormally(retriedMeta);
                  }
                  // the page is in the store, so its index entry is not a leftover
                  pagesIndex.remove(pageId)
                }
                fastPageConditionCheck(retriedMeta)
                resultMap.addOne(pageId -> retriedMeta)
              } else {
                if (!pagesIndex.contains(pageId)) {
                  logger.info("Page p:{} is exist but not stored in page-index. Updating page index...", meta.pageId)
                  fastPageConditionCheck(meta)
                  resultMap.addOne(pageId -> meta)
                } else {
                  processNormally(meta);
                }
              }
            } catch {
              // A failure on one page is logged and the merge goes on with the next page.
              case t: Throwable => logger.error("Unexpected error during page p:{} meta loading. Error: {}", pageId, t.toString)
            }

          }

          // sync done
          logger.info("Local and remote data synchronized!")
          // left items means that this pages does not exist in remote!
          for (left <- pagesIndex.values) {
            // These ids are in the index but were not listed remotely, so they are queued for the
            // consistency check.
            pageCorruptionsStore.persistSingle(left.pageId)
            logger.warn("Page p:{} is present in page-index but does not exist in store!", left.pageId)
          }
        }

      } catch {
        case th: Throwable => {
          logger.error("Unexpected error during page-index loading. Error: {}", th.toString)
        }
      }
      if (conf.connectorType != "disk") {
        // nonCheckedItems is a Double, so 30 unchecked out of 100 entries gives 0.3 and switches
        // economy mode on.
        if (nonCheckedItems != 0 && resultMap.nonEmpty && nonCheckedItems / resultMap.size > 0.25) {
          logger.warn("More than 25% of pages in store have not checked by regular page consistency check")
          logger.info("PCCK traffic economy mode is ON")
          trafficEconomyMode = true
        }
      }
      Impl(resultMap, pageIterator, trafficEconomyMode)
    } else {
      logger.info("Page-index file is missing. New one will be created after PCCK...")

      // Without an index, a remote store has every listed page stamped as checked now and starts
      // in economy mode. A disk store takes the listing as it is, with the mode off.
      if (conf.connectorType != "disk") {
        val justLoaded = pageIterator.getPagesMetaInfo()
        mapAllRemoteMetaAsChecked(pageIterator, justLoaded, resultMap)
        logger.info("PCCK traffic economy mode is ON")
        Impl(resultMap, pageIterator, true)
      } else {
        Impl(pageIterator.getPagesMetaInfo(), pageIterator)
      }
    }
  }

  /**
   * All entries share one timestamp taken before the loop, so they count as checked at the same
   * moment.
   */
  private def mapAllRemoteMetaAsChecked(pageIterator: PageIterator, justLoaded: TrieMap[Int, PageMetaInfoTrait], resultMap: TrieMap[Int, PageMetaInfoTrait]): Unit = {
    val now = Instant.now()
    justLoaded foreach { case (pageId, meta) =>
      try {
        if (meta == null || meta.pgcMeta == null || meta.pgMeta == null) {
          val retriedMeta = pageIterator.getPageMetaInfo(pageId)
          if (retriedMeta == null) {
            logger.warn("Page p:{} was present on iteration but meta info was not loaded! Page file is not exist", meta.pageId)
          } else {
            if (retriedMeta.pgcMeta == null) {
              logger.warn("Page p:{} content meta was not loaded! Page content is not exist", meta.pageId)
            }
            if (retriedMeta.pgMeta == null) {
              logger.warn("Page p:{} body meta was not loaded! Page body is not exist", meta.pageId)
            }
          }
          resultMap.addOne(pageId -> retriedMeta.setLastCheckDate(now))
        } else {
          resultMap.addOne(meta.pageId -> meta.setLastCheckDate(now))
        }
      } catch {
        case t: Throwable => logger.error("Unexpected error during page p:{} meta loading. Error: {}", pageId, t.toString)
      }
    }
  }

  /**
   * Path.resolve returns pagesIndexFile unchanged when it is absolute. Any error is logged and
   * yields an empty map, which the caller treats like an empty index.
   */
  private def readPageIndexFile(pagesProgressLogger:ProgressLogger)(implicit conf: RepoConfig): mutable.Map[Int, PageMetaInfoTrait] = {
    val p = conf.pageDataCorruptsDir.resolve(conf.pagesIndexFile)
    try {
      val map = mutable.Map.empty[Int,PageMetaInfoTrait]
      val bb = BBuffer(Files.readAllBytes(p))
      val bbSize = bb.capacity()
      // The 5 subtracted bytes are the 4-byte magic and the trailing end byte that flush writes
      // around the records.
      val totalPagesCount = (bbSize - 5).toLong/PageMetaInfoVersion1.getBytesPerPage
      var done = 0L
      var nextPercentStep = 0L
      // Below 50,000 records, progress is reported about every 10%; larger files report every 500
      // records. With 1000 records, the first report comes at record 11 (1100/1000 = 1 > 0), the
      // next at 110.
      val isLogByPercent = (totalPagesCount / 100.0).toLong < 500
      val mgc = bb.getInt()
      require(mgc == Magic, s"pages-index file contains wrong magic: $mgc")
      var hasRemaining = bb.hasRemaining()
      while (bb.hasRemaining()) {
        val version = bb.get()
        // A zero byte is the end marker flush writes after the last record.
        if (version == eof) {
          hasRemaining = false
        } else {
          val value = PageMetaInfoVersion1.decode(bb)
          map.addOne(value.pageId -> value)
          done += 1
          if (totalPagesCount != 0) {
            if (totalPagesCount <= 10) {
              // Very small files report every record.
              pagesProgressLogger.logAndPublish(done, totalPagesCount, "Loading pages-index file")
            } else if (isLogByPercent) {
              if (((done * 100) / totalPagesCount) > nextPercentStep) {
                pagesProgressLogger.logAndPublish(done, totalPagesCount, "Loading pages-index file")
                nextPercentStep = nextPercentStep + 10
              }
            } else if (done % 500 == 0) {
              pagesProgressLogger.logAndPublish(done, totalPagesCount, "Loading pages-index file")
            }
          }

        }
      }
      map
    } catch {
      case t: Throwable => logger.error(t.toString);
        MapMut.empty[Int,PageMetaInfoTrait]
    }
  }

  class Impl(map: TrieMap[Int, PageMetaInfoTrait], pageIterator: PageIterator, var trafficEconomyMode: Boolean = false)(implicit conf: RepoConfig) extends PageFilesTracker with Logging {

    /**
     * maxPage -1 means no upper limit. Indexed-only results are in map order, while the other
     * branch merges store ids with indexed ids, drops duplicates through the set and sorts them.
     */
    override def pages(maxPage:Int,onlyIndexed:Boolean): FixedIterator[Int] = {
      if (onlyIndexed) {
        val list = if (maxPage == -1) {
          map.keys.toList
        } else {
          map.keys.filter(_ <= maxPage).toList
        }
        return FixedIterator.of(list.iterator,list.size)
      }
      val set = new mutable.HashSet[Int]
      val list = set
        .addAll(pageIterator.get(maxPage))
        .addAll(map.keySet).toList.sorted
      return FixedIterator.of(list.iterator,list.size)
    }

    override def indexedPagesWithMeta(maxPage: Int): TrieMap[Int, PageMetaInfoTrait] = {
      // With no limit the live shared map is returned, so callers' changes reach the tracker; a
      // limit returns a filtered copy.
      if (maxPage == -1) return map
      map.filter(_._1 <= maxPage)
    }

    override def modifiedSince(tm: Instant): (FixedIterator[Int], mutable.HashSet[Int]) = {
      // A page counts as modified when its content or body timestamp is after tm; a missing part
      // or missing timestamp is ignored, and entries of other meta types never match.
      val res = map.filter({ (meta: (Int, PageMetaInfoTrait)) =>
        meta._2 match {
          case v: PageMetaInfoV1 =>
            if (v.pgcMeta == null && v.pgMeta == null) {
              false
            } else if (v.pgcMeta == null && v.pgMeta.lastModified != null) {
              v.pgMeta.lastModified.isAfter(tm)
            } else if (v.pgcMeta == null && v.pgMeta.lastModified == null) {
              false
            } else if (v.pgMeta == null && v.pgcMeta.lastModified != null) {
              v.pgcMeta.lastModified.isAfter(tm)
            } else if (v.pgMeta == null && v.pgcMeta.lastModified == null) {
              false
            } else {
              (v.pgcMeta.lastModified != null && v.pgcMeta.lastModified.isAfter(tm)) || (v.pgMeta.lastModified != null && v.pgMeta.lastModified.isAfter(tm))
            }
          case _ => false
        }
      })
      (FixedIterator.of(res.keys.toList.sorted.iterator,res.size), mutable.HashSet.empty[Int])
    }

    override def isPageExist(pageId: Int): Boolean = {
      map.contains(pageId)
    }

    override def isTrafficEconomyModeOn: Boolean = {
      trafficEconomyMode
    }

    override def turnOffTrafficEconomyMode(): Unit = {
      logger.info("PCCK traffic economy mode is OFF")
      trafficEconomyMode = false
    }

    override def turnOnTrafficEconomyMode(): Unit = {
      logger.info("PCCK traffic economy mode is ON");
      trafficEconomyMode = true
    }

    override def getPageMeta(pageId: Int): PageMetaInfoTrait = map.get(pageId) match {
      case Some(value) => value
      case None => null
    }

    /**
     * The counter drops only when an entry was actually present, so repeated deletes do not
     * undercount.
     */
    override def deletePageMeta(id: Int): Unit = {
      if (map.contains(id)) {
        map.remove(id)
        PagesCountTracker.minus(1)
      }
    }

    /**
     * Fetches from the store and leaves the map untouched; callers use updatePageMeta to record
     * the result.
     */
    override def loadPageMetaData(pageId: Int): PageMetaInfoTrait = pageIterator.getPageMetaInfo(pageId)

    override def updatePageMeta(meta: PageMetaInfoTrait): Unit = {
      // The counter grows only for new page ids; replacing an existing entry leaves it as it is.
      if (!map.contains(meta.pageId)) {
        PagesCountTracker.plus(1)
      }
      map.update(meta.pageId, meta)
    }

    /**
     * Serialised on the Impl instance so two flushes never write at once. Records go to a
     * timestamped file in dumpsDir first, and the old index is replaced only after the new file
     * has been closed.
     */
    override def flush(): Unit = synchronized {
      logger.debug("Flushing page-index file...")
      val now = System.currentTimeMillis()
      val path = conf.dumpsDir.resolve("page-index." + now)
      try {
        val c = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)
        val bb = BBuffer(4)
        try {
          val buffer = BBuffer(PageMetaInfoVersion1.bytes)
          bb.putInt(Magic)
          bb.flip().write(c)
          // Only complete entries are written, so partial meta never reaches the index and is
          // rebuilt from the store on the next load.
          map.values.foreach(f => if (f.isComplete) f.encode(buffer).flip().write(c))
          BBuffer(1).put(eof).flip().write(c)
        } catch {
          // A failed write removes the partial file and rethrows; the outer handler logs it, and
          // the old index stays in place.
          case NonFatal(t) => Files.delete(path); logger.error("Unexpected error during pages index writing to file. Error: {}", t.toString); throw t;
        } finally {
          c.close()
        }
        // Files.move without REPLACE_EXISTING fails if the target exists, so the old index is
        // removed first, once the new one is written.
        Files.deleteIfExists(conf.pagesIndexFile)

        if (Files.exists(conf.pagesIndexFile)) logger.warn("Page-index files still exists after deletion try!")
        // The move runs only after the old index has been deleted.
        Files.move(path, conf.pagesIndexFile)
        logger.info("{} entries flushed into page-index", map.values.size)
      } catch {
        case t: Throwable => {
          logger.error("Unexpected error during pages index flush. Error: {}", t.toString)
        }
      } finally {
        // After a successful move this finds nothing; otherwise it removes the leftover temporary
        // file.
        Files.deleteIfExists(path)
      }
    }

  }

  object Impl {
    /**
     * Adds the whole starting map to PagesCountTracker, so later updates and deletes only need to
     * adjust it by one.
     */
    def apply(map: TrieMap[Int, PageMetaInfoTrait], pageIterator: PageIterator, trafficEconomyMode: Boolean = false)(implicit conf: RepoConfig): Impl = {
      PagesCountTracker.plus(map.size)
      new Impl(map, pageIterator, trafficEconomyMode)
    }
  }

}
