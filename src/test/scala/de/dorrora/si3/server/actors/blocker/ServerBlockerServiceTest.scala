/*
 * Checks that the server blocker drives the check and GC tasks: blocking FSCK blocks both the
 * object and the page consistency checks, and an active snapshot blocks GC and Purge. The blocker
 * actor and the test share one BlockedServicesImpl, so the test reads the blocked list from it
 * directly and each task's state through its status. Every consistency check returns OK, so only
 * the blocked state decides whether a start is refused.
 */
package de.dorrora.si3.server.actors.blocker

import de.dorrora.si3.MainConfig
import de.dorrora.si3.common.{EventBus, Execs, ServerException}
import de.dorrora.si3.connector.api.obj.{ObjectLock, ObjectStore, ObjectsTrack}
import de.dorrora.si3.connector.api.page.{PageLock, PageTrack}
import de.dorrora.si3.connector.api.utils.ServerBlocker.{FSCK, GC, Purge, Snapshot}
import de.dorrora.si3.connector.disk.dump.DiskDump
import de.dorrora.si3.connector.disk.obj.{DiskObjectCorruptionsStore, DiskObjectLoader, DiskObjectRewriter}
import de.dorrora.si3.connector.disk.utils.DiskPurgeTrash
import de.dorrora.si3.dedup.fsck.{AsyncPageConsistencyCheck, ObjectConsistencyCheck}
import de.dorrora.si3.server.actors.ServerTaskService
import de.dorrora.si3.server.actors.fsck.FsckTest.{await, pcckTask}
import de.dorrora.si3.server.actors.fsck.{FsckDump, Occk}
import de.dorrora.si3.server.actors.gc.GcSlot
import de.dorrora.si3.server.api.TaskStatus
import org.apache.pekko.actor.ActorSystem
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.nio.file.Files
import java.util.concurrent.Executor
import scala.collection.concurrent.TrieMap
import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

class ServerBlockerServiceTest {

  @Test def fsckBlocksBothChecksAndASnapshotBlocksGcAndPurgeOnce(): Unit = {
    implicit val conf: MainConfig = MainConfig(Files.createTempDirectory("repo")).prepare()
    implicit val bus: EventBus = _ => ()
    // syncEc runs I/O work on the calling thread, so disk work ends before the actors reply.
    implicit val ioec: Executor = Execs.syncEc
    val system = ActorSystem("blocker-test")
    try {
      // The object check never reports a problem.
      val objectCheck: ObjectConsistencyCheck = (_, _, _, _) => ObjectConsistencyCheck.Result.OK
      val objects = new ObjectStore.Impl(TrieMap.empty, 0, new DiskObjectLoader(),
        new DiskObjectRewriter(new DiskPurgeTrash(new PageTrack, new ObjectsTrack, new ObjectLock)), new ObjectsTrack)(bus, Execs.syncEc)
      val occk = new ServerTaskService(system.actorOf(Occk.props(objectCheck, objects,
        DiskDump("occk", FsckDump.ser, FsckDump.der), new ObjectsTrack, new DiskObjectCorruptionsStore.Impl(), new PageLock.Impl)))
      // One page is written for the page check to have something to cover.
      val pcck = pcckTask(system, pages = 1, (_, _, _, _, _) => AsyncPageConsistencyCheck.Result.OK)
      val gc = new ServerTaskService(system.actorOf(GcSlot.props()))
      val blocked = new BlockedServicesImpl
      // The blocker actor and the service are given the same `blocked` instance; the list read
      // below is that instance.
      val blocker = new ServerBlockerService(system.actorOf(ServerBlockerService.props(blocked, gc, occk, pcck)), blocked)

      // force = false succeeds because neither check is running.
      await(blocker.blockService(FSCK, force = false))
      assertEquals(List(FSCK), blocked.getBlockedServices())
      for (task <- List(occk, pcck)) {
        // A blocked task shows "blocked" -> "true" in its status data and refuses to start.
        assertEquals(Some("true"), await(task.status()).data.get("blocked"))
        assertEquals(TaskStatus.FailedToStart, await(task.start(Map.empty)).tpe)
      }
      await(blocker.unblockService(FSCK))
      assertEquals(Nil, blocked.getBlockedServices())
      // After unblocking, the "blocked" entry is gone, not set to "false".
      for (task <- List(occk, pcck)) assertEquals(None, await(task.status()).data.get("blocked"))

      await(blocker.activateSnapshot(Snapshot(1)))
      // Compared as a set, so the order of the two services does not matter.
      assertEquals(Set(GC, Purge), blocked.getBlockedServices().toSet)
      assertEquals(Some("true"), await(gc.status()).data.get("blocked"))
      // A second activation while a snapshot is active fails with ServerException.
      assertThrows(classOf[ServerException], () => await(blocker.activateSnapshot(Snapshot(1))))

      await(blocker.deactivateSnapshot())
      assertEquals(Nil, blocked.getBlockedServices())
      // Unblocking returns GC to the empty status, with no "blocked" entry left.
      assertEquals(TaskStatus.empty, await(gc.status()))
    } finally Await.ready(system.terminate(), 10.seconds)
  }
}
