package de.dorrora.si3.server.actors.repair

import de.dorrora.si3.common.FixedIterator
import de.dorrora.si3.dedup.repair.Repair
import de.dorrora.si3.dedup.repair.Repair.{Failed, RepairResult, UnexpectedError}
import de.dorrora.si3.server.api
import org.apache.pekko.actor.{Actor, ActorLogging, Props}

import java.time.Instant
import java.util.concurrent.Executor

/** This actor is responsible for repairing a range of pages asynchronously
  * using the given [[Repair]] and [[Executor]].
  *
  * Once all pages are repaired, the actor will notify the [[RepairService]]
  *
  * @see
  *   [[RepairPagesActor.props]]
  */
class RepairPagesActor(
    pages: FixedIterator[Int],
    repair: Repair,
    isAutoRepair: Boolean,
    workers: Int,
    exec: Executor
) extends Actor
    with ActorLogging {
  import RepairPagesActor._

  private var startedWorkers        = 0
  private var finishedWorkers       = 0

  override def preStart(): Unit = {

    // With no pages, no worker would ever report back, so the finish is signalled here at once.
    if (!pages.hasNext) {
      // no pages to repair
      context.parent ! RepairService.RepairMessage
        .RepairPagesFinished(isAutoRepair)
      return
    }

    logger.info("Workers: {}", workers)
    // start initial workers
    for (_ <- 1 to workers if pages.hasNext) {
      runNext()
      startedWorkers += 1
    }
    log.info(s"Pages repair actor started, workers: $startedWorkers")
  }

  override def postStop(): Unit = {
    log.debug("Pages repair actor stopped")
  }

  private def runNext(): Unit = {
    val cur = pages.next()
    // Only the repair runs on the executor. Its result comes back as a message, so the counters
    // and the iterator are only touched on the actor thread.
    exec.execute(() => {
      self ! RepairPage(repairSinglePage(cur))
    })
  }

  private def repairSinglePage(curPage: Int): RepairResult =
    try {
      repair.repairSinglePage(curPage)
    } catch {
      // Every page sent out must yield one RepairPage. Otherwise its worker never finishes and
      // RepairPagesFinished is never sent.
      case ex: Throwable =>
        Failed(
          curPage,
          UnexpectedError(ex.getMessage)
        )
    }

  override def receive: Receive = { case RepairPage(res) =>
    context.parent ! res

    if (pages.hasNext) {
      runNext()
    } else {
      finishedWorkers += 1
      // Each worker finishes once, when the iterator is empty. With workers=4 and 2 pages,
      // startedWorkers=2, so the second result ends the run.
      if (finishedWorkers == startedWorkers) {
        context.parent ! RepairService.RepairMessage.RepairPagesFinished(
          isAutoRepair
        )
      }
    }
  }
}

object RepairPagesActor {
  def props(
      pages: FixedIterator[Int],
      repair: Repair,
      isAutoRepair: Boolean,
      workers: Int,
      exec: Executor
  ): Props =
    Props(new RepairPagesActor(pages, repair, isAutoRepair, workers, exec))

  /** Represents the current status of the pages repair
    */
  class RepairStatus {
    var total: Int  = 0
    var done: Int   = 0
    var ok: Int     = 0
    var failed: Int = 0

    /** Creates a snapshot of the status as [[api.TaskStatus]]
      * @param started
      *   the starting time
      */
    def snapshot(started: Instant): api.TaskStatus = {
      // done=3, total=10 gives "3/10".
      val progress = if (total != 0) s"$done/$total" else "-"
      api.TaskStatus
        .info(s"$progress [ok=$ok, failed=$failed]", started)
    }
  }

  private case class RepairPage(res: Repair.RepairResult)
}
