/*
 * Connects this service to Google Cloud Storage through a master actor and lets callers reach it
 * through a facade whose calls become request messages sent to that actor. The actor moves between
 * three behaviours. While connecting it stashes requests. Once on, it starts child actors for
 * pages, objects and user-defined keys and routes messages to them. When off, it answers status
 * requests from the last error, fails other requests and waits for a scheduled reconnect. After
 * each successful connection it uploads the last-run config file to the bucket, retrying once at
 * once and then on a timer.
 */
package de.dorrora.si3.connector.gcp

import java.nio.file.Files
import java.util.concurrent.TimeUnit

import de.dorrora.si3.common.Errors.GCPNotConnected
import de.dorrora.si3.common._
import de.dorrora.si3.connector.api.kernel.SepKernelApi
import de.dorrora.si3.connector.api.obj.{ObjectLock, ObjectsTrack}
import de.dorrora.si3.connector.api.page.{PageCounter, PageFilesTracker, PageTrack}
import de.dorrora.si3.connector.gcp.`object`.GCPObjects
import de.dorrora.si3.connector.gcp.page.GCPPages
import de.dorrora.si3.server.actors.core.MasterActor
import de.dorrora.si3.server.actors._
import de.dorrora.si3.server.api.{GCPApi, GCPStatus}
import org.apache.pekko.actor.{ActorRef, Cancellable, Stash, Terminated, Timers}

import scala.annotation.tailrec
import scala.collection.mutable
import scala.concurrent.duration._
import scala.concurrent.{Future, Promise}
import scala.util.Try
import com.google.cloud.storage.{BlobId, BlobInfo}

object GCPService {

  /**
   * Each call creates a fresh request message and asks the actor with it; the returned future
   * takes whatever result the actor completes that message with.
   */
  class GCPOn(ref: ActorRef) extends GCPApi {
    override def status(): Future[GCPStatus] = ref ? new GetStatus
    override def minimal(): Future[Option[GCPStatus.Min]] = ref ? new GetMinStatus
    override def connect(): Future[Unit] = ref ? new ConnectNow
    override def disconnect(): Future[Unit] = ref ? new DisconnectNow
    override def startUploading(): Future[Boolean] = ref ? new StartUploading

    override def getObjectsUploadingStatus: Future[String] = ref ? new GetObjectsUploadingStatus

    override def startVersionCleaner: Future[Unit] = Future.failed(error("Not implemented"))
  }

  /**
   * Stands in when GCP is disabled: minimal and startUploading succeed with None and false, while
   * every other call fails.
   */
  object GCPOff extends GCPApi {
    private def notEnabled = Future.failed(error("GCP is not enabled"))
    override def status(): Future[GCPStatus] = notEnabled
    override def minimal(): Future[Option[GCPStatus.Min]] = Future.successful(None)
    override def connect(): Future[Unit] = notEnabled
    override def disconnect(): Future[Unit] = notEnabled
    override def startUploading(): Future[Boolean] = Future.successful(false)
    override def getObjectsUploadingStatus: Future[String] = notEnabled
    override def startVersionCleaner: Future[Unit] = notEnabled
  }

  class GetStatus extends Message[GCPStatus]
  class GetMinStatus extends Message[Option[GCPStatus.Min]]

  class ConnectNow extends Message[Unit]
  class DisconnectNow extends Message[Unit]

  class StartUploading extends Message[Boolean]
  class GetObjectsUploadingStatus extends Message[String]

  class GetConnection extends Message[GCP]

