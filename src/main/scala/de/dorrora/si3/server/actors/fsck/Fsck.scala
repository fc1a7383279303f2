package de.dorrora.si3.server.actors.fsck

import de.dorrora.si3.common.{EventBus, FixedIterator, error, fail}
import de.dorrora.si3.connector.api.obj.{CorruptionStore, ElementsTracker, FSCKTask}
import de.dorrora.si3.connector.api.page.PageLock
import de.dorrora.si3.dedup.fsck.AsyncObjectConsistencyCheck.OCCKMode
import de.dorrora.si3.server.actors.core.MasterActor
import de.dorrora.si3.server.actors.logsConfig.LogsConfigService.{OcckStatus, PcckStatus}
import de.dorrora.si3.server.actors.{Block, GetTaskStatus, LockTask, ServerConfig, StartTask, StopTask, Unblock, UnlockTask}
import de.dorrora.si3.server.api.TaskStatus
import org.apache.pekko.actor.Props

import java.time.Instant
import java.util.concurrent.Executor
import java.util.function.Consumer
import scala.util.{Failure, Success, Try}

/**
 * A consistency-check task (OCCK, PCCK): runs the check of its [[Fsck.Bundler]] over the bundler's
 * items on workers and answers the task messages.
 *
 * StartTask args: `items` (comma separated) checks just those; otherwise `mode` is `full` (all
 * items), `incremental` (items modified since the last successful run; all of them without one) or
 * `resume` (from where a stopped run ended); without a mode a stopped run is resumed, else the run
 * is incremental. `deep`, `regular` (true/false) and `occkMode` (an [[OCCKMode]] name) are passed
 * to the check, `workers` overrides the bundler's default.
 * Of StartTask's consumers, lockConsumer hears whether the start was taken, sequentialConsumer
 * hears at the run's end whether it finished without corruption or error.
 */
