package de.dorrora.si3
package connector.s3

import common._

import connector.api.kernel.SepKernelApi
import connector.api.obj.{ObjectLock, ObjectsTrack}
import connector.api.page.{PageCounter, PageFilesTracker, PagePostModificationTest, PageTrack}
import connector.api.utils.{DirSize, ServerBlocker}
import connector.s3.`object`.S3Objects
import connector.s3.page.S3Pages
import server.actors.core.MasterActor
import server.actors._
import server.api.{S3Api, S3Status}

import org.apache.pekko.actor._
import org.apache.pekko.stream.Materializer
import software.amazon.awssdk.core.async.AsyncRequestBody
import software.amazon.awssdk.services.s3.model.{ObjectLockRetention, PutObjectRequest, PutObjectRetentionRequest}

import java.time.{Instant, LocalDateTime}
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.concurrent.TimeUnit
import scala.collection.mutable
import scala.concurrent.duration.{FiniteDuration, _}
import scala.concurrent.{Future, Promise}
import scala.util.{Failure, Success}

object S3Service {

  /**
   * Every call wraps a message for the master actor and asks it with `?`, so the returned future
   * takes the reply type of that message; the modification test given here is copied into
   * ConnectNow and StartUploading.
   */
  class S3On(ref : ActorRef, dirSize : DirSize, pagePostModificationTest: PagePostModificationTest) extends S3Api {
    override def status(): Future[S3Status] = ref ? new GetStatus

    override def minimal(): Future[Option[S3Status.Min]] = ref ? new GetMinStatus

    override def connect(): Future[Unit] = ref ? new ConnectNow(dirSize, pagePostModificationTest)

    override def disconnect(): Future[Unit] = ref ? new DisconnectNow

    override def startUploading(): Future[Boolean] = ref ? new StartUploading(pagePostModificationTest)

    override def getObjectsUploadingStatus: Future[String] = ref ? new GetObjectsUploadingStatus

    override def startVersionCleaner: Future[Unit] = ref ? new StartVersionCleaner
  }

  /**
   * Disabled variant: most calls fail with "S3 is not enabled", but minimal yields None and
   * startUploading yields false, so callers that poll these two see a disabled connector as a
   * normal result rather than an error.
   */
  object S3Off extends S3Api {
    private def notEnabled: Future[Nothing] = Future.failed(error("S3 is not enabled"))
    override def status(): Future[S3Status] = notEnabled

    override def minimal(): Future[Option[S3Status.Min]] = Future.successful(None)

    override def connect(): Future[Unit] = notEnabled

    override def disconnect(): Future[Unit] = notEnabled

    override def startUploading(): Future[Boolean] = Future.successful(false)

    override def getObjectsUploadingStatus: Future[String] = notEnabled

    override def startVersionCleaner: Future[Unit] = notEnabled
  }

  /**
   * Each message declares its reply type; the handlers in Master answer it with success or
   * failure.
   */
  class GetStatus extends Message[S3Status]

  class GetMinStatus extends Message[Option[S3Status.Min]]

  case class ConnectNow(dirSize : DirSize, pagePostModificationTest: PagePostModificationTest) extends Message[Unit]

  class DisconnectNow extends Message[Unit]

  case class StartUploading(pmt: PagePostModificationTest) extends Message[Boolean]

  class GetObjectsUploadingStatus extends Message[String]

  class GetConnection extends Message[S3]

  class StartVersionCleaner extends Message[Unit]

  /**
   * Sent with tell and routed to the version cleaner without any reply being completed.
   */
  case object StartVersionCleanerAfterGC extends Message[Unit]

  /**
   * All fields below are changed only while handling messages; futures report back by sending
   * Connected, NotConnected or the Start…Timer messages to self.
   */
  class Master(conf : S3ConnectorConfig, pageTrack: PageTrack, objectTrack: ObjectsTrack, objectLock: ObjectLock, provider: S3Provider, kernel: SepKernelApi, pgCounter: PageCounter, blockedServices: ServerBlocker.BlockedServices, pagesProgressLogger: PageFilesTracker.ProgressLogger) extends MasterActor with Stash with Timers {

