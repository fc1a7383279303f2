/*
 * Defines the request messages sent to the server's actors, where each message carries its own
 * reply Promise that the receiving actor completes and the sender can wait on. Message[T] offers
 * helpers to complete that promise directly, on an Executor, or to wrap the message in a
 * DelegateMessage naming another target. StatusCommand fixes the reply type to TaskStatus for
 * task-control requests. A few plain objects extend nothing and so carry no promise.
 */
package de.dorrora.si3.server.actors

import org.apache.pekko.actor.{ActorRef, Props}
import de.dorrora.si3.connector.api.obj.{ObjectAppender, ObjectHeader}
import de.dorrora.si3.server.api.{BackupStatus, ConsolidationStatus, TaskStatus}

import java.util.concurrent.Executor
import java.util.function.Consumer
import scala.concurrent.Promise
import scala.util.Try

trait Message[T] {
  /**
   * Each instance gets a fresh promise, and success and failure throw IllegalStateException if it
   * is already completed.
   */
  val p: Promise[T] = Promise[T]()
  def success(v: T): Unit = p.success(v)
  def failure(t: Throwable): Unit = p.failure(t)
  /**
   * The by-name v is evaluated inside Try, so a thrown exception completes the promise as a
   * failure instead of escaping.
   */
  def complete(v: => T): Unit = p.complete(Try(v))
  def delegateTo(name: String): DelegateMessage[T] = DelegateMessage[T](name, this)
  /**
   * The =:= evidence lets done() compile only on a Message[Unit].
   */
  def done()(implicit ev: Unit =:= T): Unit = p.success(ev(()))
  /**
   * The code runs on the given executor, so the promise completes on that executor's thread rather
   * than the caller's.
   */
  def exec(e: Executor, code: => T): Unit = e.execute(() => p.complete(Try(code)))
}

case class DelegateMessage[T](master: String, m: Message[T])

trait SessionMessage[T] extends Message[T] {
  def sid: Int
}

/**
 * Being private at top level, these two objects can be used only within this package, and they
 * carry no reply promise.
 */
private case object PagesIndexPeriodicFlushKey
private case object PagesIndexPeriodicFlush

case class GetTaskStatus() extends StatusCommand
case class StopTask(force: Boolean = false) extends StatusCommand
case class StopGCDueToReindex() extends Message[Boolean]
case class StartTask(args: Map[String, String], sequentialConsumer: Consumer[Boolean], lockConsumer: Consumer[Boolean], isInSequence: Boolean) extends StatusCommand {
  /**
   * The "workers" value Some(4) comes from "4", while a missing or non-numeric value such as "abc"
   * gives None.
   */
  def workers: Option[Int] = args.get("workers").flatMap(w => Try(w.toInt).toOption)
}
case object StartAutoPCCK extends Message[Unit]
case class UnlockTask() extends StatusCommand
case class LockTask(locker: String) extends StatusCommand
case class Block(force: Boolean) extends Message[Unit]
case class Unblock() extends Message[Unit]
case class CreateActor(name: String, props: Props) extends Message[ActorRef]
case class CountWorkers() extends Message[Int]
case class CountConsolidationWorkers() extends Message[Int]
case class NewSharedPage(id: Int) extends Message[Unit]
case class MakeBackupSnapshots() extends Message[List[ObjectAppender.Snap]]
case class TaskIsFinished() extends Message[Unit]
case class FailBackup(origin: String, sid: Int, e: Throwable) extends Message[Unit]
case class GetBackupStatus(pattern: Option[String]) extends Message[List[BackupStatus]]
case class GetConsolidationStatus(args: Map[String, String]) extends Message[List[ConsolidationStatus]]
case class ChangePageCorrStoreStatus(status: Boolean) extends Message[Unit]
case class ChangeObjCorrStoreStatus(status: Boolean) extends Message[Unit]
case class IndexIsReady(isInitial: Boolean = true) extends Message[Unit]
case object IndexIsNotReady extends Message[Unit]
case class InitialReindexFailed(ex: Throwable) extends Message[Unit]
case class RepairPages(stopFsck: Boolean, workers: Int, auto: Boolean = false) extends Message[TaskStatus]
case object FsckStarted extends Message[Unit]
case object FsckFinished extends Message[Unit]
case object RepairStarted extends Message[Unit]
case class RepairFinished(isAutoRepair: Boolean) extends Message[Unit]
case class AbortMultiple(pattern: String) extends Message[List[ObjectHeader]]
/**
 * FlushIndex does not extend Message, so it has no promise and no reply can be sent back through
 * it.
 */
case object FlushIndex
case class IncreaseIndexSize(maxPages: Int) extends Message[String]

trait StatusCommand extends Message[TaskStatus]
