/*
 * Manages the connection to Azure Blob storage and routes work to child actors once it is up.
 * AzureBlobOn turns most API calls into an ask of a request message to the Master actor, while
 * AzureBlobOff answers directly without any actor. Master has three behaviors. Connecting stashes
 * everything until the provider's connect attempt reports back. On forwards requests to the pages,
 * objects and user-keys children it creates, and off answers status from the last error and
 * schedules reconnects. Master also logs hourly and daily API-call and read/write statistics from
 * the provider's counters, and it uploads the last-run configuration file after each connect.
 */
package de.dorrora.si3.connector.azureblob

import com.azure.storage.blob.BlobAsyncClient
import de.dorrora.si3.common.Errors.AzureBlobNotConnected
import de.dorrora.si3.common.{MapMut, error}
import de.dorrora.si3.connector.api.kernel.SepKernelApi
import de.dorrora.si3.connector.api.obj.{ObjectLock, ObjectsTrack}
import de.dorrora.si3.connector.api.page.*
import de.dorrora.si3.connector.api.utils.ServerBlocker
import de.dorrora.si3.connector.azureblob.`object`.AzureBlobObjects
import de.dorrora.si3.connector.azureblob.page.AzureBlobPages
import de.dorrora.si3.server.actors.core.MasterActor
import de.dorrora.si3.server.actors.{Message, RichActorRefs}
import de.dorrora.si3.server.api.{AzureBlobApi, AzureBlobStatus}
import org.apache.pekko.actor.{ActorRef, Cancellable, Stash, Terminated, Timers}
import reactor.core.publisher.Mono

import java.time.{Duration, LocalDateTime}
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.concurrent.TimeUnit
import scala.concurrent.duration.{DurationInt, DurationLong, FiniteDuration}
import scala.concurrent.{Future, Promise}
import scala.util.{Failure, Success}

object AzureBlobService {

  /**
   * Each call asks the master with a fresh request message, so the answer depends on which
   * behavior the master is in when that message arrives.
   */
  class AzureBlobOn(ref: ActorRef) extends AzureBlobApi {

    override def status() =
      ref ? new GetStatus

    override def minimal() =
      ref ? new GetMinStatus

    override def connect() =
      ref ? new ConnectNow

    override def disconnect() =
      ref ? new DisconnectNow

    override def startUploading(pagePostModificationTest: PagePostModificationTest): Future[Boolean] =
      ref ? StartUploading(pagePostModificationTest)

    override def getObjectsUploadingStatus: Future[String] =
      ref ? new GetObjectsUploadingStatus

    override def startVersionCleaner: Future[Unit] =
      Future.failed(error("Not implemented"))

  }

  /**
   * Answers without any actor, so most calls fail with the same error. The exceptions are minimal
   * and startUploading, which succeed with None and false, so status polling and upload start see
   * no failure.
   */
  object AzureBlobOff extends AzureBlobApi {

    private def notEnabled = Future.failed(error("Azure Blob is not enabled"))

    override def status(): Future[AzureBlobStatus] = notEnabled

    override def minimal(): Future[Option[AzureBlobStatus.Min]] = Future.successful(None)

    override def connect(): Future[Unit] = notEnabled

    override def disconnect(): Future[Unit] = notEnabled

    override def startUploading(pagePostModificationTest: PagePostModificationTest): Future[Boolean] = Future.successful(false)

    override def getObjectsUploadingStatus: Future[String] = notEnabled

    override def startVersionCleaner: Future[Unit] = notEnabled

  }

  //// messages ////

  class GetStatus extends Message[AzureBlobStatus]

  class GetMinStatus extends Message[Option[AzureBlobStatus.Min]]

  class ConnectNow extends Message[Unit]

  class DisconnectNow extends Message[Unit]

  case class StartUploading(pmt: PagePostModificationTest) extends Message[Boolean]

  class GetObjectsUploadingStatus extends Message[String]