    /**
     * Connected and NotConnected are sent by the connect future's callback; Reconnect carries an
     * optional promise that connect completes with the outcome of the attempt.
     */
    case class Connected(s3: S3)
    case class NotConnected(err: Throwable)
    case class Reconnect(p: Option[Promise[Unit]])
    private case class ExtendRetentionPeriodLastRunConf(key: String)
    /**
     * A single timer key, so a new extension timer for any key replaces the running one.
     */
    private case object ExtendRetentionPeriodLastRunConfTimerKey
    private case object RetryLastRunConfUploadTimerKey
    private case object RetryLastRunConfUpload
    // sent from a future's callback, so that the actor itself starts the timer
    private case object StartRetryLastRunConfUploadTimer
    private case class StartExtendRetentionPeriodLastRunConfTimer(key: String, delay: FiniteDuration)

    private case object PerHourStatisticsTimerKey
    private case object PerDayStatisticsTimerKey
    private case object PerHourStatistics
    /**
     * restartDayTimer is true only for the first midnight run after a connection; that run
     * restarts the hourly timer, which aligns it to midnight.
     */
    private case class PerDayStatistics(restartDayTimer: Boolean = false)

    /**
     * Null until the first Connected; the off state reads it through Option so status works before
     * any connection.
     */
    var s3 : S3 = _
    /**
     * Keys are "pages", "objects", "versionCleaner" and "userKeysManager"; the on handlers look
     * them up with apply, which throws when an entry is absent.
     */
    val childs : mutable.Map[String, ActorRef] = mutable.Map.empty
    val connection = new Connection()
    /**
     * Null until a ConnectNow arrives in off; the StartUploading scheduled after a successful
     * connection carries whatever value it holds at that moment.
     */
    var pagePostModificationTest: PagePostModificationTest = _
    /**
     * Set on every failed attempt and not reset on success; off fails requests with it in
     * preference to the generic not-connected error.
     */
    var lastError: Option[Throwable] = None

    /**
     * API calls already reported today. The provider's counter is cumulative until the day report
     * resets it, so subtracting this gives the calls made since the last report.
     */
    private var perDayApiCallCounter: Long = 0L
    private var perDayReadAmount: Double = 0
    private var perDayWriteAmount: Double = 0

    /**
     * The first connection attempt starts here, so the actor is in connecting before it handles
     * any message.
     */
    override def preStart(): Unit = {
      log.debug("Started master")
      connect()
    }

    override def postStop(): Unit = {
      log.debug("Stopped master")
    }

    /**
     * Holds the pending reconnect task and the last error text shown in status replies.
     */
    class Connection {
      var task : Cancellable = _
      var prevError : Option[String] = Option.empty

      def connectNow(req : ConnectNow): Unit = {
        if(task != null && !task.isCancelled) {
          task.cancel()
          task = null
        }
      }

      /**
       * Cancels the earlier task first, so only one scheduled Reconnect is pending from this
       * overload.
       */
      def schedule(in : FiniteDuration) : Unit = {
        if (task != null) task.cancel()
        task = context.system.scheduler.scheduleOnce(
          in, self, Reconnect(None)
        )(context.dispatcher, self)
      }

      /**
       * Unlike the one-argument overload, this does not cancel an earlier task before replacing
       * the handle.
       */
      def schedule(in : FiniteDuration, manual : Option[Promise[Unit]]) : Unit = {
        if(manual.isDefined) logger.info("Connecting to S3 by request") else logger.info("Scheduling reconnect in {}", in)
        task = context.system.scheduler.scheduleOnce(
          in, self, Reconnect(manual)
        )(context.dispatcher, self)
      }
    }

    def notConnected: ServerException = error("S3 is not connected", Errors.S3NotConnected)

    /**
     * Never used for handling: preStart switches to connecting before the first message.
     */
    def receive: Receive = PartialFunction.empty

