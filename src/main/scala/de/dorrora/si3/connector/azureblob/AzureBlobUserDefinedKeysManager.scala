/*
 * Keeps a user-defined key/value file in step between a local path and an Azure Blob container.
 * The manager class serves each call from the local file through a disk-backed manager when that
 * file exists, and otherwise hands the request to the Master actor. The actor checks whether the
 * blob exists, then either downloads it to the local path and replays the request on the disk
 * manager, or answers without the cloud copy. After a change, the upload consumer sends
 * UploadUserKeysFile, and the actor uploads the local file with up to three tries, falling back to
 * an hourly retry timer.
 */
package de.dorrora.si3.connector.azureblob

import de.dorrora.si3.common
import de.dorrora.si3.common.Logging
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.utils.UserDefinedKeysManager
import de.dorrora.si3.server.actors.core.MasterActor
import de.dorrora.si3.server.actors.{ Message, RichActorRefs }
import org.apache.pekko.actor.{ ActorRef, Props, Timers }
import reactor.core.Disposable

import java.nio.file.Files
import scala.concurrent.Promise
import scala.concurrent.duration.DurationInt

object AzureBlobUserDefinedKeysManager {

  /**
   * Public trigger for an upload; the default upload consumers in the manager class send it when
   * they receive true.
   */
  case object UploadUserKeysFile extends Message[Unit]

  /**
   * The actor is built over the connector config, which gives the local file path, and the client
   * that gives the blob name and container.
   */
  def props(conf: AzureBlobConnectorConfig, azureblob: AzureBlob): Props = Props(new Master(conf, azureblob))

  /**
   * Sent by the actor to itself once all three upload tries in uploadFile have failed.
   */
  private case object UploadFailed extends Message[Unit]

  /**
   * Sent by the actor to itself after a successful upload, so that a pending hourly retry is
   * dropped.
   */
  private case object UploadSucceeded extends Message[Unit]

  /**
   * Single key for the retry timer, so a second scheduling replaces the first instead of adding
   * another timer.
   */
  private case object ReuploadTimerKey
  
  /**
   * Handles only requests that arrive while the local keys file is absent, plus the upload and
   * retry messages; blob calls run asynchronously, and their callbacks reply to the request or
   * message the actor.
   */
  class Master(conf: AzureBlobConnectorConfig, azureblob: AzureBlob) extends MasterActor with Timers {

    override def preStart(): Unit =
      log.info("AzureUserKeysManager started")

    override def postStop(): Unit =
      log.debug("AzureUserKeysManager stopped")

    // scalastyle:off cyclomatic.complexity
    override def receive: Receive = {
      // Before setting a key, the cloud copy must be fetched if present, so the key is added to
      // the existing file rather than to a new one that would overwrite it on upload.
      case s: SetUserDefinedKeyValue =>

        val key = azureblob.userDefinedKeysFile

        val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)
        // blob representing the object (file)
        val fileBlob = blobContainerClient.getBlobAsyncClient(key)

        // onErrorReturn turns a failed existence check into false; this flag is what tells that
        // case apart from a blob that is truly missing.
        var unexpectedError = false

        fileBlob.exists
          .map(Boolean2boolean)
          .doOnError(e => {
            unexpectedError = true
            logger.error("Unexpected error during check of user defined keys file existence. Error {}", e.toString)
          })
          .onErrorReturn(false)
          .map(fileBlobExists => {
            // Three outcomes: true means download and then set, false with the flag set means the
            // check failed, and plain false means no cloud copy.
            if (fileBlobExists) {
              logger.info("User defined keys file is absent locally, but exists on cloud - downloading...")
              downloadAndProcessFile(key, s)
            } else if (unexpectedError) {
              logger.error("Failed to check user defined keys file existence on cloud")
              s.failure(common.error("Failed to check user defined keys file existence on cloud"))
            } else {
              logger.info("User defined keys file not found on cloud, going to create local one...")
              // With no cloud copy, the disk manager handles the set on its own, creating the
              // local file.
              s.diskKeysManager.setKeyValue(
                s.key,
                s.value,
                s.p,
                s.uploadConsumer
              )
            }
          }).subscribe()

