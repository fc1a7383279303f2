package de.dorrora.si3.server.actors.gc

import de.dorrora.si3.server.actors.core.MasterActor
import de.dorrora.si3.server.actors.{Block, GetTaskStatus, LockTask, StartTask, StopTask, Unblock, UnlockTask}
import de.dorrora.si3.server.api.TaskStatus
import org.apache.pekko.actor.Props

import java.time.Instant

/**
 * The garbage collection's place among the server's tasks. No garbage collection runs in this
 * server: the slot only holds whether GC is blocked, and a start is refused.
 */
object GcSlot {

  def props(): Props = Props(new Master)

  class Master extends MasterActor {
    private var blocked = false

    private def status: TaskStatus = if (blocked) TaskStatus.empty.put("blocked", "true") else TaskStatus.empty

    override def receive: Receive = {
      case m: StartTask =>
        logger.warn("GC start refused: no garbage collection runs in this server")
        m.lockConsumer.accept(false)
        m.success(TaskStatus.failedToStart(Instant.now(), "No garbage collection runs in this server"))
      case m: GetTaskStatus => m.success(status)
      case m: StopTask => m.success(status)
      case m: LockTask => m.success(status)
      case m: UnlockTask => m.success(status)
      case m: Block =>
        blocked = true
        m.success(())
      case m: Unblock =>
        blocked = false
        m.success(())
    }
  }
}
