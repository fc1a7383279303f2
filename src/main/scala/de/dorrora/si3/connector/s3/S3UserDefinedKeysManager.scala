/*
 * Keeps user-defined key/value pairs in a local file and mirrors that file to an S3 bucket. When
 * the local file exists, each call goes straight to a disk-backed manager. Otherwise the Master
 * actor sends a HEAD request to the bucket, downloads the object into place if it is present, and
 * then lets the same disk manager finish the call with the message's promise. UploadUserKeysFile
 * messages push the file back to the bucket, with retries, an hourly re-upload timer and an
 * optional retention lock.
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.common.{Logging, richerJavaCompletableFutureWrapper}
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.utils.UserDefinedKeysManager
import de.dorrora.si3.server.actors.core.MasterActor
import de.dorrora.si3.server.actors.{Message, RichActorRefs}
import de.dorrora.si3.connector.s3.S3UserDefinedKeysManager.UploadUserKeysFile
import org.apache.pekko.actor.{ActorRef, Props, Timers}
import software.amazon.awssdk.core.async.AsyncRequestBody
import software.amazon.awssdk.services.s3.model.{GetObjectRequest, HeadObjectRequest, NoSuchKeyException, ObjectLockRetention, PutObjectRequest, PutObjectRetentionRequest}
import software.amazon.awssdk.transfer.s3.model.DownloadFileRequest
import java.nio.file.{FileAlreadyExistsException, Files}
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.function.Consumer
import scala.concurrent.duration.DurationInt
import scala.concurrent.{Future, Promise}
import scala.util.{Failure, Success}

class S3UserDefinedKeysManager(ref: ActorRef, diskKeysManager: UserDefinedKeysManager)(implicit conf: RepoConfig) extends UserDefinedKeysManager with Logging:
  /**
   * By default the disk manager's boolean result decides the upload: true sends UploadUserKeysFile
   * to the actor, false sends nothing.
   */
  override def setKeyValue(key: String, value: String, promise: Promise[Unit] = null, uploadConsumer: Consumer[Boolean] = x => {
    if x then ref ! UploadUserKeysFile
  }): Unit =
    if Files.exists(conf.userDefinedKeysFile) then
      diskKeysManager.setKeyValue(key, value, promise, uploadConsumer)
    else
      // no local file yet: the actor checks for a cloud copy first
      ref.askNow(SetUserDefinedKeyValue(key, value, uploadConsumer, diskKeysManager))

  override def clearKey(key: String, promise: Promise[Option[(String, String)]] = null, uploadConsumer: Consumer[Boolean] = x => {
    if x then ref ! UploadUserKeysFile
  }): Option[(String, String)] =
    if Files.exists(conf.userDefinedKeysFile) then
      diskKeysManager.clearKey(key, promise, uploadConsumer)
    else
      ref.askNow(ClearUserDefinedKey(key, uploadConsumer, diskKeysManager))

  override def getKeyValuesList(promise: Promise[List[(String, String)]] = null): List[(String, String)] =
    if Files.exists(conf.userDefinedKeysFile) then
      diskKeysManager.getKeyValuesList(promise)
    else
      ref.askNow(GetUserDefinedKeysList(diskKeysManager))