object Fsck:

  /** where the server creates its LogsConfigService; the tasks report their sanity there */
  val LogsConfigPath = "/user/logs-config"

  /**
   * pageLock and conf are taken as the bundlers' props pass them; the checks wait for pages
   * themselves.
   */
  def props(bundler: Bundler, bus: EventBus, ioec: Executor, track: ElementsTracker, corruptionStore: CorruptionStore, pageLock: PageLock, conf: ServerConfig): Props =
    Props(new Master(bundler, bus, ioec, track, corruptionStore))

  /**
   * What a task keeps between its runs; null timestamps mean never.
   */
  class MainState {
    var lastSuccessful: Instant = null
    var lastFullSuccessful: Instant = null
    var lastFinished: Instant = null
    var lastFullFinished: Instant = null
    var sanity: Boolean = true
    var sanityMsg: String = null
  }

  /**
   * One kind of check: its items, the check of one item, the count of a run and where its state is
   * kept.
   */
  trait Bundler {
    type Item
    type Result

    def defaultWorkers: Int
    /** the task's name in events and logs */
    def name: String
    /** what the items are called */
    def item: String

    def iter(): FixedIterator[Item]
    def iterSince(tm: Instant): FixedIterator[Item]
    def iterWhere(ls: List[String]): FixedIterator[Item]
    /** the items left by a stopped run; tm is the last successful run */
    def iterStopped(tm: Instant): FixedIterator[Item]

    def run(item: Item, isDeep: Boolean, isRegular: Boolean, isSelective: Boolean, lastSuccessful: Instant, retried: Boolean, occkMode: OCCKMode): Result

    def newRunState(total: Int, mode: String, isDeep: Boolean): RunState

    def loadMainState(in: MainState): Unit
    def persistMainState(s: MainState): Unit

    /** the first item a stopped run did not check */
    def persistStoppingPoint(item: Item): Unit
    def isStopped: Boolean
    def clearStoppingPoint(): Unit

    /** flushes what the checks changed, at the end of every run */
    def onFinishFlush(): Unit
    /** called after a successful full run */
    def turnOffEconomyMode(): Unit

    /**
     * The count of one run; its toString is the progress message.
     */
    trait RunState {
      def mode: String
      /** counts the item's result; false if it is a corruption */
      def update(item: Item, r: Result): Boolean
      def hasCorruption: Boolean
      def corruptions(): List[String]
    }
  }

  class Master(bundler: Bundler, bus: EventBus, ioec: Executor, track: ElementsTracker, corruptionStore: CorruptionStore) extends MasterActor {

    import bundler.{Item, Result, RunState}

    private case class Done(run: Int, item: Item, result: Try[Result])

    private class Run(val id: Int, val iter: FixedIterator[Item], val state: RunState, val isSelective: Boolean,
                      val isDeep: Boolean, val isRegular: Boolean, val occkMode: OCCKMode, val workers: Int,
                      val sequentialConsumer: Consumer[Boolean]) {
      val started: Instant = Instant.now()
      val total: Int = iter.size
      val lastSuccessful: Instant = main.lastSuccessful
      var running = 0
      var done = 0
      var stopping = false
      var percent = -1L
      /** items handed out and not yet counted, in the order they were handed out */
      val inFlight = scala.collection.mutable.ArrayBuffer.empty[Item]
    }

    private val main = new MainState
    private var last: TaskStatus = TaskStatus.empty
    private var current: Option[Run] = None
    private var runs = 0
    private var blocked = false
    private var locker: Option[String] = None

    override def preStart(): Unit = {
      bundler.loadMainState(main)
      reportSanity(main.sanity, isSingleCmd = false)
    }

    override def receive: Receive = {
      case m: StartTask => m.success(start(m))

      case m: GetTaskStatus => m.success(status)

      case m @ StopTask(force) =>
        current.foreach { r =>
          r.stopping = true
          // Without force the items on the workers are finished first.
          if (force || r.running == 0) halt(r, TaskStatus.stop(info(r)))
        }
        m.success(status)

      case m @ LockTask(l) =>
        locker = Some(l)
        m.success(TaskStatus.locked(l))

      case m: UnlockTask =>
        locker = None
        m.success(status)

      case m @ Block(force) =>
        current match {
          case Some(_) if !force => m.failure(error(s"${bundler.name} is running"))
          case _ =>
            current.foreach(r => halt(r, TaskStatus.stop(info(r))))
            blocked = true
            m.success(())
        }

      case m: Unblock =>
        blocked = false
        m.success(())

      // Results of a run that was halted meanwhile are dropped.
      case Done(id, item, result) if current.exists(_.id == id) =>
        val r = current.get
        r.running -= 1
        result.flatMap(res => Try(r.state.update(item, res))) match {
          case Failure(e) =>
            log.error(e, "{} failed on {}", bundler.name, item)
            halt(r, TaskStatus.error(e, r.started))
          case Success(_) =>
            r.inFlight -= item
            r.done += 1
            progress(r)
            if (r.stopping) {
              if (r.running == 0) halt(r, TaskStatus.stop(info(r)))
            } else {
              dispatch(r)
              if (r.running == 0) finish(r)
            }
        }

      case _: Done =>
    }

    private def status: TaskStatus = {
      val s = current.map(info).getOrElse(last)
      if (blocked) s.put("blocked", "true") else s
    }

    private def info(r: Run): TaskStatus =
      TaskStatus.info(r.state.toString, r.started, main.sanity, r.workers).put("mode", r.state.mode)

    private def start(m: StartTask): TaskStatus = {
      val now = Instant.now()
      val refused =
        if (blocked) Some(TaskStatus.failedToStart(now, s"${bundler.name} is blocked"))
        else if (locker.isDefined && !m.isInSequence) locker.map(TaskStatus.locked)
        else if (current.isDefined) Some(TaskStatus.failedToStart(now, s"${bundler.name} is already running"))
        else None
      refused match {
        case Some(s) =>
          m.lockConsumer.accept(false)
          s
        case None => Try(newRun(m)) match {
          case Success(r) =>
            current = Some(r)
            track.enable(FSCKTask())
            corruptionStore.clearTmpBrokenItemsList()
            bus.started(bundler.name, s": ${r.state.mode}, ${r.total} ${bundler.item}")
            log.info("{} started: {} {} on {} workers", bundler.name, r.state.mode, r.total, r.workers)
            m.lockConsumer.accept(true)
            dispatch(r)
            if (r.running == 0) finish(r)
            status
          case Failure(e) =>
            log.error(e, "{} failed to start", bundler.name)
            m.lockConsumer.accept(false)
            TaskStatus.failedToStart(now, e.getMessage)
        }
      }
    }

    private def newRun(m: StartTask): Run = {
      val args = m.args
      val ls = args.get("items").map(_.split(",").map(_.trim).filter(_.nonEmpty).toList)
      val asked = if (ls.isDefined) "selective" else args.getOrElse("mode", if (bundler.isStopped) "resume" else "incremental")
      // An incremental run without a successful one before checks everything.
      val mode = if (asked == "incremental" && main.lastSuccessful == null) "full" else asked
      val iter = mode match {
        case "selective" => bundler.iterWhere(ls.get)
        case "full" => bundler.iter()
        case "incremental" => bundler.iterSince(main.lastSuccessful)
        case "resume" => bundler.iterStopped(Option(main.lastSuccessful).getOrElse(Instant.EPOCH))
        case other => fail(s"Unknown mode $other")
      }
      val isDeep = args.get("deep").contains("true")
      val occkMode = args.get("occkMode").map { n =>
        List(OCCKMode.LazyLoading, OCCKMode.PreLoading, OCCKMode.AsyncCache, OCCKMode.NoCaching)
          .find(_.toString == n).getOrElse(fail(s"Unknown occkMode $n"))
      }.getOrElse(OCCKMode.AsyncCache)
      runs += 1
      new Run(runs, iter, bundler.newRunState(iter.size, mode, isDeep), ls.isDefined, isDeep,
        args.get("regular").contains("true"), occkMode, m.workers.getOrElse(bundler.defaultWorkers).max(1),
        m.sequentialConsumer)
    }

    /** Hands out items until every worker has one. */
    private def dispatch(r: Run): Unit =
      while (r.running < r.workers && r.iter.hasNext) {
        val item = r.iter.next()
        r.inFlight += item
        r.running += 1
        ioec.execute(() => self ! Done(r.id, item,
          Try(bundler.run(item, r.isDeep, r.isRegular, r.isSelective, r.lastSuccessful, false, r.occkMode))))
      }

    /** Publishes the progress whenever its percentage changes. */
    private def progress(r: Run): Unit = {
      val p = if (r.total == 0) 100L else r.done * 100L / r.total
      if (p != r.percent) {
        r.percent = p
        bus.publish(new EventBus.TaskProgressStatus(bundler.name, s"Checking ${bundler.item}", r.done, r.total))
      }
    }

    private def finish(r: Run): Unit = {
      val now = Instant.now()
      val full = r.state.mode == "full"
      val corrupted = r.state.hasCorruption
      main.lastFinished = now
      if (full) main.lastFullFinished = now
      // Only a run over all items or all modified ones moves the point incremental runs start from.
      if (!corrupted && (full || r.state.mode == "incremental")) main.lastSuccessful = r.started
      if (!corrupted && full) main.lastFullSuccessful = r.started
      main.sanity = !corrupted
      main.sanityMsg = if (corrupted) r.state.toString else null
      bundler.persistMainState(main)
      bundler.clearStoppingPoint()
      if (!corrupted && full) bundler.turnOffEconomyMode()

      if (corrupted) {
        last = TaskStatus.corruption(info(r), now).copy(list = r.state.corruptions())
        bus.corruption(bundler.name)
      } else {
        last = TaskStatus.finish(info(r), now)
        bus.finished(bundler.name)
      }
      log.info("{} finished: {}", bundler.name, r.state)
      reportSanity(!corrupted, r.isSelective)
      end(r, !corrupted)
    }

    /**
     * Ends a run before all its items were checked (stopped or failed); the first item not checked
     * is kept, so a resumed run goes on from there.
     */
    private def halt(r: Run, s: TaskStatus): Unit = {
      r.inFlight.headOption.orElse(Option.when(r.iter.hasNext)(r.iter.next())).foreach(bundler.persistStoppingPoint)
      last = s
      if (s.tpe == TaskStatus.Stopped) bus.stopped(bundler.name) else bus.errored(bundler.name)
      log.info("{} halted: {}", bundler.name, r.state)
      end(r, false)
    }

    private def end(r: Run, ok: Boolean): Unit = {
      current = None
      track.disable(FSCKTask())
      corruptionStore.flushBrokenItemsList()
      bundler.onFinishFlush()
      r.sequentialConsumer.accept(ok)
    }

    private def reportSanity(ok: Boolean, isSingleCmd: Boolean): Unit =
      context.actorSelection(LogsConfigPath) ! (bundler.name match {
        case "PCCK" => PcckStatus(ok, isSingleCmd)
        case _ => OcckStatus(ok, isSingleCmd)
      })
  }
