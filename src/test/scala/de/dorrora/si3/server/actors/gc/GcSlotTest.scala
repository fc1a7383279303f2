/*
 * GcSlot is a task that never runs garbage collection and only keeps a blocked flag: every start
 * is refused with a fixed message, blocking adds "blocked" -> "true" to its status, and unblocking
 * returns it to the empty status.
 */
package de.dorrora.si3.server.actors.gc

import de.dorrora.si3.server.actors.ServerTaskService
import de.dorrora.si3.server.actors.fsck.FsckTest.await
import de.dorrora.si3.server.api.TaskStatus
import org.apache.pekko.actor.ActorSystem
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

class GcSlotTest {

  @Test def holdsTheBlockedStateAndRefusesEveryStart(): Unit = {
    val system = ActorSystem("gc-test")
    try {
      val gc = new ServerTaskService(system.actorOf(GcSlot.props()))
      val refused = await(gc.start(Map.empty))
      assertEquals(TaskStatus.FailedToStart, refused.tpe)
      assertEquals(Some("No garbage collection runs in this server"), refused.message)

      await(gc.block(false))
      assertEquals(Some("true"), await(gc.status()).data.get("blocked"))
      assertEquals(TaskStatus.FailedToStart, await(gc.start(Map.empty)).tpe)
      await(gc.unblock())
      assertEquals(TaskStatus.empty, await(gc.status()))
    } finally Await.ready(system.terminate(), 10.seconds)
  }
}
