/*
 * Defines a publish-only event bus: implementers supply publish, and the helper methods wrap a
 * task name in the matching event class, whose text is a fixed status phrase plus an optional
 * suffix.
 */
package de.dorrora.si3
package common

/** A simple event queue. */
trait EventBus:
  /** Publishes a new [[EventBus.Event]] to the bus. */
  def publish(e: EventBus.Event): Unit

  /**
   * Only started forwards a suffix; the other helpers always publish events with an empty ending.
   */
  def started(name: String, post: String = ""): Unit =
    publish(EventBus.TaskStarted(name, post))
  def finished(name: String): Unit =
    publish(EventBus.TaskFinished(name))
  def corruption(name: String): Unit =
    publish(EventBus.TaskCorruption(name))
  def stopped(name: String): Unit =
    publish(EventBus.TaskStopped(name))
  def errored(name: String): Unit =
    publish(EventBus.TaskGotError(name))

object EventBus:
  abstract class Event(val task: String, val text: String)
  trait StatusChanged extends Event
  class TaskStarted(task: String, ending: String = "")            extends Event(task, s"Started$ending")
  class TaskFinished(task: String, ending: String = "")           extends Event(task, s"Finished$ending")
  class TaskCorruption(task: String, ending: String = "")         extends Event(task, s"Finished with corruption$ending")
  class TaskStopped(task: String, ending: String = "")            extends Event(task, s"Stopped manually$ending")
  class TaskStoppedDueTo(task: String, ending: String)            extends Event(task, s"Stopped due to $ending")
  class TaskGotError(task: String, ending: String = "")           extends Event(task, s"Stopped with error$ending")
  /**
   * The percentage is done divided by all, truncated to a whole number and capped at 100: done 3
   * of all 8.0 gives 37%, and 9 of 8.0 gives 100%.
   */
  class TaskProgressStatus(task: String, msg: String, done: Long, all: Double)
    extends Event(task, s"$msg: ${((done.toDouble / all) * 100).toLong.min(100)}%")
