package de.dorrora.si3.connector.azureblob

import com.azure.core.http.HttpClient
import com.azure.core.http.netty.NettyAsyncHttpClientBuilder
import com.azure.storage.blob.BlobServiceAsyncClient
import com.azure.storage.blob.BlobServiceClientBuilder
import com.azure.storage.common.StorageSharedKeyCredential
import de.dorrora.si3.common._
import de.dorrora.si3.connector.api.kernel.SepKernelApi
import reactor.netty.resources.ConnectionProvider

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.time.Duration
import scala.concurrent.Future
import scala.util.Try

trait AzureBlobProvider {
  def buildAndConnect(conf: AzureBlobConnectorConfig, kernel: SepKernelApi): Future[AzureBlob]

  def getApiCounter: Long
  def resetApiCounter(): Unit

  def getAndResetReadAmount: Double
  def getAndResetWriteAmount: Double
}

object AzureBlobProvider extends AzureBlobProvider {

  /**
   * A single interceptor is used for every client built here, so the counters are totals across
   * all connections.
   */
  private val logInterceptor = new AzureLoggingInterceptor

  // Up to 100 connections are allowed, with no limit on queued acquires (-1). Connections idle
  // for 60 seconds are closed.
  private lazy val sharedConnectionProvider: ConnectionProvider = ConnectionProvider
    .builder("azureHttpConnection")
    .maxConnections(100)
    .pendingAcquireMaxCount(-1)
    .maxIdleTime(Duration.ofSeconds(60))
    .build()

  override def getApiCounter: Long = logInterceptor.apiCallCounter.get()
  override def resetApiCounter(): Unit = logInterceptor.apiCallCounter.set(0L)

  /**
   * Returns the KB read since the previous call and starts the count again.
   */
  override def getAndResetReadAmount: Double = logInterceptor.synchronized {
    val res = logInterceptor.readKB
    logInterceptor.readKB = .0
    res
  }

  override def getAndResetWriteAmount: Double = logInterceptor.synchronized {
    val res = logInterceptor.writeKB
    logInterceptor.writeKB = .0
    res
  }

  /** Builds up an Azure Blob storage connection based on a [[AzureBlobConnectorConfig]]
    *
    * @return
    *   a Future that succeeds if the connection could be established
    */
  def buildAndConnect(conf: AzureBlobConnectorConfig, kernel: SepKernelApi): Future[AzureBlob] = {
    // Try turns failures in config loading or client building into a failed Future instead of a
    // thrown exception.
    Future
      .fromTry(Try(conf.loadAzureBlobConfig()))
      .flatMap { conf =>
        Future
          .fromTry(Try(buildClient(conf, kernel, logInterceptor)))
          .flatMap { client =>
            // A connection is handed out only after the upload and download round trip succeeds.
            validateClient(client, conf.opts.container).map { _ => AzureBlob.Default(client, conf) }(Execs.syncEc)
          }(Execs.syncEc)
      }(Execs.syncEc)
  }

  /** Checks if the accountName or Key starts with the prefix <b>{s-1}</b>.
    *
    * If so, the rest of the string is interpreted as an encrypted password which will be decrypted by the kernel.
    *
    * If the value doesn't start with the prefix it will be returned as it is.
    *
    * @param encrypted
    *   Value to check for prefix and decrypt if needed
    * @return
    *   Decrypted key or original value if not prefixed with <b>{s-1}</b>
    */
  private def getDecryptedKey(kernel: SepKernelApi, encrypted: String, uuid: String): String = {
    val encryptPrefix = "{s-1}"
    if (encrypted.startsWith(encryptPrefix)) {
      // cut prefix and decrypt key
      val decrypted = kernel.decryptPassword(encrypted.stripPrefix(encryptPrefix), uuid)
      // Decrypted values are trimmed, and blank ones are rejected. Values without the prefix are
      // returned untouched.
      if (decrypted.trim.isEmpty) fail("Password can not be empty string")
      decrypted.trim
    } else {
      encrypted
    }
  }

  def buildClient(
      config: AzureBlobConfig,
      kernel: SepKernelApi,
      loggingInterceptor: AzureLoggingInterceptor
  ): BlobServiceAsyncClient = {
    // All built clients share one connection pool.
    val httpClient: HttpClient = new NettyAsyncHttpClientBuilder().connectionProvider(sharedConnectionProvider).build()

    // The account name and the key may each be encrypted, and both use the same uuid.
    val decryptedAccountName = getDecryptedKey(kernel, config.accountName, config.opts.uuid)
    val decryptedKey         = getDecryptedKey(kernel, config.accountKey, config.opts.uuid)
    val credential           = new StorageSharedKeyCredential(decryptedAccountName, decryptedKey)
    new BlobServiceClientBuilder()
      .httpClient(httpClient)
      .endpoint(config.opts.endpoint)
      .credential(credential)
      .addPolicy(loggingInterceptor)
      .buildAsyncClient()
  }

  def validateClient(client: BlobServiceAsyncClient, bucket: String): Future[Unit] = {
    // The temp file's unique name becomes the blob key, so separate validations don't share a
    // blob.
    val tmp = Files.createTempFile("si3validate", "azureblob")
    Files.write(tmp, "file contents".getBytes(StandardCharsets.UTF_8))
    val key                 = tmp.getFileName.toString
    val blobContainerClient = client.getBlobContainerAsyncClient(bucket)
    val blobClient          = blobContainerClient.getBlobAsyncClient(key)

    // upload a temporary file, download it again and clean up afterwards
    val f = richerJavaCompletableFutureWrapper(blobClient.uploadFromFile(tmp.toAbsolutePath.toString, true).toFuture).asScala
      .map { x =>
        // The local copy is removed so the later exists check proves the download wrote it.
        Files.delete(tmp); x
      }(Execs.syncEc)
      .flatMap { _ =>
        richerJavaCompletableFutureWrapper(blobClient.downloadToFile(tmp.toAbsolutePath.toString).toFuture).asScala
          .map { x =>
            require(Files.exists(tmp), "Could not download file from Azure Blob"); x
          }(Execs.syncEc)
          .map(_ => Files.delete(tmp))(Execs.syncEc)
      }(Execs.syncEc)
    // The blob delete is started whatever the outcome. It is not awaited, and the validation
    // result passes through unchanged.
    f.transform { r =>
      Try(Files.deleteIfExists(tmp))
      blobClient.delete().toFuture
      r
    }(Execs.syncEc)
  }

}
