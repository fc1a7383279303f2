/*
 * Adapts the page consistency check to the generic Fsck task: the Bundler supplies page ids as
 * items, runs AsyncPageConsistencyCheck on each, and keeps the task's state in a dump and a
 * persisted stopping point. Fsck's master picks an iterator by mode, hands each page to a worker
 * through run, and feeds the result to PcckRunState.update. That method records broken pages in
 * the corruption store, which hasCorruption and corruptions then read.
 */
package de.dorrora.si3.server.actors.fsck

import de.dorrora.si3.common.util.NumericState
import de.dorrora.si3.common.{EventBus, FixedIterator}
import de.dorrora.si3.connector.api.PageCheckStoppingPointTracker
import de.dorrora.si3.connector.api.dump.Dump
import de.dorrora.si3.connector.api.page.{PageCorruptionsStore, PageCounter, PageFilesTracker, PageLock, PageTrack}
import de.dorrora.si3.dedup.fsck.AsyncPageConsistencyCheck
import de.dorrora.si3.dedup.fsck.AsyncObjectConsistencyCheck.OCCKMode
import de.dorrora.si3.dedup.fsck.AsyncPageConsistencyCheck.Result
import de.dorrora.si3.server.actors.ServerConfig
import org.apache.pekko.actor.Props

import java.time.Instant
import java.util.concurrent.Executor

