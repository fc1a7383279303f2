/*
 * Watches four health signals and, when their combined verdict turns bad, rewrites the logback
 * configuration to lengthen server log retention. The original limits come back only after 24
 * hours of uninterrupted good status. The Master actor folds incoming status messages into one
 * verdict and sends it to itself as ChangeLogsRetentionTimeIfNeeded, whose handler is a small
 * state machine over serverStatus and a single-shot timer. serverStatus is read from a file at
 * construction and written back on stop, so it survives restarts, and LogsConfigService posts
 * verdicts to the same actor.
 */
package de.dorrora.si3
package server.actors.logsConfig

import common.Logging
import connector.api.RepoConfig
import server.actors.core.MasterActor
import server.actors.{ChangeObjCorrStoreStatus, ChangePageCorrStoreStatus, Message}
import server.api.LogsConfigApi

import org.apache.pekko.actor.{ActorRef, Props, Timers}
import spray.json.ParserInput
import spray.json.{JsString, JsonParser, JsonReader, deserializationError}

import java.nio.charset.StandardCharsets
import java.nio.file.{AccessDeniedException, Files, Path}
import scala.concurrent.ExecutionContext
import scala.concurrent.duration.DurationInt

object LogsConfigService {

  /**
   * A false sanityStatus pushes the combined verdict to NOT OK at once, while a true one only
   * counts once all four statuses are known.
   */
  case class PcckStatus(sanityStatus: Boolean, isSingleCmd: Boolean) extends Message[Unit]
  case class OcckStatus(sanityStatus: Boolean, isSingleCmd: Boolean) extends Message[Unit]

  private case class IncreaseLogsRetentionTime() extends Message[Unit]
  private case class SetBackOriginalValues() extends Message[Unit]
  case class ChangeLogsRetentionTimeIfNeeded(newStatus: Boolean) extends Message[Unit]
  /**
   * Key of the single restore timer; whether it is active tells the state machine if a restore is
   * pending.
   */
  private case object LogConfigServiceSetBackTimerDelayKey

  /**
   * All state is touched only inside this actor's message handling and lifecycle hooks, so the
   * mutable vars need no locking.
   */
  class Master(implicit val ex: ExecutionContext, conf: RepoConfig) extends MasterActor with Timers {

    /**
     * Starts from the value persisted by postStop, so a NOT OK status carries over a restart.
     */
    private var serverStatus: Boolean =
      Logging.getServerSanityStatus(conf.pathToServerSanityStatus)
    /**
     * None means the check has not reported yet; a true verdict needs all four of these to be
     * Some.
     */
    private var pcckStatus: Option[Boolean] = None
    private var occkStatus: Option[Boolean] = None

    private var objCorrStoreStatus: Option[Boolean] = None
    private var pageCorrStoreStatus: Option[Boolean] = None

    override def preStart(): Unit = {
      log info "Started master"
    }

    /**
     * A restore still pending at shutdown is applied right away, so the rewritten retention is not
     * left in place and serverStatus becomes true before postStop persists it.
     */
    override def aroundPostStop(): Unit = {
      if (timers.isTimerActive(LogConfigServiceSetBackTimerDelayKey))
        setBackLogsOriginalRetentionTime()

      timers.cancelAll()

      postStop()
    }

    /**
     * Persists serverStatus as "1" or "0"; a failed write is only logged, so stopping never throws
     * from here.
     */
    override def postStop(): Unit = {
      val status = if (serverStatus) 1 else 0

      try
        Files.write(conf.pathToServerSanityStatus, status.toString.getBytes("utf-8"))
      catch {
        case e: Throwable =>
          LogsConfigService.logger
            .error("Failed to write server sanity status: {} to file. Error: {}", status, e.toString)
      }

      log info "Stopped master"
    }

