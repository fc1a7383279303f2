package de.dorrora.si3.legacy

import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.util.{Failure, Success, Try}

import de.dorrora.si3.connector.api.page.{PageAppenders, PageFilesTracker}
import de.dorrora.si3.connector.disk.page.DiskPageHashReader
import de.dorrora.si3.dedup.index.Index
import org.apache.pekko.actor.{Actor, ActorRef, Props, Status}

object Ddl:
  /** Migrates the page ahead of the queue; answered with Migrated once it is done. */
  case class MigratePage(pageId: Int)
  case class Migrated(pageId: Int)

  private case class Done(pageId: Int, result: Try[Unit])

  def props(promise: Promise[Boolean], queue: Seq[Int])(pgFact: PageAppenders.Factory, index: Index,
            pageFilesTracker: PageFilesTracker, conf: LegacyConfig, ioec: ExecutionContext): Props =
    Props(new Ddl(promise, queue, pgFact, index, pageFilesTracker)(conf, ioec))

/**
 * Migrates the queued pages one at a time, each on ioec: its chunk hashes go into the index, its
 * entry into the page files tracker, and the connector is told the page is finished. Completes the
 * promise with true once the queue is done, with false when it stops before (a page failed, or the
 * server stopped).
 */
class Ddl(promise: Promise[Boolean], queue: Seq[Int], pgFact: PageAppenders.Factory, index: Index,
          pageFilesTracker: PageFilesTracker)(implicit conf: LegacyConfig, ioec: ExecutionContext) extends Actor:
  import Ddl.*

  private val hashes = new DiskPageHashReader()
  private var todo: Seq[Int] = queue
  private var current: Option[Int] = None
  /** who asked for a page still queued or in work */
  private var waiting = Map.empty[Int, List[ActorRef]]

  override def preStart(): Unit = next()

  override def postStop(): Unit = promise.trySuccess(false)

  def receive: Receive =
    case MigratePage(pageId) =>
      // A page the queue does not hold (any more) needs nothing.
      if current.contains(pageId) || todo.contains(pageId) then
        waiting = waiting.updated(pageId, sender() :: waiting.getOrElse(pageId, Nil))
        if !current.contains(pageId) then todo = pageId +: todo.filterNot(_ == pageId)
      else sender() ! Migrated(pageId)

    case Done(pageId, Success(_)) =>
      waiting.getOrElse(pageId, Nil).foreach(_ ! Migrated(pageId))
      waiting = waiting - pageId
      next()

    case Done(pageId, Failure(t)) =>
      Legacy.logger.error(s"Migration of page p:$pageId failed", t)
      waiting.values.flatten.foreach(_ ! Status.Failure(t))
      context.stop(self)

  private def next(): Unit = todo match
    case pageId +: rest =>
      todo = rest
      current = Some(pageId)
      Future(migrate(pageId)).onComplete(r => self ! Done(pageId, r))
    case _ =>
      current = None
      Legacy.logger.info("All pages migrated")
      promise.trySuccess(true)

  private def migrate(pageId: Int): Unit =
    hashes.read(pageId, index.put(_, pageId))
    pageFilesTracker.updatePageMeta(pageFilesTracker.loadPageMetaData(pageId))
    pgFact.pageBodyConsumer.accept(pageId)
    pgFact.pageContentConsumer.accept(pageId)
