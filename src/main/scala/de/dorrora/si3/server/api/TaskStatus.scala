/*
 * Models a task's status as an immutable value: a State tag plus an optional message, optional
 * start and timestamp instants, a sanity flag, key/value data, a string list and an optional
 * thread count. The companion's constructors either build a fresh status or derive one from an
 * existing status through copy, so stop, finish and corruption keep the earlier message, start,
 * data and list. finished and failure read only the tag.
 */
package de.dorrora.si3.server.api

import de.dorrora.si3.server.api.TaskStatus._

import java.time.Instant

/**
 * Representation of a task's status.
 */
case class TaskStatus(
                       tpe: State,
                       message: Option[String],
                       start: Option[Instant] = None,
                       timestamp: Option[Instant] = None,
                       sanity: Boolean = true,
                       data: Map[String, String] = Map.empty,
                       list: List[String] = Nil,
                       threadsUsed: Option[Int] = None
                     ) {
  /**
   * Has this task finished?
   */
  def finished: Boolean = tpe == Finished

  /**
   * Has this task failed or is it corrupted?
   */
  def failure: Boolean = tpe == Failure || tpe == Corruption

  // -- Functions to add data ----------------------------------------------

  def put(key: String, value: String): TaskStatus = copy(data = data.updated(key, value))
}

object TaskStatus {
  sealed trait State

  case object Empty extends State

  case object Starting extends State

  case object Failure extends State

  case object FailedToStart extends State

  case object Stopped extends State

  case object Info extends State

  case object Finished extends State

  case object Locked extends State

  case object Corruption extends State

  // -- Static Constructors --------------------------------------------------
  val empty: TaskStatus = TaskStatus(Empty, None)

  /**
   * The result is tagged Finished rather than Empty, recording both instants and no message.
   */
  def emptyStart(started: Instant, tm: Instant = Instant.now()): TaskStatus =
    TaskStatus(Finished, None, Some(started), Some(tm))

  def failedToStart(started: Instant, msg: String, tm: Instant = Instant.now()): TaskStatus =
    TaskStatus(FailedToStart, Option(msg), Option(started), Some(tm))

  /**
   * A thread count of zero or less leaves threadsUsed as None; threads = 4 stores Some(4), threads
   * = 0 stores nothing. No timestamp is set.
   */
  def info(msg: String, start: Instant, sanity: Boolean = true, threads: Int = 0): TaskStatus =
    if (threads > 0)
      TaskStatus(Info, Option(msg), Option(start), sanity = sanity, threadsUsed = Option(threads))
    else
      TaskStatus(Info, Option(msg), Option(start), sanity = sanity)

  /**
   * Option wraps the exception message, so a null getMessage yields None; sanity is cleared, and
   * failure returns true for this tag.
   */
  def error(e: Throwable, start: Instant, tm: Instant = Instant.now()): TaskStatus =
    TaskStatus(Failure, Option(e.getMessage), Option(start), Some(tm), sanity = false)

  def stop(s: TaskStatus, tm: Instant = Instant.now()): TaskStatus = s.copy(tpe = Stopped, timestamp = Some(tm))

  /**
   * Tagged Info rather than Starting, with neither a start instant nor a timestamp.
   */
  def starting(): TaskStatus = TaskStatus(Info, Some(s"Starting..."))

  def finish(s: TaskStatus, tm: Instant = Instant.now()): TaskStatus =
    s.copy(tpe = Finished, timestamp = Some(tm))

  /**
   * Besides the Corruption tag, sanity is forced to false; failure treats this state like Failure.
   */
  def corruption(s: TaskStatus, tm: Instant = Instant.now()): TaskStatus =
    s.copy(tpe = Corruption, timestamp = Some(tm), sanity = false)

  /**
   * Neither a start instant nor a timestamp is recorded.
   */
  def locked(locker: String): TaskStatus = TaskStatus(Locked, Some(s"Task is locked by sequential $locker"))
}
