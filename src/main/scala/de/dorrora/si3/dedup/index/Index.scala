/*
 * Keeps a map from hash to page id in an open-addressed table held by an IndexBackend, and swaps
 * in a larger table as it fills. Impl probes up to maxRetries slots per hash and stores a short
 * signature beside each page id. IndexContainerImpl wraps the live Impl and asks reindexConsumer
 * for a resize once utilization reaches 0.9. increaseIndexSize keeps the current table as oldIndex
 * and builds a bigger one. Until it is built, puts go to the old table and to a pending map;
 * afterwards, puts flush that map into the new table, gets check old before new, and clearOldIndex
 * resets for the next resize.
 */
package de.dorrora.si3.dedup.index

import de.dorrora.si3.common.Hash
import de.dorrora.si3.common.Hash._
import de.dorrora.si3.common.{Errors, ServerException, fail}
import de.dorrora.si3.connector.api.index.{IndexBackend, IndexHeader, logger}
import de.dorrora.si3.dedup.DedupConfig

import java.util.function.Consumer
import scala.annotation.tailrec

trait Index {

  /** index.get by [[Hash]]. */
  def get(hash: Hash): Option[Int]

  def put(hash: Hash, pageId: Int): Boolean

  /** index.remove by [[Hash]] and `pageId`. */
  def remove(hash: Hash, pageId: Int): Unit

  /** Not threadsafe formatted utilization! */
  def getFormattedUtilization: String

  /** Calculates the utilization of this index as percentage value between 0.0 and 1.0. */
  def utilization: Double
}

object Index {

  /**
   * Loads the current header, opens its backend and wraps the resulting table in a container that
   * can later replace it; conf.indexMaxRetries bounds probing.
   */
  def create(
      headerLoader: IndexHeader.Loader,
      backendFactory: IndexBackend.Factory,
      reindexConsumer: Consumer[Boolean]
  )(implicit conf: DedupConfig): IndexContainerImpl = {

    val header  = headerLoader.load()
    val backend = backendFactory.create(header)
    val index   = new Impl(backend, header, conf.indexMaxRetries)
    new IndexContainerImpl(index, headerLoader, backendFactory, reindexConsumer)
  }

