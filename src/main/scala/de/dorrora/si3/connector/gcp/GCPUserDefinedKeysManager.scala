/*
 * Keeps user-defined key/value pairs in a local file that is mirrored to a cloud storage bucket.
 * Each wrapper call goes straight to the disk-backed manager when the local file exists. Otherwise
 * it sends a request to the Master actor, which looks the file up in the bucket and downloads it
 * if present, then hands the work to the same disk manager. Writes that report true through their
 * upload consumer trigger an UploadUserKeysFile message, and the actor pushes the local file back
 * to the bucket, retrying as needed.
 */
package de.dorrora.si3.connector.gcp

import com.google.cloud.storage.BlobInfo
import com.google.cloud.storage.BlobId
import de.dorrora.si3.common.Logging
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.utils.UserDefinedKeysManager
import de.dorrora.si3.server.actors.core.MasterActor
import de.dorrora.si3.server.actors.Message
import de.dorrora.si3.server.actors.RichActorRefs
import org.apache.pekko.actor.ActorRef
import org.apache.pekko.actor.Props
import org.apache.pekko.actor.Timers

import java.nio.file.Files
import java.util.function.Consumer
import scala.annotation.tailrec
import scala.concurrent.duration.DurationInt
import scala.concurrent.Promise

/**
 * ref is expected to be the Master actor built by props, since the default upload consumers and
 * every routed request are sent to it.
 */
class GCPUserDefinedKeysManager(ref: ActorRef, diskKeysManager: UserDefinedKeysManager)(implicit
    conf: RepoConfig
) extends UserDefinedKeysManager
    with Logging {

  /**
   * The default uploadConsumer uploads only when the disk manager passes true, so a false result
   * sends nothing to the cloud.
   */
  def setKeyValue(
      key: String,
      value: String,
      promise: Promise[Unit] = null,
      uploadConsumer: Consumer[Boolean] = (x: Boolean) => if (x) ref ! GCPUserDefinedKeysManager.UploadUserKeysFile
  ): Unit =
    // Once a local copy exists, the actor and the bucket lookup are bypassed entirely for this
    // call.
    if (Files.exists(conf.userDefinedKeysFile))
      diskKeysManager.setKeyValue(key, value, promise, uploadConsumer)
    else
      // The request carries the disk manager, so the actor can finish the operation on the file it
      // downloads or creates.
      ref.askNow(SetUserDefinedKeyValue(key, value, uploadConsumer, diskKeysManager))

  /**
   * Same routing as setKeyValue, returning the removed pair if one was present.
   */
  def clearKey(
      key: String,
      promise: Promise[Option[(String, String)]] = null,
      uploadConsumer: Consumer[Boolean] = (x: Boolean) => if (x) ref ! GCPUserDefinedKeysManager.UploadUserKeysFile
  ): Option[(String, String)] =
    if (Files.exists(conf.userDefinedKeysFile))
      diskKeysManager.clearKey(key, promise, uploadConsumer)
    else
      ref.askNow(ClearUserDefinedKey(key, uploadConsumer, diskKeysManager))

  /**
   * Read-only, so there is no upload consumer; the list comes from the local file whichever route
   * is taken.
   */
  def getKeyValuesList(promise: Promise[List[(String, String)]] = null): List[(String, String)] =
    if (Files.exists(conf.userDefinedKeysFile))
      diskKeysManager.getKeyValuesList(promise)
    else
      ref.askNow(GetUserDefinedKeysList(diskKeysManager))

}

object GCPUserDefinedKeysManager {

  /**
   * conf supplies the local file path and gcp supplies the client, bucket and object name.
   */
  def props(conf: GCPConnectorConfig, gcp: GCP): Props = Props(new Master(conf, gcp))

  /**
   * Requests are handled one message at a time, so a download done for one request is visible to
   * the next one queued.
   */
  class Master(conf: GCPConnectorConfig, gcp: GCP) extends MasterActor with Timers {
    override def preStart(): Unit = log.info("GCPUserKeysManager started")

    override def postStop(): Unit = log.debug("GCPUserKeysManager stopped")