      // Same existence check as for a set, but a missing cloud file means there is nothing to
      // clear.
      case s: ClearUserDefinedKey =>
        val key = azureblob.userDefinedKeysFile

        val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)
        // blob representing the object (file)
        val fileBlob = blobContainerClient.getBlobAsyncClient(key)

        var unexpectedError = false

        fileBlob.exists
          .map(Boolean2boolean)
          .doOnError(e => {
            unexpectedError = true
            logger.error("Unexpected error during check of user defined keys file existence. Error {}", e.toString)
          })
          .onErrorReturn(false)
          .map(fileBlobExists => {
            if (fileBlobExists) {
              logger.info("User defined keys file is absent locally, but exists on cloud - downloading...")
              downloadAndProcessFile(key, s)
            } else if (unexpectedError) {
              logger.error("Failed to check user defined keys file existence on cloud")
              s.failure(common.error("Failed to check user defined keys file existence on cloud"))
            } else {
              logger.info("User defined keys file not found locally and on cloud")
              // Neither copy exists, so the request is answered with None, meaning no entry was
              // removed.
              s.success(None)
            }
          }).subscribe()

      // Every upload started by a message begins at attempt 1, including the one the hourly timer
      // sends.
      case UploadUserKeysFile =>
        val key = azureblob.userDefinedKeysFile
        val attempt = 1

        uploadFile(key, attempt)

      case UploadFailed =>
        // After three failed tries, another full round of up to three tries is scheduled an hour
        // later.
        timers.startSingleTimer(ReuploadTimerKey, UploadUserKeysFile, 1.hour)

      case UploadSucceeded =>
        // A success cancels any pending hourly retry, for example when a later change was uploaded
        // before the timer fired.
        if (timers.isTimerActive(ReuploadTimerKey)) {
          timers.cancel(ReuploadTimerKey)
        }

      // Listing needs the cloud copy too; when it is missing, the answer is an empty list.
      case s: GetUserDefinedKeysList =>
        val key = azureblob.userDefinedKeysFile

        val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)
        // blob representing the object (file)
        val fileBlob = blobContainerClient.getBlobAsyncClient(key)

        var unexpectedError = false

        fileBlob.exists
          .map(Boolean2boolean)
          .doOnError(e => {
            unexpectedError = true
            logger.error("Unexpected error during check of user defined keys file existence. Error {}", e.toString)
          })
          .onErrorReturn(false)
          .map(fileBlobExists => {
            if (fileBlobExists) {
              logger.info("User defined keys file is absent locally, but exists on cloud - downloading...")
              downloadAndProcessFile(key, s)
            } else if (unexpectedError) {
              logger.error("Failed to check user defined keys file existence on cloud")
              s.failure(common.error("Failed to check user defined keys file existence on cloud"))
            } else {
              logger.info("User defined keys file not found neither locally nor on cloud")
              s.success(List.empty)
            }
          }).subscribe()

    }

    /**
     * Uploads the local file with overwrite enabled; on error it calls itself with attempt + 1, so
     * attempts 1, 2 and 3 run before UploadFailed is sent.
     */
    private def uploadFile(key: String, attempt: Int): Unit = {
      // If there is no local file, nothing is uploaded and no retry is scheduled.
      if(!Files.exists(conf.userDefinedKeysFile)) {
        logger.warn("Failed to upload user defined keys file since it doesn't exist locally")
      } else {
        val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)
        val blobClient = blobContainerClient.getBlobAsyncClient(key)

        // upload the user defined keys file
        blobClient.uploadFromFile(conf.userDefinedKeysFile.toString, true)
          .doOnSubscribe(_ => logger.debug("Started uploading user defined keys file..."))
          .doOnSuccess(_ => {
            logger.info("User defined keys file is successfully uploaded")
            // The reply goes through the mailbox because this callback runs on a Reactor thread,
            // not on the actor.
            self ! UploadSucceeded
          })
          .doOnError(err => {
            // Example: a first failure at attempt 1 retries as 2, then 3; a failure at 3 reaches
            // this branch.
            if (attempt >= 3) {
              self ! UploadFailed
              logger.error("Failed to upload user defined keys file after {} attempts. Error: {}", attempt, err.getMessage)
            } else {
              uploadFile(key, attempt + 1)
            }
          })
          .subscribe()
      }
    }

    /**
     * Downloads the blob to the configured local path, then replays the original request on the
     * disk manager, which now finds the file; a download error fails the request instead.
     */
    private def downloadAndProcessFile(key: String, m: UserKeyManagerMsg): Disposable = {
      val localPath = conf.userDefinedKeysFile

      val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)
      val blobClient = blobContainerClient.getBlobAsyncClient(key)

      // download remote file to local file
      blobClient.downloadToFile(localPath.toAbsolutePath.toString)
        .subscribe(_ => {
          // Each request type maps to its disk-manager call, passing the request's own promise
          // through so the original caller gets the result.
          m match {
            case s: SetUserDefinedKeyValue =>
              logger.info("Downloaded user defined keys file from cloud, going to update it...")
              s.diskKeysManager.setKeyValue(
                s.key,
                s.value,
                s.p,
                s.uploadConsumer
              )
            case s: ClearUserDefinedKey =>
              logger.info("User defined keys file successfully downloaded from cloud")
              s.diskKeysManager.clearKey(s.key, s.p, s.uploadConsumer)
            case s: GetUserDefinedKeysList =>
              logger.info("User defined keys file is successfully downloaded from cloud")
              s.diskKeysManager.getKeyValuesList(s.p)
          }
        }, err => {
          logger.error("Failed to download user defined keys file from cloud. Error: {}", err.getMessage)

          // A download error is passed to the request's failure method for each of the three
          // request types.
          m match {
            case s: SetUserDefinedKeyValue => s.failure(err)
            case s: ClearUserDefinedKey => s.failure(err)
            case s: GetUserDefinedKeysList => s.failure(err)
          }
        })
    }
  }
}