  class IndexContainerImpl(
      @volatile private var index: Impl,
      headerLoader: IndexHeader.Loader,
      backendFactory: IndexBackend.Factory,
      reindexConsumer: Consumer[Boolean]
  )(implicit conf: DedupConfig)
      extends Index
      with IndexContainer {

    /**
     * Set while a resize runs, so a second increaseIndexSize call only logs; it is cleared by
     * clearOldIndex or when building the new table fails.
     */
    @volatile protected var locked: Boolean          = false
    @volatile private var oldIndex: Impl             = _
    /**
     * Makes the resize request fire once per table; clearOldIndex resets it.
     */
    @volatile private var reindexMsgIsSent: Boolean  = false
    @volatile private var isNewIndexCreated: Boolean = false
    /**
     * Holds entries put while the new table is not yet built, so the first put after the switch
     * can replay them into it.
     */
    private val pendingToPutInNewIndex: Map[Int] = Hash.Map.empty // guarded by synchronized

    def getIfNewIndexCreated: Boolean = isNewIndexCreated

    def isLocked: Boolean = locked

    def maxPages: Int = index.maxPages

    def indexed: Long = index.indexed

    def lastPage: Int = index.lastPage

    /**
     * Returns its argument unchanged.
     */
    def setDirty(boolean: Boolean): Boolean = { index.dirty = boolean; boolean }

    override def get(hash: Hash): Option[Int] =
      // The old table is checked first, because entries put during the build sit there until the
      // pending map is flushed.
      if (oldIndex != null && isNewIndexCreated) {
        oldIndex.get(hash) orElse index.get(hash)
      } else {
        index.get(hash)
      }

    override def put(hash: Hash, pageId: Int): Boolean = {
      if (conf.reindexDisabled) {
        index.put(hash, pageId)
      } else {
        if (oldIndex == null) {
          val edgeUtlzPercent = .9
          // With 1000 entries and 900 indexed, utilization is 0.9, so the consumer is told once;
          // the put still goes to the current table.
          if (index.utilization >= edgeUtlzPercent && !locked && !reindexMsgIsSent) {
            reindexMsgIsSent = true
            logger.warn(
              "Index resize is required as it reached utlz: {}%", edgeUtlzPercent * 100
            )
            reindexConsumer.accept(true)
          }
          index.put(hash, pageId)
        } else {
          // handles the case where
          //  - oldIdx exists
          //  - newIndex not done -> thus put into old too
          //  - pending map not worked off, cause newIndex not done
          if (!isNewIndexCreated) {
            // Before the switch, index still points at the old table, so the pair is stored there
            // and also remembered for replay.
            pendingToPutInNewIndex.synchronized {
              pendingToPutInNewIndex.put(hash, pageId)
            }
            oldIndex.put(hash, pageId, isOldIdx = true)
          } else {
            // The first put after the switch drains every pending pair into the new table before
            // storing its own pair.
            if (!pendingToPutInNewIndex.isEmpty) {
              pendingToPutInNewIndex.synchronized {
                pendingToPutInNewIndex.map { case (hash, pageId) =>
                  index.put(hash, pageId)
                  pendingToPutInNewIndex.remove(hash)
                }
              }
            }
            index.put(hash, pageId)
          }
        }
      }
    }

    /** index.remove by [[Hash]] and `pageId`. */
    override def remove(hash: Hash, pageId: Int): Unit = {
      // A removed pair must also leave the pending map, or a later flush would write it back into
      // the new table.
      if (oldIndex != null) {
        pendingToPutInNewIndex.synchronized {
          if (pendingToPutInNewIndex.get(hash).contains(pageId)) pendingToPutInNewIndex.remove(hash)
        }
      }
      // After the switch, the pair may live in either table, so both are cleared; before it, index
      // is still the old table.
      if (oldIndex != null && isNewIndexCreated) {
        index.remove(hash, pageId)
        oldIndex.remove(hash, pageId)
      } else {
        index.remove(hash, pageId)
      }
    }

    /** Not threadsafe formatted utilization! */
    override def getFormattedUtilization: String = index.getFormattedUtilization

    /** Calculates the utilization of this index as percentage value between 0.0 and 1.0. */
    override def utilization: Double = index.utilization

    override def increaseIndexSize(maxPages: Option[Int]): Unit =
      if (!locked) {
        try {
          locked = true
          oldIndex = this.index

          // fulls counts puts that found no free slot, and each 2048 of them add one page; with
          // maxPages 1000, fulls 4096 and a multiplier of 2, the size is (1000 + 2) * 2 = 2004.
          val nonProcessedPages = this.index.fulls / 2048
          val calculatedNewMaxPages = ((this.index.maxPages + nonProcessedPages) * conf.indexSizeMultiplicator).intValue
          // A size from the caller is used only if it is at least the computed size.
          val newMaxPages = maxPages.map { newMaxPages =>
            if (newMaxPages >= calculatedNewMaxPages) newMaxPages
            else {
              logger.warn(
                "Specified maxPages: {} is too small to contain all needed pages without triggering multiple re-index processes." +
                  " Auto-calculated value is used instead: {}",
                maxPages, calculatedNewMaxPages
              )
              calculatedNewMaxPages
            }
          }.getOrElse(calculatedNewMaxPages)

          // The header and backend are built before index is reassigned, so a failure here leaves
          // the old table in use.
          val newHeader = headerLoader.createNew(newMaxPages)
          val newBackend = backendFactory.create(newHeader)

          logger.info("Creating new index. Max pages: {}", newMaxPages)
          // index is replaced before the flag is set, so any reader that sees the flag true also
          // reaches the new table.
          index = new Impl(newBackend, newHeader, conf.indexMaxRetries)
          isNewIndexCreated = true

        } catch {
          // fail fast
          case ex: ServerException if ex.code == Errors.OldIndexMoveFailed =>
            locked = false
            throw ex
          // Any other failure unlocks and rethrows as the error built by fail.
          case th: Throwable =>
            locked = false // release the lock when creation of new index fails
            logger.error("Unexpected error occurred while creating new index. Server will be terminated", th)
            throw fail("Unexpected error during creating new index. Server will be terminated", cause = th)
        }
      } else logger.warn("New Index is locked! Reindexing process...")

    /**
     * Ends a resize by resetting every flag, so the next threshold crossing can request another
     * resize, and then clears the old backend; oldIndex must have been set by increaseIndexSize,
     * since it is dereferenced.
     */
    override def clearOldIndex(): Unit = {
      val old = oldIndex
      oldIndex = null
      locked = false
      reindexMsgIsSent = false
      isNewIndexCreated = false
      old.clearMappedBuffer()
    }

    /**
     * Only drops the reference; locked, reindexMsgIsSent and isNewIndexCreated stay as they are.
     */
    override def releaseOldIndex(): Unit = {
      // drop the reference to the old index
      oldIndex = null
      logger.info("Old index released")
    }

  }