    def connecting: Receive = {

      case x: Connected =>
        logger.info("Successfully connected to S3")
        // Example: at 23:20 the delay is 40 minutes, so no hourly timer starts now; the midnight
        // PerDayStatistics(true) starts it. At 22:30 (90 minutes) it starts now and is restarted
        // at midnight.
        val now = LocalDateTime.now()
        val midnight = now.plusDays(1).truncatedTo(ChronoUnit.DAYS)
        val delayToMidnight = java.time.Duration.between(now, midnight).toMillis.millis

        if (delayToMidnight > 1.hour) {
          timers.startTimerWithFixedDelay(PerHourStatisticsTimerKey, PerHourStatistics, 1.hour)
        }

        timers.startSingleTimer(PerDayStatisticsTimerKey, PerDayStatistics(true), delayToMidnight)

        // Must be set before the children are created and uploadLastRunConf runs, because both
        // read it.
        this.s3 = x.s3

        context become on

        // Unstashing only requeues the messages. They run after this case returns, and by then
        // every child is in childs.
        unstashAll()

        val pages = context.actorOf(
          S3Pages.props(conf, s3, pgCounter, blockedServices, pagesProgressLogger),
          "pages"
        )
        childs.put("pages", pages)
        context watch pages

        val objects = context.actorOf(
          S3Objects.props(conf, s3, blockedServices, pageTrack, objectTrack, objectLock),
          "objects"
        )
        childs.put("objects", objects)
        context watch objects

        uploadLastRunConf()

        val versionCleaner = context.actorOf(
          S3VersionCleaner.props(s3),
          "version-cleaner"
        )
        childs.put("versionCleaner", versionCleaner)
        context watch versionCleaner

        val userKeysManager = context.actorOf(
          S3UserDefinedKeysManager.props(conf, s3),
          "user-keys-manager"
        )
        childs.put("userKeysManager", userKeysManager)
        context watch userKeysManager

        // Delayed by a second and sent to self, so it is handled by the on behaviour like any
        // external request.
        context.system.scheduler.scheduleOnce(1.second, self, StartUploading(pagePostModificationTest))(context.dispatcher, self)

        connection.prevError = None

      case x: NotConnected =>
        // The unwrapped error supplies the logged and stored message, while lastError keeps the
        // original throwable.
        val e = S3.unwrapError(x.err)
        logger.error("Could not connect to s3: {}", e.getMessage)
        lastError = Some(x.err)
        context become off
        unstashAll()
        connection.prevError = Some(e.getMessage)
        // An error whose message mentions ObjectLock leaves the actor in off without a scheduled
        // retry; only ConnectNow leads to a new attempt then. Option guards against a null
        // message.
        if (!Option(e.getMessage).exists(_.contains("ObjectLock")))
          connection.schedule(conf.reconnectInterval)

      // Handled here rather than stashed, so terminations of stopped children are not replayed
      // later.
      case Terminated(actorRef) =>
        logger.warn("Actor is terminated {}", actorRef.toString)

      // everything else waits until the connection attempt has finished
      case other: Any =>
        stash()
    }