/**
 * Entry point for callers; the local file's existence at call time decides between the direct disk
 * path and the actor round trip through the ref.
 */
class AzureBlobUserDefinedKeysManager(ref: ActorRef, diskKeysManager: UserDefinedKeysManager)(implicit conf: RepoConfig) extends UserDefinedKeysManager with Logging {

  override def setKeyValue(
      key: String,
      value: String,
      promise: Promise[Unit] = null,
      uploadConsumer: java.util.function.Consumer[Boolean] = x => if(x) ref ! AzureBlobUserDefinedKeysManager.UploadUserKeysFile): Unit = {

    // With a local file present, the disk manager does the work with the caller's promise and
    // consumer.
    if(Files.exists(conf.userDefinedKeysFile)) {
      diskKeysManager.setKeyValue(key, value, promise, uploadConsumer)
    } else {
      // Without a local file, the request goes to the actor, which fetches the cloud copy first;
      // the disk manager travels inside the message so the actor can replay the call.
      ref.askNow[SetUserDefinedKeyValue, Unit](SetUserDefinedKeyValue(key, value, uploadConsumer, diskKeysManager))
    }

  }

  override def clearKey(
      key: String,
      promise: Promise[Option[(String, String)]] = null,
      uploadConsumer: java.util.function.Consumer[Boolean] = x => if(x) ref ! AzureBlobUserDefinedKeysManager.UploadUserKeysFile): Option[(String, String)] = {
    
    // Same local-first choice as for setKeyValue; the disk manager's result is returned directly.
    if(Files.exists(conf.userDefinedKeysFile)) {
      diskKeysManager.clearKey(key, promise, uploadConsumer)
    } else {
      ref.askNow[ClearUserDefinedKey, Option[(String, String)]](ClearUserDefinedKey(key, uploadConsumer, diskKeysManager))
    }

  }

  override def getKeyValuesList(
      promise: Promise[List[(String, String)]] = null): List[(String, String)] = {
    
    if(Files.exists(conf.userDefinedKeysFile)) {
      diskKeysManager.getKeyValuesList(promise)
    } else {
      // The disk manager is packed into the message so the actor can list keys once the download
      // finishes.
      ref.askNow[GetUserDefinedKeysList, List[(String, String)]]((GetUserDefinedKeysList(diskKeysManager)))
    }
  }
}