object Pcck:

  /**
   * The configured occkWorkers is the bundler's default worker count, and pageTrack is the
   * elements tracker that Fsck enables while a run is in progress.
   */
  def props(pcck: AsyncPageConsistencyCheck, pages: PageFilesTracker, counter: PageCounter, stoppingPoint: PageCheckStoppingPointTracker, dump: Dump[FsckDump], pageTrack: PageTrack, corruptionStore: PageCorruptionsStore, pageLock: PageLock)(implicit c: ServerConfig, bus: EventBus, ioec: Executor): Props =
    Fsck.props(new Bundler(pcck, pages, counter, stoppingPoint, dump, c.occkWorkers, corruptionStore), bus, ioec, pageTrack, corruptionStore, pageLock, c)

  /** the stopping point when there is none */
  private val NoPage = -1

  class Bundler(pcck: AsyncPageConsistencyCheck, pages: PageFilesTracker, counter: PageCounter, stoppingPoint: PageCheckStoppingPointTracker, dump: Dump[FsckDump], override val defaultWorkers: Int, corruptionStore: PageCorruptionsStore) extends Fsck.Bundler {

    /**
     * Mirrors the persisted stopping point and is loaded from it, so a stopped run can still be
     * resumed after a restart; every change below writes both copies.
     */
    @volatile
    private var lastCheckedItem: Int = stoppingPoint.getLastCheckedPage

    override type Item = Int
    override type Result = AsyncPageConsistencyCheck.Result

    override val name: String = "PCCK"
    override val item: String = "pages"

    /** The indexed pages and those found in the store, up to the last page handed out, in order. */
    override def iter(): FixedIterator[Int] = pages.pages(counter.get(), onlyIndexed = false)

    /**
     * Pages modified since tm, those whose modification could not be told, and the corrupted and
     * better-to-check pages, in order.
     */
    override def iterSince(tm: Instant): FixedIterator[Int] = {
      val (modified, failed) = pages.modifiedSince(tm)
      // The set union drops pages that appear in several sources before sorting; for example,
      // modified {3,5}, failed {5} and corrupted {1} give [1,3,5].
      val ls = (modified.toSet ++ failed ++ corruptionStore.pages() ++ corruptionStore.betterToCheckPagesList).toList.sorted
      FixedIterator.of(ls.iterator, ls.size)
    }

    override def iterWhere(ls: List[String]): FixedIterator[Int] = {
      // A non-numeric id throws here, and Fsck's start turns that failure into failedToStart.
      val ids = ls.map(_.toInt)
      FixedIterator.of(ids.iterator, ids.size)
    }

    /**
     * The pages from the stopping point on, plus the corrupted ones; like an incremental run when
     * there is no stopping point.
     */
    override def iterStopped(tm: Instant): FixedIterator[Int] = {
      val from = lastCheckedItem
      if (from == NoPage) {
        iterSince(tm)
      } else {
        val corrupted = corruptionStore.pages().toSet
        // With stopping point 40 and corrupted page 7, the run covers 7, 40, 41 and so on; pages
        // below 40 that are not corrupted are skipped.
        val ls = iter().filter(id => id >= from || corrupted.contains(id)).toList
        // Clearing the point here means a second resume without a new halt falls back to
        // iterSince.
        lastCheckedItem = NoPage
        stoppingPoint.setLastCheckedPage(NoPage)
        FixedIterator.of(ls.iterator, ls.size)
      }
    }

    override def run(item: Int, isDeep: Boolean, isRegular: Boolean, isSelective: Boolean, lastSuccessful: Instant, retried: Boolean, occkMode: OCCKMode): Result =
      // isSelective and occkMode are not passed on to the page check.
      pcck.run(item, isDeep, isRegular, lastSuccessful, retried)

    override def newRunState(total: Int, mode: String, isDeep: Boolean): PcckRunState =
      PcckRunState(total, mode)

    override def loadMainState(in: Fsck.MainState): Unit =
      // Without a dump the main state keeps its defaults: no timestamps, and sanity true.
      dump.read().foreach(_.into(in))

    override def persistMainState(s: Fsck.MainState): Unit =
      dump.write(FsckDump(s))

    /** The point only moves forward. */
    override def persistStoppingPoint(item: Int): Unit =
      if (lastCheckedItem == NoPage || lastCheckedItem < item) {
        lastCheckedItem = item
        stoppingPoint.setLastCheckedPage(item)
      }

    override def isStopped: Boolean = lastCheckedItem != NoPage

    override def clearStoppingPoint(): Unit = { lastCheckedItem = NoPage; stoppingPoint.setLastCheckedPage(NoPage) }

    override def onFinishFlush(): Unit = pages.flush()

    override def turnOffEconomyMode(): Unit = pages.turnOffTrafficEconomyMode()

    class PcckRunState(total: Int, val mode: String) extends RunState with NumericState {

      var ok: Int = 0
      var corruptedChunks: Int = 0
      var pageMissing: Int = 0
      var pageContentMissing: Int = 0
      var pageBodyMissing: Int = 0
      var unexpectedError: Int = 0

      @ignore
      var done: Int = 0

      override def toString(): String =
        // If every counted result so far was OK, say 10 done and 10 ok, the message reads "Checked
        // 10/10. All pages are OK".
        s"Checked $done/$total" + (if (done == ok) ". All pages are OK" else " " + stringIncremented)

      /**
       * Update the counters and return false if there is a corruption; a broken page is recorded
       * as corrupted, one that failed unexpectedly as better to check.
       */
      def update(id: Int, r: Result): Boolean = {
        done += 1
        r match
          case Result.OK =>
            // A clean check drops the page from the corrupted and better-to-check lists.
            if corruptionStore.corruptedOrBetterToCheckContains(id) then corruptionStore.remove(id)
            ok += 1
            true
          case Result.CorruptedChunks =>
            corruptionStore.persistSingle(id)
            corruptedChunks += 1
            false
          case Result.PageMissing =>
            corruptionStore.persistSingle(id)
            pageMissing += 1
            false
          case Result.PageContentMissing =>
            corruptionStore.persistSingle(id)
            pageContentMissing += 1
            false
          case Result.PageBodyMissing =>
            corruptionStore.persistSingle(id)
            pageBodyMissing += 1
            false
          // Uncounted, like OCCK's ObjectCompletionException.
          case Result.S3PageCompletionException =>
            // This undoes the increment above, so the page shows up in no counter, and returning
            // true keeps it from counting as a corruption.
            done -= 1
            true
          case Result.UnexpectedError =>
            corruptionStore.persistSingleBetterToCheckPage(id)
            unexpectedError += 1
            false
      }

      /**
       * This reads the whole corruption store rather than just this run's results, so corrupted
       * pages that were recorded earlier and not cleared by a clean check also mark the run as
       * corrupted; a page with an unexpected error counts too, even though it is only stored as
       * better to check.
       */
      override def hasCorruption: Boolean = corruptionStore.pages().nonEmpty || unexpectedError > 0

      override def corruptions(): List[String] = corruptionStore.getCorruptionMessages
    }
  }