    def on: Receive = {
      case req: GetStatus =>
        childs("pages") ? S3StoreSyncStatus(s3.opts, req)

      case req: GetMinStatus =>
        childs("pages") ? S3StoreSyncStatusMin(s3.opts, req)
      
      case req : ConnectNow =>
        req.failure(error("S3 is already connected"))

      // Children are stopped but their entries stay in childs. The off Terminated handler removes
      // three of them, and the next connect clears the rest.
      case req : DisconnectNow =>
        logger.warn("Manually disconnecting s3")
        childs.values.foreach { actor =>
          context.stop(actor)
        }
        context become off
        connection.prevError = Some("Manually stopped")
        req.success(())

      // Both children get the request by tell; the reply is true at once and does not wait for
      // either child.
      case req: StartUploading =>
        childs("pages") ! StartUploading(req.pmt)
        childs("objects") ! StartUploading(req.pmt)
        req.success(true)

      case req: GetObjectsUploadingStatus =>
        childs("objects") ? req

      case req: GetConnection =>
        req.success(s3)

      case req: StartVersionCleaner =>
          childs("versionCleaner") ? req

      case StartVersionCleanerAfterGC =>
        childs("versionCleaner") ! StartVersionCleanerAfterGC

      case req: SetUserDefinedKeyValue =>
        childs("userKeysManager") ? req

      case req: ClearUserDefinedKey =>
        childs("userKeysManager") ? req

      case req: GetUserDefinedKeysList =>
        childs("userKeysManager") ? req

      case S3UserDefinedKeysManager.UploadUserKeysFile =>
        childs("userKeysManager") ! S3UserDefinedKeysManager.UploadUserKeysFile

      case req: PageMsg =>
        childs("pages") ! req

      case req: ObjMsg =>
        childs("objects") ! req

      case req: ExtendRetentionPeriodLastRunConf =>
        logger.info("Extending retention period for {}...", req.key)
        setRetentionPeriodForLastRunConf(req.key)

      // Restarts at attempt 0, so each timed retry gets one immediate second try before another
      // 30-minute timer is requested.
      case RetryLastRunConfUpload =>
        logger.info("Retrying last-run.conf upload...")
        uploadLastRunConf()

      case StartRetryLastRunConfUploadTimer =>
        timers.startSingleTimer(RetryLastRunConfUploadTimerKey, RetryLastRunConfUpload, Duration(30, TimeUnit.MINUTES))

      // A fixed-delay timer keeps sending the extension message, so the retention is renewed every
      // timerDelay while the actor stays on.
      case StartExtendRetentionPeriodLastRunConfTimer(key, timerDelay) =>
        timers.startTimerWithFixedDelay(ExtendRetentionPeriodLastRunConfTimerKey, ExtendRetentionPeriodLastRunConf(key), timerDelay)

      // Example: the provider counter reads 150 and today's total is 0, so 150 calls are logged
      // and the total becomes 150. At 230 an hour later, 80 are logged. Read and write amounts are
      // taken and reset by the provider on each call.
      case PerHourStatistics =>
        val apiCalls = provider.getApiCounter - perDayApiCallCounter
        val readAmount = provider.getAndResetReadAmount
        val writeAmount = provider.getAndResetWriteAmount

        apiStatsLogger.info("S3 per hour statistics: API calls: {}, read amount: {} KB, write amount: {} KB", apiCalls, "%.2f".formatLocal(Locale.US, readAmount), "%.2f".formatLocal(Locale.US, writeAmount))

        perDayApiCallCounter += apiCalls
        perDayReadAmount += readAmount
        perDayWriteAmount += writeAmount

      // Example: today's reported total is 230 and the counter reads 260, so 30 new calls give a
      // logged day total of 260. Then the counter and all day totals go back to zero.
      case timerMsg: PerDayStatistics =>
        val newApiCalls = provider.getApiCounter - perDayApiCallCounter
        val apiCalls = perDayApiCallCounter + newApiCalls
        val readAmount = perDayReadAmount + provider.getAndResetReadAmount
        val writeAmount = perDayWriteAmount + provider.getAndResetWriteAmount

        apiStatsLogger.info("S3 total day statistics: API calls: {}, read amount: {} KB, write amount: {} KB", apiCalls, "%.2f".formatLocal(Locale.US, readAmount), "%.2f".formatLocal(Locale.US, writeAmount))

        provider.resetApiCounter()
        perDayApiCallCounter = 0L
        perDayReadAmount = 0
        perDayWriteAmount = 0

        if (timerMsg.restartDayTimer) {
          timers.startTimerWithFixedDelay(PerHourStatisticsTimerKey, PerHourStatistics, 1.hour)
        }

        // Single timer re-armed on each run; the default restartDayTimer is false, so the running
        // hourly timer is left alone.
        timers.startSingleTimer(PerDayStatisticsTimerKey, PerDayStatistics(), 24.hours)

      case Terminated(actorRef) =>
        logger.warn("Actor is terminated {}", actorRef.toString)

      case other: Any =>
        logger.error("Unhandled message {}", other)
    }