object S3UserDefinedKeysManager:
  def props(conf: S3ConnectorConfig, s3: S3): Props = Props(new Master(conf, s3))

  /**
   * The work for each message finishes in SDK completion callbacks, which call the disk manager
   * and complete the request's promise after receive has returned.
   */
  class Master(conf: S3ConnectorConfig, s3: S3) extends MasterActor with Timers:
    override def preStart(): Unit = log.info("S3UserKeysManager started")

    override def postStop(): Unit = log.debug("S3UserKeysManager stopped")

    override def receive: Receive =
      case m@SetUserDefinedKeyValue(_, _, _, diskManager) =>
        val key = s3.userDefinedKeysFile
        val headObject = HeadObjectRequest.builder().bucket(s3.bucket).key(key).build()

        // HEAD checks only whether the object exists and fetches no body; all three request
        // messages use this check and differ only in what they do when the key is missing.
        s3.client.headObject(headObject).whenComplete((res, err) => {
          if err != null then
            // The async client hands over a wrapped exception, so the cause is matched: a missing
            // object is the expected case, and any other error fails the request.
            err.getCause match
              case _: NoSuchKeyException =>
                logger.info("User defined keys file not found on cloud, going to create local one...")
                // With nothing in the cloud to download, the disk manager creates a fresh local
                // file.
                diskManager.setKeyValue(m.key, m.value, m.p, m.uploadConsumer)
              case _ =>
                logger.error("Failed to check user defined keys file existence. Error: {}", err.getMessage)
                m.failure(err)
          else
            logger.info("User defined keys file is absent locally, but exists on cloud - downloading...")
            downloadAndProcessFile(key, m)
        })

      case UploadUserKeysFile =>
        uploadFile(s3.userDefinedKeysFile, 1)

      case m: ClearUserDefinedKey =>
        val key = s3.userDefinedKeysFile
        val headObject = HeadObjectRequest.builder().bucket(s3.bucket).key(key).build()

        s3.client.headObject(headObject).whenComplete((res, err) => {
          if err != null then
            err.getCause match
              case _: NoSuchKeyException =>
                logger.info("User defined keys file not found locally and on cloud")
                m.success(None)
              case _ =>
                logger.error("Failed to check user defined keys file existence. Error: {}", err.getMessage)
                m.failure(err)
          else
            logger.info("User defined keys file is absent locally, but exists on cloud - downloading...")
            downloadAndProcessFile(key, m)
        })

      case UploadFailed =>
        // Starting a timer under an existing key replaces it, so only one re-upload is pending,
        // one hour after the latest failure.
        timers.startSingleTimer(ReuploadTimerKey, UploadUserKeysFile, 1.hour)

      case UploadSucceeded =>
        if timers.isTimerActive(ReuploadTimerKey) then timers.cancel(ReuploadTimerKey)

      case m: GetUserDefinedKeysList =>
        val key = s3.userDefinedKeysFile
        val headObject = HeadObjectRequest.builder().bucket(s3.bucket).key(key).build()

        s3.client.headObject(headObject).whenComplete((res, err) => {
          if err != null then
            err.getCause match
              case _: NoSuchKeyException =>
                logger.info("User defined keys file not found neither locally nor on cloud")
                // With the file missing both locally and in the cloud, the result is an empty
                // list, not an error.
                m.success(List.empty)
              case _ =>
                logger.error("Failed to check user defined keys file existence. Error: {}", err.getMessage)
                m.failure(err)
          else
            logger.info("User defined keys file is absent locally, but exists on cloud - downloading...")
            downloadAndProcessFile(key, m)
        })

    private def downloadAndProcessFile(key: String, m: UserKeyManagerMsg) =
      // The temporary file sits beside the real one, e.g. "keys.conf" downloads to
      // "keys.conf.<random UUID>.tmp", so concurrent downloads never write to the same path.
      val tmpFile = conf.userDefinedKeysFile.resolveSibling(
        conf.userDefinedKeysFile.getFileName.toString + "." + UUID.randomUUID().toString + ".tmp")
      val downloadFileRequest = DownloadFileRequest.builder()
        .getObjectRequest(GetObjectRequest.builder().bucket(s3.bucket).key(key).build())
        .destination(tmpFile)
        .build()

      s3.transferManager.downloadFile(downloadFileRequest).completionFuture().onComplete {
        case Success(_) =>
          // The real path receives only a completed download; if another request already moved its
          // copy into place, this one is deleted and that file is used.
          try Files.move(tmpFile, conf.userDefinedKeysFile)
          catch case _: FileAlreadyExistsException => Files.deleteIfExists(tmpFile)
          // The request is then run against the disk manager with its own promise, giving the same
          // result as if the file had been local from the start.
          m match
            case v@SetUserDefinedKeyValue(key, value, consumer, diskManager) =>
              logger.info("Downloaded user defined keys file from cloud, going to update it...")
              diskManager.setKeyValue(key, value, v.p, consumer)
            case c@ClearUserDefinedKey(key, consumer, diskManager) =>
              logger.info("User defined keys file successfully downloaded from cloud")
              diskManager.clearKey(key, c.p, consumer)
            case l@GetUserDefinedKeysList(diskManager) =>
              logger.info("User defined keys file is successfully downloaded from cloud")
              diskManager.getKeyValuesList(l.p)
        case Failure(err) =>
          logger.error("Failed to download user defined keys file from cloud. Error: {}", err.getMessage)
          // The partial download is removed and the request fails with the download error.
          Files.deleteIfExists(tmpFile)
          m match
            case s: SetUserDefinedKeyValue => s.failure(err)
            case c: ClearUserDefinedKey => c.failure(err)
            case l: GetUserDefinedKeysList => l.failure(err)
      }

    /**
     * A put that fails on attempt 1 or 2 is retried at once; a third failure sends UploadFailed,
     * which schedules the hourly retry. A missing local file sends nothing and schedules nothing.
     */
    private def uploadFile(key: String, attempt: Int): Unit =
      if Files.exists(conf.userDefinedKeysFile) then
        val contentReq = PutObjectRequest.builder().bucket(s3.bucket).key(key).build()
        val content = AsyncRequestBody.fromFile(conf.userDefinedKeysFile)

        s3.client.putObject(contentReq, content).onComplete {
          case Success(_) =>
            logger.info("User defined keys file is uploaded")
            // Success is reported as a message, so the timer is changed only inside the actor.
            self ! UploadSucceeded
            setRetentionPeriod(key, 1)
          case Failure(err) =>
            if attempt >= 3 then
              self ! UploadFailed
              logger.error("Failed to upload user defined keys file after {} attempts. Error: {}", attempt, err.getMessage)
            else uploadFile(key, attempt + 1)
        }
      else
        logger.warn("Failed to upload user defined keys file since it doesn't exist locally")

    private def setRetentionPeriod(key: String, attempt: Int): Future[Any] =
      s3.opts.retentionPeriod match
        case Some(retentionPeriodDays) =>
          logger.debug("Setting retention period for {}...", key)

          // Retention counts from now, e.g. a setting of 30 locks the object until 30×24 hours
          // after this call.
          val instant = Instant.now().plus(retentionPeriodDays, ChronoUnit.DAYS)
          val lockRetention = ObjectLockRetention.builder()
            .mode("GOVERNANCE")
            .retainUntilDate(instant)
            .build()
          val retentionRequest = PutObjectRetentionRequest.builder()
            .bucket(s3.bucket)
            .key(key)
            .retention(lockRetention)
            .build()

          // Failed retention calls are retried from this callback up to attempt 3 and then only
          // logged; the upload still counts as successful.
          s3.client.putObjectRetention(retentionRequest).whenComplete((res, err) => {
            if err != null then
              if attempt >= 3 then
                logger.warn("Failed to set retention period for {} after {} attempts. Error: {}", key, attempt, err.getMessage)
                Future.failed(err)
              else setRetentionPeriod(key, attempt + 1)
            else
              logger.debug("Retention period for {} is set", key)
              Future.successful(())
          }).asScala
        // Without a configured period, no retention request is sent.
        case None => Future.successful(())

  /**
   * Public so the manager's default consumers can send it; the remaining messages serve only the
   * actor's own retry handling.
   */
  case object UploadUserKeysFile extends Message[Unit]

  private case object UploadFailed extends Message[Unit]

  private case object UploadSucceeded extends Message[Unit]

  /**
   * Names the single re-upload timer that a failure schedules and a success cancels.
   */
  private case object ReuploadTimerKey
