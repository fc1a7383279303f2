package de.dorrora.si3.server.actors

import de.dorrora.si3.common.Execs
import de.dorrora.si3.server.api.{ServerTaskApi, TaskStatus}
import org.apache.pekko.actor.ActorRef

import java.util.function.Consumer
import scala.concurrent.Future

/**
 * Client side of a task actor (a consistency check or the GC slot): each call sends the task's
 * message and returns its answer.
 */
class ServerTaskService(ref: ActorRef) extends ServerTaskApi {

  /** the status the task answered last */
  @volatile private var lastStatus: TaskStatus = TaskStatus.empty

  override def start(args: Map[String, String], sequentialConsumer: Consumer[Boolean], lockConsumer: Consumer[Boolean], isInSequence: Boolean): Future[TaskStatus] =
    ref ? StartTask(args, sequentialConsumer, lockConsumer, isInSequence)

  /**
   * Without waitForResponse the status answered last comes back at once, and the task is asked
   * for a new one.
   */
  override def status(waitForResponse: Boolean): Future[TaskStatus] = {
    val f = ref ? GetTaskStatus()
    f.foreach(s => lastStatus = s)(Execs.syncEc)
    if (waitForResponse) f else Future.successful(lastStatus)
  }

  override def stop(force: Boolean): Future[TaskStatus] = ref ? StopTask(force)

  override def lock(locker: String): Future[TaskStatus] = ref ? LockTask(locker)

  override def unlock(): Future[TaskStatus] = ref ? UnlockTask()

  override def block(force: Boolean): Future[Unit] = ref ? Block(force)

  override def unblock(): Future[Unit] = ref ? Unblock()
}