    def off: Receive = {

      case Reconnect(p) =>
        connect(p)

      // Recomputes the directory sizes, then schedules the attempt a second later and replies at
      // once; the reply says nothing about whether the connection will succeed.
      case x: ConnectNow =>
        recalculateTrackers(x.dirSize)
        connection.schedule(1.second)
        pagePostModificationTest = x.pagePostModificationTest
        x.success(())

      // Built from cached state only: the last error text and, if a client was ever built, its
      // options.
      case x: GetStatus =>
        x.success(
          S3Status(false, connection.prevError, Option(s3).map(_.opts), "")
        )

      case x: GetMinStatus =>
        x.success(
          Some(S3Status.Min(false, connection.prevError, Option(s3).flatMap(_.opts.endpoint), Option(s3).map(_.opts.bucket).getOrElse(""), "", Option(s3).flatMap(_.opts.retentionPeriod)))
        )

      // Must stay after the status cases, which are Messages too; every other request, ConnectNow
      // aside, fails with the stored error or the generic not-connected one.
      case message: Message[_] =>
        lastError match {
          case Some(value) =>message.failure(value)
          case _ => message.failure(notConnected)
        }

      // Same bookkeeping as in on, but it also cancels the hourly timer; the pending day timer
      // still fires once.
      case PerHourStatistics =>
        val apiCalls = provider.getApiCounter - perDayApiCallCounter
        val readAmount = provider.getAndResetReadAmount
        val writeAmount = provider.getAndResetWriteAmount

        apiStatsLogger.info(s"S3 is off - timer will be cancelled. Last hour statistics: API calls: $apiCalls, read amount: ${"%.2f".formatLocal(Locale.US, readAmount)} KB," +
          s" write amount: ${"%.2f".formatLocal(Locale.US, writeAmount)} KB")

        perDayApiCallCounter += apiCalls
        perDayReadAmount += readAmount
        perDayWriteAmount += writeAmount

        timers.cancel(PerHourStatisticsTimerKey)

      // Does not re-arm the day timer, so statistics stop until the next Connected starts both
      // timers again.
      case timerMsg: PerDayStatistics =>
        val newApiCalls = provider.getApiCounter - perDayApiCallCounter
        val apiCalls = perDayApiCallCounter + newApiCalls
        val readAmount = perDayReadAmount + provider.getAndResetReadAmount
        val writeAmount = perDayWriteAmount + provider.getAndResetWriteAmount

        apiStatsLogger.info(s"S3 is off - timer will be cancelled, total day statistics: API calls: $apiCalls, " +
          s"read amount: ${"%.2f".formatLocal(Locale.US, readAmount)} KB, write amount: ${"%.2f".formatLocal(Locale.US, writeAmount)} KB")

        provider.resetApiCounter()
        perDayApiCallCounter = 0L
        perDayReadAmount = 0
        perDayWriteAmount = 0

        timers.cancel(PerHourStatisticsTimerKey)

      case Terminated(actorRef) =>
        // Only the pages, objects and version cleaner entries are removed here; the user keys
        // manager entry stays until the next connect clears childs.
        if (childs.contains("pages") && actorRef == childs("pages")) {
          childs.remove("pages")
        } else if (childs.contains("objects") && actorRef == childs("objects")) {
          childs.remove("objects")
        } else if (childs.contains("versionCleaner") && actorRef == childs("versionCleaner")) {
          childs.remove("versionCleaner")
        }

        logger.warn("Actor is terminated {}", actorRef.toString)

      case other: Any =>
        logger.warn("Cannot handle {}. S3 is not connected", other)
    }

    /**
     * Both global trackers are reset before adding, so repeated ConnectNow calls do not add up.
     * The page tracker gets the page directory; the trash tracker gets the page trash, object
     * trash and temporary object directories.
     */
    private def recalculateTrackers(dirSize : DirSize): Unit = {
      logger.info("Trackers size calculation...")
      PagesDirTracker.resetTracker()
      TrashDirTracker.resetTracker()
      logger.warn("Pages dir size  = {}", PagesDirTracker.getSize)

      PagesDirTracker.plus(dirSize.of(conf.pageDir))

      TrashDirTracker.plus(dirSize.of(conf.pageTrashDir))
      TrashDirTracker.plus(dirSize.of(conf.objectTrashDir))
      TrashDirTracker.plus(dirSize.of(conf.tmpObjectsDir))
    }