  /** Just a wrapper for a backend implementation. */
  class Impl(
      val backend: IndexBackend,
      val header: IndexHeader,
      maxRetries: Int
  ) {

    /**
     * Slot count, used as the modulus for probing and as the divisor for utilization.
     */
    private val entries = header.entries

    val maxPages       = header.maxPages
    @volatile var indexed    = header.indexed
    @volatile var lastPage   = header.lastPage
    @volatile var fulls: Int = 0
    @volatile private var cols: Int = 0
    @volatile var dirty: Boolean    = false
    /**
     * Negative sentinels that findFreeIndex returns in place of a slot number.
     */
    private val IsFull    = -1
    private val Collision = -2

    /** Not threadsafe formatted utilization! */
    def getFormattedUtilization: String =
      (math.floor(10000d * indexed / entries) / 100) + "% (" + indexed + "/" + entries + ")"

    /** Clears the backend. */
    def clearMappedBuffer(): Unit = backend.clear()

    /**
     * Returns false when a probed slot already holds this hash's signature or when all maxRetries
     * probes are taken; lastPage is raised even then.
     */
    def put(hash: Hash, pageId: Int, isOldIdx: Boolean = false): Boolean = {
      dirty = true
      if (pageId > lastPage) {
        lastPage = pageId
      }
      val freeIndex = findFreeIndex(hash, 0)
      if (Collision == freeIndex) false
      else if (IsFull == freeIndex) {
        val str = if (isOldIdx) "Old " else ""
        logger.debug(s"{}Index is full!", str)
        false
      } else {
        backend.store(freeIndex, signature(hash, freeIndex), pageId)
        indexed = indexed + 1
        true
      }
    }

    def get(hash: Hash): Option[Int] = lookup(hash, 0)

    def remove(hash: Hash, pageId: Int): Unit = {
      dirty = true
      lookupAndRemove(hash, pageId, 0)
    }

    /**
     * Each call that runs out of probes increments fulls, which increaseIndexSize uses to size the
     * next table.
     */
    @tailrec
    private def findFreeIndex(hash: Hash, iter: Int): Long = {
      // Probes 0 to maxRetries - 1, the slots get and remove look at.
      if (iter == maxRetries) {
        fulls = fulls + 1
        return IsFull
      }
      val idx   = index(hash, iter)
      val entry = backend.load(idx)
      if (entry.isEmpty) idx
      else if (entry.sign == signature(hash, idx)) {
        cols = cols + 1
        Collision
      } else findFreeIndex(hash, iter + 1)
    }

    @tailrec
    private def lookup(hash: Hash, iter: Int): Option[Int] =
      if (iter == maxRetries) None
      else {
        val idx = index(hash, iter)
        require(idx >= 0, "Hash index can not be negative! Idx: " + idx + ", Hash: " + hash + ", Iteration: " + iter)
        val sign  = signature(hash, idx)
        val entry = backend.load(idx)
        // A value of zero marks a slot cleared by lookupAndRemove, so it is skipped even if the
        // signature matches.
        if (sign == entry.sign && entry.value != 0) {
          Some(entry.value)
        } else {
          lookup(hash, iter + 1)
        }
      }

    @tailrec
    private def lookupAndRemove(hash: Hash, pageId: Int, iter: Int): Unit =
      if (iter != maxRetries) {
        val idx   = index(hash, iter)
        val sign  = signature(hash, idx)
        val entry = backend.load(idx)
        if (sign == entry.sign && pageId == entry.value) {
          // Writes zero sign and value, which lookup treats as absent; indexed is kept from going
          // below zero.
          backend.store(idx, 0, 0)
          if (indexed > 0) indexed = indexed - 1
        } else {
          lookupAndRemove(hash, pageId, iter + 1)
        }
      }

    /**
     * Double hashing: probe iter lands at (shortHash1 + iter * shortHash2) mod entries; with
     * shortHash1 10, shortHash2 3 and entries 7, iter 0 gives 3 and iter 1 gives 6.
     */
    private def index(h: Hash, iter: Int): Long =
      (h.shortHash1.toLong + iter * h.shortHash2).abs % entries

    /**
     * Keeps the bits above the low 16 of shortHash1 + idx * shortHash2 as a Short stored beside
     * the page id, to tell apart hashes that probe the same slot.
     */
    private def signature(h: Hash, idx: Long): Short =
      ((h.shortHash1 + idx * h.shortHash2) >> 16).toShort

    /** Calculates current index utilization as a fraction between 0.0 and 1.0. */
    def utilization: Double = indexed / entries.toDouble
  }

}