  /**
   * Pekko actor that owns the connection and the children; all its mutable fields are touched only
   * from its own message handling.
   */
  class Master(conf: GCPConnectorConfig,
               pageTrack: PageTrack,
               objectTrack: ObjectsTrack,
               objectLock: ObjectLock,
               provider: GCPProvider,
               kernel: SepKernelApi,
               pgCounter: PageCounter,
               pagesProgressLogger: PageFilesTracker.ProgressLogger) extends MasterActor with Stash with Timers {

    /**
     * Null until the first Connected arrives, which is why the off handlers wrap it in Option.
     */
    var gcp: GCP = _
    /**
     * Keyed by "pages", "objects" and "userKeysManager"; the on handlers look children up with
     * apply, so a missing key throws.
     */
    val childs: mutable.Map[String, ActorRef] = MapMut.empty
    /**
     * Holds the pending reconnect timer and the last error text reported by status requests.
     */
    val connection: Connection = new Connection()

    /**
     * Starting with connect means the actor is already in the connecting behaviour before its
     * first message.
     */
    override def preStart(): Unit = {
      log.debug("Started master")
      connect()
    }

    override def postStop(): Unit = {
      log.debug("Stopped master")
    }

    def notConnected = connection.prevError match {
      case Some(errorMessage) =>
        error(s"GCP is not connected. Error message from the API: ${errorMessage}", kind=GCPNotConnected)
      case None =>
        error("GCP is not connected", kind=GCPNotConnected)
    }

    override def receive: Receive = PartialFunction.empty

    /**
     * Anything other than the connect outcome or a Terminated is stashed here and replayed after
     * the switch to on or off.
     */
    def connecting: Receive = {
      case msg@Connected(_gcp) =>
        gcp = _gcp
        logger.info("Successfully connected to GCP")
        context become on

        // unstashAll only requeues the stashed messages, and the children below are created in
        // this same step, so requests replayed into on find their child entries present.
        unstashAll()

        val pages = context.actorOf(GCPPages.props(pgCounter, conf, gcp, pagesProgressLogger),"pages")
        context watch pages
        childs.put("pages", pages)

        val objects = context.actorOf(GCPObjects.props(conf, pageTrack, objectTrack, objectLock, gcp),"objects")
        context watch objects
        childs.put("objects", objects)

        val userKeysManager = context.actorOf(GCPUserDefinedKeysManager.props(conf, gcp),"user-keys-manager")
        context watch userKeysManager
        childs.put("userKeysManager", userKeysManager)

        uploadLastRunConf()

        connection.prevError = None

      // Requests replayed into off are answered from the stored error, or failed, and a reconnect
      // is scheduled after the configured interval.
      case msg@NotConnected(t: Throwable) =>
        val e = GCP.unwrapError(t)
        logger.error("Could not connect to GCP", e)

        context become off
        unstashAll()
        connection.prevError = Some(e.getMessage)
        connection.schedule(conf.reconnectGCPInterval)

      case Terminated(actorRef) =>
        logger.warn("Actor is terminated {}", actorRef.toString)

      case _ =>
        stash()
    }

    def on: Receive = {
      case msg: GetStatus =>
        // The pages child builds the status and completes the original request, which is passed
        // along with it.
        childs("pages") ? {
          new GCPStoreSyncStatus(gcp.opts, msg)
        }

      case msg: GetMinStatus =>
        childs("pages") ? {
          new GCPStoreSyncStatusMin(gcp.opts, msg)
        }

      case msg: ConnectNow =>
        msg.failure(error("GCP is already connected"))

      // Children are stopped, but their entries leave childs only when off handles their
      // Terminated (pages and objects); connect clears the rest.
      case msg: DisconnectNow =>
        logger.warn("Manually disconnecting GCP")
        childs.values.foreach(context.stop)
        context become off
        connection.prevError = Some("Manually stopped")
        msg.success(())

      // Replies true as soon as the start messages are sent, without waiting for either child to
      // react.
      case msg: StartUploading =>
        logger.info("Store uploading starting....")
        childs("pages") ! new StartUploading
        childs("objects") ! new StartUploading
        msg.success(true)

      // Sent by the retry timer; it starts a new round of up to two attempts.
      case RetryLastRunConfUpload =>
        logger.info("Retrying last-run.conf upload...")
        uploadLastRunConf()

      case msg: GetObjectsUploadingStatus =>
        childs("objects") ? msg

      case msg: GetConnection =>
        msg.success(gcp)

      case msg: PageMsg =>
        childs("pages") ! msg

      case msg: ObjMsg =>
        childs("objects") ! msg

      case msg@SetUserDefinedKeyValue(_, _, _, _) =>
        childs("userKeysManager") ? msg

      case msg@ClearUserDefinedKey(_, _, _) =>
        childs("userKeysManager") ? msg

      case msg@GetUserDefinedKeysList(_) =>
        childs("userKeysManager") ? msg

      case msg@GCPUserDefinedKeysManager.UploadUserKeysFile =>
        childs("userKeysManager") ! msg

      case Terminated(actorRef) =>
        logger.warn("Actor is terminated {}", actorRef.toString)

      case msg =>
        logger.error("Unhandled message {}", msg)
    }

    def off: Receive = {
      case Reconnect(p) =>
        connect(p)

      // Replies success before any attempt is made; the reconnect runs when the one-second timer
      // fires.
      case msg: ConnectNow =>
        connection.schedule(1.second)
        msg.success(())

      case msg: GetStatus =>
        msg.success(GCPStatus(false, connection.prevError, Option(gcp).map(_.opts), ""))

      case msg: GetMinStatus =>
        // gcp stays null until the first successful connection
        msg.success(Some(GCPStatus.Min(false, connection.prevError, Option(gcp).map(_.opts.bucket).getOrElse(""), "")))

      // Placed after the status cases so those are still answered; every other request fails with
      // the not-connected error.
      case msg: Message[_] =>
        msg.failure(notConnected)

      case Terminated(actorRef) =>
        actorRef match {
          case x if childs.get("pages").contains(x) => childs.remove("pages")
          case x if childs.get("objects").contains(x) => childs.remove("objects")
          case _ =>
        }
        logger.warn("Actor is terminated {}", actorRef.toString)

      case other =>
        logger.warn("Cannot handle {}. GCP is not connected", other)
    }

    /**
     * Builds the client synchronously on the actor thread and reports the outcome to self, so the
     * behaviour switch happens in the connecting handler. Any promise is completed with success
     * whether or not the build worked.
     */
    def connect(p: Option[Promise[Unit]] = None): Unit = {
      logger.info("Connecting to GCP...")
      context become connecting
      if (childs.nonEmpty) {
        childs.values.foreach(context.stop)
        childs.clear()
      }

      try {
        val gcp = provider.buildAndConnect(conf, kernel)
        self ! Connected(gcp)
      } catch {
        case t: Throwable =>
          self ! NotConnected(t)
      } finally {
        p.foreach(_.complete(Try(())))
      }
    }

    case class Connected(gcp: GCP)
    case class NotConnected(err: Throwable)
    case class Reconnect(p: Option[Promise[Unit]])

    // If uploading last-run.conf fails twice in a row, the upload is retried after 30 minutes
    private case object RetryLastRunConfUploadTimerKey
    private case object RetryLastRunConfUpload

    /**
     * For example, if attempt 0 fails it recurses with attempt 1. If that also fails, a timer
     * sends RetryLastRunConfUpload after 30 minutes, and the on handler restarts at attempt 0. If
     * the actor is off when the timer fires, off only logs the message.
     */
    @tailrec
    private def uploadLastRunConf(attempt: Int = 0): Unit =
      try {
        // Reading the local file happens inside the try too, so a missing file is retried in the
        // same way as an upload error.
        val key = gcp.lastRunConfKey
        val blobId = BlobId.of(gcp.bucket, key)
        val blobInfo = BlobInfo.newBuilder(blobId).build
        gcp.client.create(blobInfo, Files.readAllBytes(conf.lastRunConfFile))
        logger.info("{} is successfully uploaded", key)
      }
      catch {
        case ex: Throwable =>
          logger.error("Failed to upload last-run.conf. Error: {}", ex.toString)
          if (attempt == 0) {
            logger.info("Retrying to upload last-run.conf...")
            uploadLastRunConf(attempt + 1)
          }
          else {
            logger.info("Started timer for last-run.conf upload retry")
            // Starting a timer under the same key replaces any timer already pending for it.
            timers.startSingleTimer(key = RetryLastRunConfUploadTimerKey, msg = RetryLastRunConfUpload, timeout = Duration(30, TimeUnit.MINUTES))
        }
      }

    /**
     * Uses the actor's context and self, so its methods must be called from within the actor's
     * message handling.
     */
    class Connection {
      var task: Cancellable = _
      var prevError: Option[String] = None

      def connectNow(req: ConnectNow): Unit =
        if (task != null && !task.isCancelled) {
          task.cancel(); task = null
        }

      /**
       * Any pending task is cancelled before the new one replaces it.
       */
      def schedule(in: FiniteDuration): Unit = {
        logger.debug("Scheduling reconnect in {}", in)
        if (task != null) task.cancel()
        // The Reconnect carries no promise, so off handles it by calling connect without one.
        task = context.system.scheduler.scheduleOnce(in, self, new Reconnect(None))(context.dispatcher, self)
      }

      /**
       * Passes the caller's promise inside Reconnect; connect completes it after its attempt.
       */
      def schedule(in: FiniteDuration, manual: Option[Promise[Unit]]): Unit = {
        if (manual.isDefined)
          logger.debug("Connecting to GCP by request")
        else
          logger.debug("Scheduling reconnect in {}", in)

        task = context.system.scheduler.scheduleOnce(in, self, new Reconnect(manual))(context.dispatcher, self)
      }
    }
  }

}