  class GetConnection extends Message[AzureBlob]

  /**
   * Starts in connecting through preStart. A Connected result moves it to on and NotConnected
   * moves it to off. From off, a Reconnect runs connect again, and DisconnectNow moves on back to
   * off.
   */
  class Master(conf: AzureBlobConnectorConfig, pageTrack: PageTrack, objectTrack: ObjectsTrack, objectLock: ObjectLock,
               provider: AzureBlobProvider, kernel: SepKernelApi, pgCounter: PageCounter, blockedServices: ServerBlocker.BlockedServices,
               pagesProgressLogger: PageFilesTracker.ProgressLogger) extends MasterActor with Stash with Timers {

    import context.dispatcher

    /**
     * Set on each Connected and never cleared by disconnect or a failed reconnect, so off can
     * still report the endpoint and container of the last good connection.
     */
    var azureblob: AzureBlob = _

    /**
     * Filled only when Connected arrives and emptied by connect before each new attempt.
     * DisconnectNow stops the children but leaves their entries here.
     */
    val childs = MapMut.empty[String, ActorRef]

    val connection = new Connection

    class Connection {

      var task: Cancellable = _

      var prevError: Option[String] = Option.empty

      def connectNow(req: ConnectNow): Unit = {
        if (task != null && !task.isCancelled) {
          task.cancel()
          task = null
        }
      }

      /**
       * Cancels any earlier scheduled reconnect first, so repeated failures or ConnectNow requests
       * leave a single pending Reconnect from this overload.
       */
      def schedule(in: FiniteDuration): Unit = {
        logger.debug("Scheduling reconnect in {}", in)
        if (task != null) task.cancel()
        task = context.system.scheduler.scheduleOnce(in, self, Reconnect(None))
      }

      /**
       * Puts the caller's promise inside Reconnect, so connect completes it with the real outcome
       * of the attempt.
       */
      def schedule(in: FiniteDuration, manual: Option[Promise[Unit]]): Unit = {
        if (manual.isDefined) {
          logger.debug("Connecting to Azure Blob by request")
        } else {
          logger.debug("Scheduling reconnect in {}", in)
        }
        task = context.system.scheduler.scheduleOnce(in, self, Reconnect(manual))
      }

    }

    override def preStart(): Unit = {
      log.debug("Started master")
      connect()
    }

    override def postStop(): Unit = {
      log.debug("Stopped master")
    }

    def notConnected = {
      val desc = connection.prevError match {
        case Some(errorMessage) =>
          s"Azure blob is not connected. Error message from the API: $errorMessage"
        case _ => "Azure blob is not connected"
      }
      error(desc, AzureBlobNotConnected)
    }

    override def receive: Receive = PartialFunction.empty

    /**
     * All messages except Terminated are stashed and replayed once the attempt either succeeds or
     * fails.
     */
    def connecting: Receive = {

      case Connected(azureblob) =>
        logger.info("Successfully connected to Azure Blob")

        // Delay to the next local midnight: connecting at 22:30 gives 90 minutes, and connecting
        // at 23:30 gives 30 minutes.
        val now = LocalDateTime.now()
        val midnight = now.plusDays(1).truncatedTo(ChronoUnit.DAYS)
        val delayToMidnight: FiniteDuration = Duration.between(now, midnight).toMillis.millis

        // Start per hour and per day statistics timers
        if (delayToMidnight > 1.hour) {
          // The hourly timer starts now only if more than an hour is left. At 23:30 it is skipped,
          // and the first PerDayStatistics(true) starts it at midnight instead.
          timers.startTimerWithFixedDelay(PerHourStatisticsTimerKey, PerHourStatistics, 1.hour)
        }
        timers.startSingleTimer(PerDayStatisticsTimerKey, PerDayStatistics(restartDayTimer = true), delayToMidnight)

        // unstashAll only re-queues the stashed messages. They are handled after this case
        // returns, and by then the children below are in childs, so on can route them.
        this.azureblob = azureblob
        context.become(on)
        unstashAll()

        val pages = context.actorOf(AzureBlobPages.props(
          pgCounter,
          conf,
          azureblob,
          blockedServices,
          pagesProgressLogger), "pages")
        context.watch(pages)
        childs.put("pages", pages)

        val objects = context.actorOf(
          AzureBlobObjects.props(conf, azureblob, pageTrack, objectTrack, objectLock),
          "objects")
        context.watch(objects)
        childs.put("objects", objects)

        val userKeysManager = context.actorOf(AzureBlobUserDefinedKeysManager.props(conf, azureblob), "user-keys-manager")
        context.watch(userKeysManager)
        childs.put("userKeysManager", userKeysManager)

        uploadLastRunConf()

        connection.prevError = None


      // prevError is set before the re-queued requests run, so they fail with a not-connected
      // error that already carries this message. The next attempt comes after the configured
      // interval.
      case NotConnected(err) =>
        val e = AzureBlob.unwrapError(err)
        logger.error("Could not connect to Azure Blob", e)
        context.become(off)
        unstashAll()
        connection.prevError = Some(e.getMessage)
        connection.schedule(conf.reconnectAzureBlobInterval)

      case Terminated(actor) =>
        logger.warn("Actor is terminated {}", actor.toString)

      case _ => stash()

    }

    def on: Receive = {

      case ev: GetStatus =>
        childs("pages") ? AzureBlobStoreSyncStatus(azureblob.opts, ev)

      case ev: GetMinStatus =>
        childs("pages") ? AzureBlobStoreSyncStatusMin(azureblob.opts, ev)

      case ev: ConnectNow =>
        ev.failure(error("Azure Blob is already connected"))

      // No reconnect is scheduled, so the actor stays off until a ConnectNow arrives. The childs
      // entries are removed only by off's Terminated handling or by the next connect.
      case ev: DisconnectNow =>
        logger.warn("Manually disconnecting Azure Blob")
        childs.values.foreach(context.stop)
        context.become(off)
        connection.prevError = Some("Manually stopped")
        ev.success(())

      case ev: StartUploading =>
        childs("pages") ! StartUploading(ev.pmt)
        childs("objects") ! StartUploading(ev.pmt)
        ev.success(true)

      // Each retry starts again at attempt 0, so a failing upload cycles through two immediate
      // tries followed by a 30-minute wait.
      case RetryLastRunConfUpload =>
        logger.info("Retrying last-run.conf upload...")
        uploadLastRunConf()

      case StartRetryLastRunConfUploadTimer =>
        timers.startSingleTimer(RetryLastRunConfUploadTimerKey, RetryLastRunConfUpload, scala.concurrent.duration.Duration.apply(30, TimeUnit.MINUTES))

      case ev: GetObjectsUploadingStatus =>
        childs("objects") ? ev

      case ev: GetConnection =>
        ev.success(azureblob)

      case ev: PageMsg =>
        childs("pages") ! ev

      case ev: ObjMsg =>
        childs("objects") ! ev

      case ev: SetUserDefinedKeyValue =>
        childs("userKeysManager") ? ev

      case ev: ClearUserDefinedKey =>
        childs("userKeysManager") ? ev

      case ev: GetUserDefinedKeysList =>
        childs("userKeysManager") ? ev

      case ev @ AzureBlobUserDefinedKeysManager.UploadUserKeysFile =>
        childs("userKeysManager") ! ev

      // The provider's API counter runs for the whole day, so subtracting what this day has
      // already logged gives the last hour. For example, a counter of 1500 with 1000 logged gives
      // 500, and the logged total becomes 1500. Read and write amounts are taken and reset, so
      // they are already per hour.
      case PerHourStatistics =>
        val apiCalls = provider.getApiCounter - perDayApiCallCounter
        val readAmount = provider.getAndResetReadAmount
        val writeAmount = provider.getAndResetWriteAmount
        apiStatsLogger.info("Azure per hour statistics: API calls: {}, read amount: {} KB, write amount: {} KB",
          apiCalls, "%.2f".formatLocal(Locale.US, readAmount), "%.2f".formatLocal(Locale.US, writeAmount))
        perDayApiCallCounter += apiCalls
        perDayReadAmount += readAmount
        perDayWriteAmount += writeAmount

      // apiCalls reduces to the provider's counter: 1500 logged plus 300 new gives 1800. After
      // logging, the provider counter and all day totals restart from zero.
      case PerDayStatistics(restartDayTimer) =>
        val apiCalls = perDayApiCallCounter + (provider.getApiCounter - perDayApiCallCounter)
        val readAmount = perDayReadAmount + provider.getAndResetReadAmount
        val writeAmount = perDayWriteAmount + provider.getAndResetWriteAmount
        apiStatsLogger.info("Azure total day statistics: API calls: {}, read amount: {} KB, write amount: {} KB",
          apiCalls, "%.2f".formatLocal(Locale.US, readAmount), "%.2f".formatLocal(Locale.US, writeAmount))
        provider.resetApiCounter()
        perDayApiCallCounter = 0
        perDayReadAmount = 0.0
        perDayWriteAmount = 0.0

        // This is true only at the first midnight after connecting. Restarting the timer under the
        // same key replaces any running hourly timer, which also covers the case where it was
        // skipped.
        if (restartDayTimer) {
          timers.startTimerWithFixedDelay(PerHourStatisticsTimerKey, PerHourStatistics, 1.hour)
        }

        timers.startSingleTimer(PerDayStatisticsTimerKey, PerDayStatistics(), 24.hours)

      case Terminated(actor) =>
        logger.warn("Actor is terminated {}", actor.toString)

      case a =>
        logger.error("Unhandled message {}", a)

    }

    def off: Receive = {

      case Reconnect(p) =>
        connect(p)

      // Replies once the reconnect is scheduled one second out, so the caller is not told whether
      // the connection then succeeds.
      case ev: ConnectNow =>
        connection.schedule(1.second)
        ev.success(())

      // azureblob stays null until the first successful connect, hence the Option wraps.
      case ev: GetStatus => ev.success(
        AzureBlobStatus(
          connected = false,
          error = connection.prevError,
          opts = Option(azureblob).map(_.opts),
          uploadingStatus = ""))

      case ev: GetMinStatus =>
        ev.success(
          Some(AzureBlobStatus.Min(
            connected = false,
            error = connection.prevError,
            endpoint = Option(azureblob).map(_.opts.endpoint).getOrElse(""),
            container = Option(azureblob).map(_.opts.container).getOrElse(""),
            uploadingStatus = "")))

      // This case must stay after GetStatus and GetMinStatus, which are Messages too. Every other
      // request fails here.
      case ev: Message[_] => ev.failure(notConnected)

      case PerHourStatistics =>
        val apiCalls = provider.getApiCounter - perDayApiCallCounter
        val readAmount = provider.getAndResetReadAmount
        val writeAmount = provider.getAndResetWriteAmount
        apiStatsLogger.info(s"Azure is off - timer will be cancelled. Last hour statistics: API calls: $apiCalls, read amount: ${"%.2f".formatLocal(Locale.US, readAmount)} KB," +
          s" write amount: ${"%.2f".formatLocal(Locale.US, writeAmount)} KB")
        perDayApiCallCounter += apiCalls
        perDayReadAmount += readAmount
        perDayWriteAmount += writeAmount

        timers.cancel(PerHourStatisticsTimerKey)

      // Logs and resets the day totals but schedules no further day timer, so daily statistics
      // stop until the next Connected.
      case PerDayStatistics(_) =>
        val apiCalls = perDayApiCallCounter + (provider.getApiCounter - perDayApiCallCounter)
        val readAmount = perDayReadAmount + provider.getAndResetReadAmount
        val writeAmount = perDayWriteAmount + provider.getAndResetWriteAmount
        apiStatsLogger.info(s"Azure is off - timer will be cancelled, total day statistics: API calls: $apiCalls, " +
          s"read amount: ${"%.2f".formatLocal(Locale.US, readAmount)} KB, write amount: ${"%.2f".formatLocal(Locale.US, writeAmount)} KB")
        provider.resetApiCounter()
        perDayApiCallCounter = 0
        perDayReadAmount = 0.0
        perDayWriteAmount = 0.0

        timers.cancel(PerHourStatisticsTimerKey)

      case Terminated(actor) =>
        if (childs.get("pages").contains(actor)) {
          childs.remove("pages")
        } else if (childs.get("objects").contains(actor)) {
          childs.remove("objects")
        }
        logger.warn("Actor is terminated {}", actor.toString)

      case a =>
        logger.warn("Cannot handle {}. Azure Blob is not connected", a)

    }

    def connect(p: Option[Promise[Unit]] = None): Unit = {
      logger.info("Connecting to Azure Blob...")
      context.become(connecting)

      if (childs.nonEmpty) {
        childs.values.foreach(context.stop)
        childs.clear()
      }

      // The callback runs on the dispatcher outside the actor. It therefore only sends Connected
      // or NotConnected to self and leaves all state changes to the connecting behavior.
      provider.buildAndConnect(conf, kernel).onComplete(rez => {
        rez match {
          case Success(azureblob) =>
            self ! Connected(azureblob)
          case Failure(e) =>
            self ! NotConnected(e)
        }

        p.foreach(_.complete(rez.map(_ => ())))
      })
    }

    case class Connected(azureblob: AzureBlob)

    case class NotConnected(err: Throwable)

    case class Reconnect(p: Option[Promise[Unit]])

    /**
     * Uploads the local last-run file under lastRunConfKey, overwriting any existing blob, and
     * returns at once. The attempt count only chooses between an immediate retry and the 30-minute
     * timer.
     */
    private def uploadLastRunConf(attempt: Int = 0): Unit = {
      val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)
      val key = azureblob.lastRunConfKey
      val blobClient: BlobAsyncClient = blobContainerClient.getBlobAsyncClient(key)
      val path = conf.lastRunConfFile
      // doOnError drives the retry, and onErrorResume then ends the stream empty, so the bare
      // subscribe receives no error.
      blobClient
        .uploadFromFile(path.toString, true)
        .doOnSubscribe(_ => logger.info("Started uploading {}", key))
        .doOnSuccess(_ => logger.info("{} is successfully uploaded", key))
        .doOnError(ex => {
          logger.error("Failed to upload {}. Error: {}", key, ex.toString)
          // If we failed to upload for the first time - retry immediately.
          // If we already retried and it failed again - start the timer with delay so we won't spam retries.
          if (attempt == 0) {
            logger.info("Retrying to upload {}...", key)
            uploadLastRunConf(attempt + 1)
          } else {
            logger.info("Started timer for {} upload retry", key)
            // RetryLastRunConfUpload is handled only in the on state; in off it just hits the
            // catch-all warning. This runs outside the actor, so the actor starts the timer.
            self ! StartRetryLastRunConfUploadTimer
          }
        })
        .onErrorResume(_ => Mono.empty())
        .subscribe()
    }

    private case object RetryLastRunConfUploadTimerKey
    private case object RetryLastRunConfUpload
    private case object StartRetryLastRunConfUploadTimer

    private case object PerHourStatisticsTimerKey
    private case object PerDayStatisticsTimerKey
    private case object PerHourStatistics
    private case class PerDayStatistics(restartDayTimer: Boolean = false)
    private var perDayApiCallCounter: Long = 0
    private var perDayReadAmount: Double = 0.0
    private var perDayWriteAmount: Double = 0.0

  }

}
