/*
 * Tests the page consistency check task (PCCK) through its ServerTaskService: blocking refuses a
 * start, unblocking allows it, a forced block stops a run, and a corrupted page ends a run in
 * Corruption and is stored. The companion builds the task over a repository it fills with the
 * given pages, using a page check supplied by the test, and saves state to the "pcck" dump. The
 * shared await helper is also used by the blocker and GC tests.
 */
package de.dorrora.si3.server.actors.fsck

import de.dorrora.si3.{MainConfig, ServerTest}
import de.dorrora.si3.common.{EventBus, Execs, ServerException}
import de.dorrora.si3.connector.api.page.{PageFilesTracker, PageLock, PageTrack}
import de.dorrora.si3.connector.disk.dump.DiskDump
import de.dorrora.si3.connector.disk.page.{DiskPageCorruptionsStore, DiskPageCounter, DiskPageIterator}
import de.dorrora.si3.dedup.fsck.AsyncPageConsistencyCheck
import de.dorrora.si3.server.actors.ServerTaskService
import de.dorrora.si3.server.api.TaskStatus
import org.apache.pekko.actor.ActorSystem
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.nio.file.Files
import java.util.concurrent.{CountDownLatch, Executor}
import scala.collection.concurrent.TrieMap
import scala.collection.mutable
import scala.concurrent.duration.DurationInt
import scala.concurrent.{Await, Future, Promise}

class FsckTest {
  import FsckTest.*

  @Test def blockRefusesAStartUnblockFreesItAndAForcedBlockStopsARun(): Unit = {
    implicit val conf: MainConfig = MainConfig(Files.createTempDirectory("repo")).prepare()
    val events = mutable.ListBuffer.empty[String]
    // The bus is called from pool threads, so appends and the final read both synchronise on the
    // buffer.
    implicit val bus: EventBus = e => events.synchronized(events += e.text)
    // The checks block on the latch, so they run on this pool instead of the calling thread.
    val pool = Execs.fixed("pcck-test", 2)
    implicit val ioec: Executor = pool
    val system = ActorSystem("fsck-test")
    // Counted down in finally, so checks still waiting on it return and the pool can shut down.
    val release = new CountDownLatch(1)
    try {
      // every page check waits until the test releases it, so a started run keeps running
      val pcck = pcckTask(system, pages = 3, (_, _, _, _, _) => { release.await(); AsyncPageConsistencyCheck.Result.OK })

      // Blocking without force succeeds because nothing is running yet.
      await(pcck.block(false))
      val refused = await(pcck.start(Map("mode" -> "full")))
      assertEquals(TaskStatus.FailedToStart, refused.tpe)
      assertEquals(Some("true"), await(pcck.status()).data.get("blocked"))

      await(pcck.unblock())
      val started = await(pcck.start(Map("mode" -> "full")))
      // Info is the status returned by a start that went through.
      assertEquals(TaskStatus.Info, started.tpe)
      assertEquals(None, started.data.get("blocked"))

      // a running check is blocked only by force, which stops it
      assertThrows(classOf[ServerException], () => await(pcck.block(false)))
      // Forcing stops the running check and leaves the task blocked.
      await(pcck.block(true))
      val stopped = await(pcck.status())
      assertEquals(TaskStatus.Stopped, stopped.tpe)
      assertEquals(Some("true"), stopped.data.get("blocked"))
      // The two events confirm the start covered all 3 pages and that the run ended by the stop,
      // not by completion.
      assertEquals(List("Started: full, 3 pages", "Stopped manually"), events.synchronized(events.toList))
    } finally {
      release.countDown()
      pool.shutdown()
      Await.ready(system.terminate(), 10.seconds)
    }
  }

  @Test def aRunOverACorruptedPageEndsInCorruptionAndRecordsThePage(): Unit = {
    implicit val conf: MainConfig = MainConfig(Files.createTempDirectory("repo")).prepare()
    implicit val bus: EventBus = _ => ()
    implicit val ioec: Executor = Execs.syncEc
    val system = ActorSystem("fsck-test")
    try {
      // Only page 2 reports corrupted chunks, so one of the three checks fails.
      val pcck = pcckTask(system, pages = 3, (pageId, _, _, _, _) =>
        if (pageId == 2) AsyncPageConsistencyCheck.Result.CorruptedChunks else AsyncPageConsistencyCheck.Result.OK)
      val ended = Promise[Boolean]()
      // sequentialConsumer receives the run's outcome when it ends, which is false once a page is
      // corrupted.
      await(pcck.start(Map("mode" -> "full"), sequentialConsumer = ok => ended.success(ok)))
      assertFalse(await(ended.future))

      val s = await(pcck.status())
      assertEquals(TaskStatus.Corruption, s.tpe)
      // The message counts 3 pages checked, 2 OK and 1 with corrupted chunks.
      assertEquals("Checked 3/3 [ok=2,corruptedChunks=1]", s.message.get)
      assertEquals(List("2: corruption found"), s.list)
      // the task's state is kept for the next start
      val kept = DiskDump("pcck", FsckDump.ser, FsckDump.der).read().get
      assertFalse(kept.sanity)
      assertEquals(s.message.get, kept.sanityMsg)
    } finally Await.ready(system.terminate(), 10.seconds)
  }
}

object FsckTest {

  /**
   * A fixed 10-second limit for every awaited future in these tests.
   */
  def await[T](f: Future[T]): T = Await.result(f, 10.seconds)

  /** The PCCK task over the given check, on a repository holding the given number of pages. */
  def pcckTask(system: ActorSystem, pages: Int, check: AsyncPageConsistencyCheck)(implicit conf: MainConfig, bus: EventBus, ioec: Executor): ServerTaskService = {
    (1 to pages).foreach(ServerTest.writePage)
    val stored = new DiskPageIterator()
    val counter = new DiskPageCounter()
    counter.setPage(pages)
    // The callback given to the corruption store does nothing.
    val corruptions = DiskPageCorruptionsStore.loadCorruptionPagesStore(_ => ())
    val dump = DiskDump("pcck", FsckDump.ser, FsckDump.der)
    val tracker = PageFilesTracker.Impl(TrieMap.empty, stored)
    new ServerTaskService(system.actorOf(Pcck.props(check, tracker, counter, stored, dump, new PageTrack, corruptions, new PageLock.Impl)))
  }
}