    override def receive: Receive = {
      // The four status cases share one rule: a false report sends false immediately, and a true
      // report sends the AND of all four only when the other three are known.
      case msg: PcckStatus =>
        pcckStatus = Some(msg.sanityStatus)

        if (!msg.sanityStatus)
          self ! ChangeLogsRetentionTimeIfNeeded(newStatus = false)
        else if (occkStatus.isDefined && pageCorrStoreStatus.isDefined && objCorrStoreStatus.isDefined)
          self ! ChangeLogsRetentionTimeIfNeeded(newStatus = msg.sanityStatus && occkStatus.get && pageCorrStoreStatus.get && objCorrStoreStatus.get)

      case msg: OcckStatus =>
        occkStatus = Some(msg.sanityStatus)

        if (!msg.sanityStatus)
          self ! ChangeLogsRetentionTimeIfNeeded(newStatus = false)
        else if (pcckStatus.isDefined && pageCorrStoreStatus.isDefined && objCorrStoreStatus.isDefined)
          self ! ChangeLogsRetentionTimeIfNeeded(newStatus = msg.sanityStatus && pcckStatus.get && pageCorrStoreStatus.get && objCorrStoreStatus.get)

      case msg: ChangePageCorrStoreStatus =>
        pageCorrStoreStatus = Some(msg.status)

        if (!msg.status)
          self ! ChangeLogsRetentionTimeIfNeeded(newStatus = false)
        else if (pcckStatus.isDefined && occkStatus.isDefined && objCorrStoreStatus.isDefined)
          self ! ChangeLogsRetentionTimeIfNeeded(newStatus = pcckStatus.get && occkStatus.get && msg.status && objCorrStoreStatus.get)

      case msg: ChangeObjCorrStoreStatus =>
        objCorrStoreStatus = Some(msg.status)

        if (!msg.status)
          self ! ChangeLogsRetentionTimeIfNeeded(newStatus = false)
        else if (pcckStatus.isDefined && occkStatus.isDefined && pageCorrStoreStatus.isDefined)
          self ! ChangeLogsRetentionTimeIfNeeded(newStatus = pcckStatus.get && occkStatus.get && pageCorrStoreStatus.get && msg.status)

      // Transitions by (serverStatus, newStatus, timer active): (true, false, any) cancels any
      // pending restore, marks NOT OK and lengthens retention; (false, true, no timer) starts the
      // 24-hour restore; (false, false, timer) cancels that restore. Every other combination, such
      // as repeated OK while the timer runs, changes nothing, so the countdown is not restarted.
      case msg: ChangeLogsRetentionTimeIfNeeded =>
        val isDelayTimerActive = timers.isTimerActive(LogConfigServiceSetBackTimerDelayKey)

        if (serverStatus && !msg.newStatus && !isDelayTimerActive) {
          logger.warn("Server sanity status is changed to NOT OK")

          serverStatus = false
          increaseLogsRetentionTime()
        }
        else if (!serverStatus && msg.newStatus && !isDelayTimerActive) {
          logger.warn("Server sanity status is changed to OK")

          // Restore the original retention time after 24 hours of OK status
          timers.startSingleTimer(
            LogConfigServiceSetBackTimerDelayKey,
            SetBackOriginalValues,
            24.hours
          )
        }
        else if (!serverStatus && !msg.newStatus && isDelayTimerActive) {
          logger.warn("Server sanity status is changed to NOT OK")

          // serverStatus stays false here, so the next OK verdict starts a fresh 24-hour
          // countdown.
          timers.cancel(LogConfigServiceSetBackTimerDelayKey)
        }
        else if (serverStatus && !msg.newStatus && isDelayTimerActive) {
          logger.warn("Server sanity status is changed to NOT OK")

          timers.cancel(LogConfigServiceSetBackTimerDelayKey)
          serverStatus = false
          increaseLogsRetentionTime()
        }

      // Fired by the timer only after 24 hours with no NOT OK verdict in between.
      case SetBackOriginalValues =>
        setBackLogsOriginalRetentionTime()
    }

    /**
     * Hands the current logback text to the Logging helper and writes back whatever updated text
     * it yields; if it yields nothing, the file is left untouched.
     */
    private def increaseLogsRetentionTime(): Unit = {
      getLogbackFileSource match {
        case Some((sourceLogbackFileStr, dataSourcePath)) =>
          try {
            Logging.updateLogsRetentionTimeForServerAppender(
              sourceLogbackFileStr,
              setBack = false,
              conf.originalLogsRetentionPeriodDump
            )
              .foreach(updatedFile => {
                Files.write(dataSourcePath, updatedFile.getBytes("utf-8"))
                logger.info("Successfully increased server logs retention time in {}", dataSourcePath)
              })
          }
          catch {
            // AccessDeniedException gets its own message because the configuration file may need
            // elevated rights to write.
            case _: AccessDeniedException =>
              LogsConfigService.logger.error(
                "Cannot write to {}, server does not run with root rights. Failed to increase server logs retention time",
                dataSourcePath
              )
            case e: Throwable =>
              LogsConfigService.logger.error("Unexpected error during increasing server logs retention time. Error: {}", e.toString)
          }
        case None =>
          LogsConfigService.logger.error("Failed to increase server logs retention time")
      }
    }

