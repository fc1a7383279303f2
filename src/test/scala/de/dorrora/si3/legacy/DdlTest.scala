/*
 * Tests the Ddl actor, which migrates a queue of legacy pages into the index and the page tracker
 * and answers migrate requests made through Legacy.Impl. The ddl helper runs one actor in its own
 * actor system, hands f a Legacy over it, then waits for the queue's promise. Index and tracker
 * are fields, so one test's calls to ddl share them.
 */
package de.dorrora.si3.legacy

import de.dorrora.si3.MainConfig
import de.dorrora.si3.RepositoryUpdatesTest.writePage
import de.dorrora.si3.connector.api.page.PageFilesTracker
import de.dorrora.si3.connector.disk.index.{DiskIndexBackend, DiskIndexHeaderLoader}
import de.dorrora.si3.connector.disk.page.{DiskPageAppenders, DiskPageIterator}
import de.dorrora.si3.dedup.index.Index
import org.apache.pekko.actor.ActorSystem
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.nio.file.Files
import scala.collection.concurrent.TrieMap
import scala.concurrent.duration.DurationInt
import scala.concurrent.{Await, Promise}

class DdlTest {

  /**
   * index.maxPages = 4 leaves room for the three pages the tests write.
   */
  private implicit val conf: MainConfig = {
    val root = Files.createTempDirectory("repo")
    Files.writeString(root.resolve("last-run.conf"), "index.maxPages = 4\n")
    MainConfig(root).prepare()
  }
  private val index = Index.create(new DiskIndexHeaderLoader(), new DiskIndexBackend.Factory(), (_: Boolean) => ())
  private val tracker = PageFilesTracker.Impl(TrieMap.empty, new DiskPageIterator())

  /** runs a Ddl over the queue; returns its promise's result and what f returned */
  private def ddl[T](queue: Vector[Int])(f: Legacy.Impl => T): (Boolean, T) = {
    // A new system per call, terminated in finally even when f or the promise fails, so no actor
    // outlives its run.
    implicit val system: ActorSystem = ActorSystem("ddl")
    try {
      val promise = Promise[Boolean]()
      val ref = system.actorOf(Ddl.props(promise, queue)(new DiskPageAppenders.Factory(None), index, tracker, conf, system.dispatcher))
      // Only the actor reference is given to Legacy.Impl; the two nulls mean these tests use
      // nothing but migrate.
      val t = f(new Legacy.Impl(ref, null, null))
      (Await.result(promise.future, 10.seconds), t)
    } finally Await.result(system.terminate(), 10.seconds)
  }

  @Test def anAskedPageIsAnsweredOnceMigratedAndTheQueueCompletes(): Unit = {
    val hashes = (1 to 3).map(writePage)
    val (done, asked) = ddl(Vector(1, 2, 3)) { legacy =>
      // migrate(3) completes with the page id once page 3 is migrated, so its hashes are already
      // in the index and the page is tracked.
      val n = Await.result(legacy.migrate(3), 10.seconds)
      (n, hashes(2).map(index.get), tracker.isPageExist(3))
    }
    assertTrue(done)
    // Page 3's three hashes all map to page 3.
    assertEquals((3, Vector.fill(3)(Some(3)), true), asked)
    // Pages 1 and 2 were migrated from the queue without being asked for.
    for (id <- 1 to 2; h <- hashes(id - 1)) assertEquals(Some(id), index.get(h))
    // a page the queue does not hold is answered at once
    assertEquals(7, ddl(Vector.empty)(legacy => Await.result(legacy.migrate(7), 10.seconds))._2)
  }

  @Test def aPageThatCannotBeMigratedStopsTheQueue(): Unit =
    // Page 9 was never written, so its migration fails and the promise completes with false.
    assertFalse(ddl(Vector(9))(_ => ())._1)
}