    override def receive: Receive = {
      case s @ SetUserDefinedKeyValue(_, _, _, diskKeysManager) =>
        val key = gcp.userDefinedKeysFile
        // Set by either failing step so the request is not handed to the disk manager after it has
        // already been completed with an error.
        var failed = false
        val fileExistsOnCloud =
          try {
            val blob = gcp.client.get(BlobId.of(gcp.opts.bucket, key))
            // A null from get counts as absent, just like a blob whose exists() is false.
            blob != null && blob.exists()
          } catch {
            // A failed lookup completes the request with that error and no local file is created.
            case ex: Throwable =>
              logger.error("Failed to check user defined keys file existence. Error: {}", ex.getMessage)
              s.failure(ex)
              failed = true
              false
          }

        if (fileExistsOnCloud) {
          logger.info("User defined keys file is absent locally, but exists on cloud - downloading...")
          try {
            val blobId = BlobId.of(gcp.bucket, key)
            // The file lands at the local path the wrapper checks, so later calls take the direct
            // disk route; one that an earlier queued request already brought here is kept.
            if (!Files.exists(conf.userDefinedKeysFile)) gcp.client.downloadTo(blobId, conf.userDefinedKeysFile)
          } catch {
            case ex: Throwable =>
              logger.error("Failed to download user defined keys file from cloud. Error: {}", ex.getMessage)
              s.failure(ex)
              failed = true
          }
          // Only after a successful download does the new pair get merged into the cloud copy.
          if (!failed) {
            logger.info("Downloaded user defined keys file from cloud, going to update it...")
            diskKeysManager.setKeyValue(s.key, s.value, s.p, s.uploadConsumer)
          }
        } else if (!failed) {
          logger.info("User defined keys file not found on cloud, going to create local one...")
          diskKeysManager.setKeyValue(s.key, s.value, s.p, s.uploadConsumer)
        }

      case s @ ClearUserDefinedKey(_, _, diskKeysManager) =>
        val key = gcp.userDefinedKeysFile
        val fileExistsOnCloud =
          try {
            val blob = gcp.client.get(BlobId.of(gcp.opts.bucket, key))
            blob != null && blob.exists()
          } catch {
            case ex: Throwable =>
              logger.error("Failed to check user defined keys file existence. Error: {}", ex.getMessage)
              s.failure(ex)
              false
          }

        // When a lookup error returns false, this branch is skipped and the else below also runs.
        if (fileExistsOnCloud) {
          logger.info("User defined keys file is absent locally, but exists on cloud - downloading...")
          try {
            val blobId = BlobId.of(gcp.bucket, key)
            if (!Files.exists(conf.userDefinedKeysFile)) gcp.client.downloadTo(blobId, conf.userDefinedKeysFile)
          } catch {
            case ex: Throwable =>
              logger.error("Failed to download user defined keys file from cloud. Error: {}", ex.getMessage)
              s.failure(ex)
          }
          logger.info("User defined keys file is successfully downloaded from cloud")

          diskKeysManager.clearKey(s.key, s.p, s.uploadConsumer)
        } else {
          logger.info("User defined keys file not found locally and on cloud")
          // With no file anywhere there is nothing to remove, so the request completes with None.
          s.success(None)
        }

      // Each upload request starts a fresh retry cycle at attempt 1, whether it came from a
      // consumer or from the hourly timer.
      case GCPUserDefinedKeysManager.UploadUserKeysFile =>
        uploadFile(gcp.userDefinedKeysFile, 1)

      case GCPUserDefinedKeysManager.UploadFailed =>
        // Starting a single timer under a key already in use replaces it, so repeated failures
        // leave at most one pending re-upload.
        timers.startSingleTimer(
          GCPUserDefinedKeysManager.ReuploadTimerKey,
          GCPUserDefinedKeysManager.UploadUserKeysFile,
          1.hour
        )

      // Same lookup and download steps as the set and clear cases, but the result is a read of the
      // local file.
      case g: GetUserDefinedKeysList =>
        val key = gcp.userDefinedKeysFile
        val fileExistsOnCloud =
          try {
            val blob = gcp.client.get(BlobId.of(gcp.opts.bucket, key))
            blob != null && blob.exists()
          } catch {
            case ex: Throwable =>
              logger.error("Failed to check user defined keys file existence. Error: {}", ex.getMessage)
              g.failure(ex)
              false
          }

        if (fileExistsOnCloud) {
          logger.info("User defined keys file is absent locally, but exists on cloud - downloading...")
          try {
            val blobId = BlobId.of(gcp.bucket, key)
            if (!Files.exists(conf.userDefinedKeysFile)) gcp.client.downloadTo(blobId, conf.userDefinedKeysFile)
          } catch {
            case ex: Throwable =>
              logger.error("Failed to download user defined keys file from cloud. Error: {}", ex.getMessage)
              g.failure(ex)
          }
          logger.info("User defined keys file is successfully downloaded from cloud")

          g.diskKeysManager.getKeyValuesList(g.p)

        } else {
          logger.info("User defined keys file not found neither locally nor on cloud")
          // No file locally or in the bucket yields an empty list rather than an error.
          g.success(List.empty)
        }
    }

    // Tries up to three times; after that a re-upload is scheduled via UploadFailed.
    @tailrec
    private def uploadFile(key: String, attempt: Int): Unit =
      // Skipped with only a warning; no retry or timer is set up in this case.
      if (!Files.exists(conf.userDefinedKeysFile))
        logger.warn("Failed to upload user defined keys file since it doesn't exist locally")
      else {
        try {
          val blobId   = BlobId.of(gcp.bucket, key)
          // Builds metadata from the bucket and object name only, and create writes the whole
          // local file in a single call.
          val blobInfo = BlobInfo.newBuilder(blobId).build
          gcp.client.create(blobInfo, Files.readAllBytes(conf.userDefinedKeysFile))
          logger.info("User defined keys file is uploaded")
          // A successful upload cancels any hourly re-upload still pending from an earlier
          // failure.
          if (timers.isTimerActive(GCPUserDefinedKeysManager.ReuploadTimerKey))
            timers.cancel(GCPUserDefinedKeysManager.ReuploadTimerKey)
        } catch {
          case ex: Throwable =>
            // Example: attempts 1 and 2 fail and recurse, attempt 3 fails, UploadFailed is sent,
            // and an hour later the cycle restarts at attempt 1.
            if (attempt < 3)
              uploadFile(key, attempt + 1)
            else {
              self ! GCPUserDefinedKeysManager.UploadFailed
              logger.error(
                "Failed to upload user defined keys file after {} attempts. Error: {}",
                attempt,
                ex.getMessage
              )
            }
        }
      }

  }

  /**
   * Public so that upload consumers outside the actor can ask for a push of the local file.
   */
  case object UploadUserKeysFile extends Message[Unit]

  /**
   * Sent only by the actor to itself after the last retry fails.
   */
  private case object UploadFailed extends Message[Unit]

  /**
   * One key shared by scheduling and cancelling, so the pending re-upload can be found again.
   */
  private case object ReuploadTimerKey

}