    /**
     * Switches to connecting first, so requests that arrive during the attempt are stashed. It
     * stops any children left from an earlier session. The future's callback only sends messages
     * to self and completes the optional promise with Success(()) or the failure.
     */
    def connect(p : Option[Promise[Unit]] = None): Unit = {
      implicit val mat: Materializer = Materializer(context.system)
      import context.dispatcher
      logger.info("Connecting to S3...")
      context become connecting
      if (childs.nonEmpty) {
        childs.values.foreach { actor =>
          context.stop(actor)
        }
        childs.clear()
      }

      val f = for {
        s3base <- provider.buildAndConnect(conf, kernel)
        // Migration runs only after the client was built and connected; a failure in either step
        // ends as NotConnected.
        _      <- provider.migrate(s3base)
      } yield s3base

      f.onComplete{ rez =>
        rez match {
          case Success(s3) =>
            self ! new Connected(s3)
          case Failure(e) =>
            self ! NotConnected(e)
        }
        p.foreach(_.complete(rez.map(_ => ())))
      }(context.dispatcher)
    }

    /**
     * A failure on attempt 0 retries at once. A failure on attempt 1 asks the actor to start a
     * 30-minute timer, because the callback does not run inside the actor. Each successful upload
     * then sets the retention.
     */
    private def uploadLastRunConf(attempt: Int = 0): Unit = {
      val key = s3.lastRunConfKey
      val req = PutObjectRequest.builder().bucket(s3.bucket).key(key).build()
      val obj = AsyncRequestBody.fromFile(conf.lastRunConfFile)

      s3.client.putObject(req, obj).onComplete {
        case Success(_) =>
          logger.info("{} is successfully uploaded", key)
          setRetentionPeriodForLastRunConf(key)

        case Failure(exception) =>
          logger.error("Failed to upload {}. Error: {}", key, exception.toString)
          if (attempt == 0) {
            logger.info("Retrying to upload {}...", key)
            uploadLastRunConf(attempt + 1)
          } else {
            logger.info("Started timer for {} upload retry", key)
            self ! StartRetryLastRunConfUploadTimer
          }
      }
    }

    private def setRetentionPeriodForLastRunConf(key: String): Unit = {
      // Does nothing when no retention period is configured.
      s3.opts.retentionPeriod.map { retentionPeriodDays =>
        val instant = Instant.now().plus(retentionPeriodDays, ChronoUnit.DAYS)
        val lockRetention = ObjectLockRetention.builder().mode("GOVERNANCE").retainUntilDate(instant).build()
        val retentionRequest = PutObjectRetentionRequest.builder().bucket(s3.bucket).key(key).retention(lockRetention).build()

        // extend the retention again one day before it runs out
        val timerDelayInDays = FiniteDuration(retentionPeriodDays - 1L, TimeUnit.DAYS)
        val timerDelayOpt: Option[FiniteDuration] =
          if (timerDelayInDays.length > 0)
            Some(timerDelayInDays)
          else if (timerDelayInDays.length == 0)
            Some(FiniteDuration(23, TimeUnit.HOURS))
          else
            None

        // Governance-mode retention until now plus the period; the renewal timer starts only after
        // the store accepts the request.
        s3.client.putObjectRetention(retentionRequest).asScala.onComplete {
          case Success(_) =>
            logger.info("Successfully set retention period for {}", key)

            timerDelayOpt.foreach { timerDelay =>
              self ! StartExtendRetentionPeriodLastRunConfTimer(key, timerDelay)
            }

          case Failure(ex) =>
            // The store's text for an object still under a lock is logged as up to date rather
            // than as an error, and no renewal timer is started in that case.
            if (ex.toString.contains("Object is WORM protected")) {
              logger.info("Retention period for {} is up to date", key)

            } else {
              logger.error("Failed to set retention period for {}. Error: {}", key, ex.toString)
            }
        }(context.dispatcher)
      }
    }
  }
}