    /**
     * serverStatus is set to true before the rewrite, so it stays true even if reading or writing
     * the configuration fails.
     */
    private def setBackLogsOriginalRetentionTime(): Unit = {
      serverStatus = true

      getLogbackFileSource match {
        case Some((sourceLogbackFileStr, dataSourcePath)) =>
          // The limits come from the dump file if it holds valid values, otherwise from the
          // configured defaults.
          val (maxHistory, totalSizeCap) = getOriginalMaxHistoryAndTotalSizeCap
          try {
            Logging.updateLogsRetentionTimeForServerAppender(
              sourceLogbackFileStr,
              setBack = true,
              conf.originalLogsRetentionPeriodDump,
              maxHistory,
              totalSizeCap
            )
              .foreach(updatedFile => {
                Files.write(dataSourcePath, updatedFile.getBytes("utf-8"))
                logger.info("Successfully set back original server logs retention time in {}", dataSourcePath)
              })

            // Reached only if the helper call and the write did not throw, so the dump survives a
            // failed restore; a failed delete is only a warning.
            try
              Files.deleteIfExists(conf.originalLogsRetentionPeriodDump)
            catch {
              case e: Throwable =>
                LogsConfigService.logger.warn("Failed to delete {} file. Error: {}", conf.originalLogsRetentionPeriodDump, e.toString)
            }
          }
          catch {
            case _: AccessDeniedException =>
              LogsConfigService.logger.error(
                "Cannot write to {}, server does not run with root rights. Failed to set back server logs retention time",
                dataSourcePath
              )
            case e: Throwable =>
              LogsConfigService.logger.error("Unexpected error during setting back original server logs retention time. Error: {}", e.toString)
          }
        case None =>
          LogsConfigService.logger.error("Failed to set back original server logs retention time")
      }
    }

    /**
     * Returns the file's text together with its path, or None if the file is missing or
     * unreadable, which both callers treat as a logged no-op.
     */
    private def getLogbackFileSource: Option[(String, Path)] = {
      if (!Files.exists(conf.currentLogbackConfigurationFile)) {
        LogsConfigService.logger.error("Logback configuration file does not exist")
        return None
      }

      try
        Some((
          Files.readString(conf.currentLogbackConfigurationFile, StandardCharsets.UTF_8),
          conf.currentLogbackConfigurationFile
        ))
      catch {
        case e: Throwable =>
          LogsConfigService.logger.error("Failed to read logback configuration file. Error: {}", e.toString)
          None
      }
    }

    /**
     * Each field falls back to conf on its own, e.g. {"max_history":"30d","total_size_cap":"3GB"}
     * yields (conf.maxHistory, "3GB").
     */
    private def getOriginalMaxHistoryAndTotalSizeCap: (String, String) = {
      val dump = conf.originalLogsRetentionPeriodDump

      if (!Files.exists(dump))
        (conf.maxHistory, conf.totalSizeCap)
      else {
        try {
          val fileContent = Files.readString(dump, StandardCharsets.UTF_8)
          val jsValue = JsonParser(ParserInput(fileContent))
          val fields = jsValue.asJsObject.fields

          // Non-string values make the reader throw, which sends the whole read to the catch below
          // instead of to a per-field fallback.
          implicit val reader: JsonReader[String] = {
            case JsString(x) => x
            case x => deserializationError("Expected String as JsString, but got " + x)
          }

          val maxHistory = fields.get("max_history")
            .map(_.convertTo[String]) match {
            // Only whole integers pass, e.g. "30"; "30d" or "" fall back to conf.maxHistory.
            case Some(maxHistoryFromFile) if maxHistoryFromFile.toIntOption.isDefined =>
              maxHistoryFromFile
            case _ =>
              conf.maxHistory
          }

          val totalSizeCap = fields.get("total_size_cap")
            .map(_.convertTo[String]) match {
            // Digits with an optional uppercase unit pass, e.g. "500MB" or "1024"; "3 GB" and
            // "3gb" fall back.
            case Some(totalSizeCapFromFile) if totalSizeCapFromFile.matches("\\d+(KB|MB|GB)?") =>
              totalSizeCapFromFile
            case _ =>
              conf.totalSizeCap
          }

          (maxHistory, totalSizeCap)
        }
        catch {
          // Invalid JSON, a non-object root or a non-string field lands here; the dump is deleted
          // so the same bad file is not read again.
          case e: Throwable =>
            LogsConfigService.logger.warn("Failed to get data from logs dump file: {}. Error: {}", dump, e.toString)

            try
              Files.deleteIfExists(dump)
            catch {
              case e: Throwable =>
                LogsConfigService.logger.warn("Failed to delete corrupted {} after read failure. Error: {}", dump, e.toString)
            }

            (conf.maxHistory, conf.totalSizeCap)
        }
      }
    }
  }

  /**
   * Shared by every Master instance, since it lives in the companion object.
   */
  private val logger = Logging.newLogger(
    getClass.getName
  )

  /**
   * The implicit context and config are captured by the Master created by Props.
   */
  def props(implicit ex: ExecutionContext, conf: RepoConfig): Props =
    Props(new Master)
}

/**
 * Only forwards the verdict to the actor with a one-way send; no reply is awaited and every
 * decision is made in Master.
 */
class LogsConfigService(master: ActorRef) extends LogsConfigApi {

  override def changeLogsRetentionTimeBasedOnSanityStatus(newStatus: Boolean): Unit =
    master ! LogsConfigService.ChangeLogsRetentionTimeIfNeeded(newStatus)
}
