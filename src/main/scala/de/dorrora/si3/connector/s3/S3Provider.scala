package de.dorrora.si3.connector.s3

import de.dorrora.si3.common.Execs.syncEc
import de.dorrora.si3.common.fail
import de.dorrora.si3.common.{require => reqr}
import de.dorrora.si3.common.richerJavaCompletableFutureWrapper
import de.dorrora.si3.connector.api.kernel.SepKernelApi
import io.netty.handler.ssl.SslContext
import org.apache.pekko.stream.Materializer
import software.amazon.awssdk.auth.credentials.{AwsBasicCredentials, StaticCredentialsProvider}
import software.amazon.awssdk.awscore.defaultsmode.DefaultsMode
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration
import software.amazon.awssdk.core.interceptor.{Context, ExecutionAttributes, ExecutionInterceptor}
import software.amazon.awssdk.core.retry.RetryMode
import software.amazon.awssdk.core.retry.RetryPolicy
import software.amazon.awssdk.http.SdkHttpConfigurationOption
import software.amazon.awssdk.http.async.SdkAsyncHttpClient
import software.amazon.awssdk.http.nio.netty.NettyNioAsyncHttpClient
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.s3.model._
import software.amazon.awssdk.services.s3.{S3AsyncClient, S3Configuration, model}
import software.amazon.awssdk.transfer.s3.S3TransferManager
import software.amazon.awssdk.utils.AttributeMap

import java.net.URI
import java.nio.file.Files
import java.util.concurrent.CompletionException
import java.util.concurrent.atomic.AtomicLong
import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.CollectionConverters.ListHasAsScala
import scala.util.{Failure, Try}

class LoggingInterceptor extends ExecutionInterceptor {
  val apiCallCounter: AtomicLong = new AtomicLong(0)
  @volatile var readKB: Double = 0
  @volatile var writeKB: Double = 0

  private val KB: Long = 1 << 10

  override def afterTransmission(context: Context.AfterTransmission, executionAttributes: ExecutionAttributes): Unit = {
    val resStr = new StringBuilder
    val requestLengthOpt = context.httpRequest.headers.get("Content-Length")

    if (requestLengthOpt != null) {
      requestLengthOpt.asScala.headOption map {
        bytes =>
          synchronized { writeKB += (bytes.toDouble / KB) }
          resStr.append(s"w: $bytes")

      }
    }

    if (!context.httpRequest.method.name.equalsIgnoreCase("HEAD")) {
      val responseLengthOpt = context.httpResponse.headers.get("Content-Length")

      if (responseLengthOpt != null) {
        responseLengthOpt.asScala.headOption map {
          bytes =>
            synchronized { readKB += (bytes.toDouble / KB) }
            if (resStr.isEmpty) {
              resStr.append(s"r: $bytes")
            } else {
              resStr.append(s" r: $bytes")
            }
        }
      }
    }

    val updatedValue = apiCallCounter.incrementAndGet()

    if (updatedValue == Long.MaxValue) {
      apiCallCounter.set(0)
      apiStatsLogger.warn("API call counter reached {}, reset to 0", Long.MaxValue)
    }

    apiStatsLogger.debug(s"API c: $updatedValue, req: ${context.request().getClass.getSimpleName}, ${if (resStr.isEmpty) "transferred data: 0" else resStr}")

    super.afterTransmission(context, executionAttributes)
  }
}

/**
  * Responsible for creating a [[S3]] instance from the given [[S3ConnectorConfig]].
  * This mainly consists of validating the configuration parameters and creating a [[S3AsyncClient]] from it.
  * The provider needs to obtain a specialized Kernel API to decrypt passwords.
  * For starting S3 migration, one would need to first load a valid config and then let the provider create a S3 instance from it.
  * After obtaining an S3 instance, the [[S3Provider.migrate()]] method can be called to start the actual file migration.
  */
trait S3Provider {

  /** populates and validates [[S3Config]] values, such as availability checks, connectivity checks or authorizations checks
    *
    * @param conf   [[S3ConnectorConfig]]
    * @param kernel SDK kernel API to decrypt passwords
    * @return populated [[S3]] instance
    */
  def buildAndConnect(conf: S3ConnectorConfig, kernel: SepKernelApi): Future[S3]

  /** Migrate all files to S3 storage service. A materializer is needed to setup the actual migration.
    *
    * @param s3  S3 instance created from a valid configuration
    * @param mat a materializer for processing the migration data stream
    * @return an optional S3Migration stat instance after the migration finished.
    */
  def migrate(s3: S3)(implicit mat: Materializer): Future[Option[S3Migration.Stat]]

  /** provides the counted api calls of the underlying s3 client
    *
    * @return the total api calls counted
    */
  def getApiCounter: Long

  /** resets the internal api counter for the s3 client
    */
  def resetApiCounter(): Unit

  /**
    * @return the aggregated amount of data read from s3 since the last reset in kilobytes
    */
  def getAndResetReadAmount: Double

  /**
    * @return the aggregated amount of data written to s3 since the last reset in kilobytes
    */
  def getAndResetWriteAmount: Double
}

/**
  * Default implementation of the S3Provider. Builds the concrete [[S3]] instance in the following steps:
  * If defined, includes decrypting of S3 access token via the [[SepKernelApi]].
  * If no region is configured, tries to determine it from the bucket location.
  * Configuring retrying behaviour with [[RetryMode.ADAPTIVE]] and 10 max retries.
  * Trying to validate availability and access by uploading and downloading and deleting a random temp file to the S3.
  * Finally, checks the bucket object lock configuration against the configured retention period.
  */
object S3Provider extends S3Provider {

  private val logInterceptor = new LoggingInterceptor()

  /** {@inheritdoc } */
  override def getApiCounter: Long = logInterceptor.apiCallCounter.get()

  /** {@inheritdoc } */
  override def resetApiCounter(): Unit = logInterceptor.apiCallCounter.set(0L)

  /** {@inheritdoc } */
  override def getAndResetReadAmount: Double = logInterceptor.synchronized {
    val res = logInterceptor.readKB
    logInterceptor.readKB = 0
    res
  }

  /** {@inheritdoc } */
  override def getAndResetWriteAmount: Double = logInterceptor.synchronized {
    val res = logInterceptor.writeKB
    logInterceptor.writeKB = 0

    res
  }

  /** {@inheritdoc } */
  override def buildAndConnect(conf: S3ConnectorConfig, kernel: SepKernelApi): Future[S3] = {
    implicit val ec: ExecutionContext = syncEc
    for {
      s3c <- Future.fromTry(Try { conf.loadS3Config() })
      client <- Future.fromTry(Try { buildClient(s3c, kernel, logInterceptor) })
      transferManager <- Future.fromTry(Try {
        S3TransferManager
          .builder()
          .s3Client(client)
          .build()
      })
      _ <- if (s3c.createBucket) createBucketIfMissing(client, s3c) else Future.unit
      _ <- validateClient(client, s3c.opts.bucket)
      _ <- validateObjectLockConfiguration(client, s3c.opts.bucket, s3c)
    } yield new S3.Default(client, transferManager, s3c)
  }

  /** {@inheritdoc } */
  override def migrate(s3: S3)(implicit mat: Materializer): Future[Option[S3Migration.Stat]] = {
    S3Migration(s3)(syncEc, mat)
  }

  private def getDecryptedKey(kernel: SepKernelApi, encrypted: String, uuid: String): String = {
    // only keys carrying this prefix are encrypted
    val encryptPrefix = "{s-1}"
    if (encrypted.startsWith(encryptPrefix)) {
      decryptKey(kernel, encrypted.stripPrefix(encryptPrefix), uuid)
    } else {
      encrypted
    }
  }

  private def decryptKey(kernel: SepKernelApi, encrypted: String, uuid: String): String = {
    val decrypted = kernel.decryptPassword(encrypted, uuid)
    if (decrypted.trim.isEmpty) {
      fail("Password can not be empty string")
    }
    decrypted.trim
  }

  def buildClient(s3c: S3Config, kernel: SepKernelApi, customInterceptor: LoggingInterceptor): S3AsyncClient = {

    val clientBuilder = S3AsyncClient
      .builder()
      .defaultsMode(DefaultsMode.CROSS_REGION)

    val decryptedAccessKey = getDecryptedKey(kernel, s3c.accessKey, s3c.opts.uuid)
    val decryptedSecretKey = getDecryptedKey(kernel, s3c.secretKey, s3c.opts.uuid)
    val timeout = s3c.timeout

    // Amazon logging
    clientBuilder.overrideConfiguration(
      ClientOverrideConfiguration
        .builder()
        // TODO: make it configurable
        .retryPolicy(RetryPolicy.builder(RetryMode.ADAPTIVE).numRetries(10).build())
        // TODO: make timeouts dependent on the average expected file size?
        .apiCallTimeout(timeout)
        .apiCallAttemptTimeout(timeout)
        .addExecutionInterceptor(customInterceptor)
        .build())

    // TODO: Region could be also set with AWS_REGION environment variable
    if (s3c.opts.region.nonEmpty) {
      clientBuilder.region(Region.of(s3c.opts.region))
    } else {

      // try to auto-determine bucket region, this will fail if no access to
      // bucket

      val defaultClientBuilder = S3AsyncClient.builder()
      s3c.opts.endpoint foreach { e =>
        val endpoint =
          if (e.startsWith("http")) e
          else s"https://" + e
        defaultClientBuilder.endpointOverride(URI.create(endpoint)).region(Region.US_EAST_1)
      }
      defaultClientBuilder
        .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(decryptedAccessKey, decryptedSecretKey)))

      try {

        val serviceConf = S3Configuration.builder
        if (s3c.pathStyle) {
          // Set whether to access S3 using path style instead of domain style
          serviceConf.pathStyleAccessEnabled(true)
        }

        val clientProperties = NettyNioAsyncHttpClient
          .builder()
          .maxConcurrency(s3c.maxConcurrency)
          // The maximum amount of time that a connection should be allowed to remain open while idle.
          .connectionMaxIdleTime(java.time.Duration.ofSeconds(15))
          // The time to wait when acquiring a connection from the pool.
          .connectionAcquisitionTimeout(java.time.Duration.ofSeconds(120))
          // The maximum number of connection acquires that can be queued while waiting for a connection to become
          // available. If a caller attempts to reserve a connection when all connections are in use and the
          // configured maximum number of pending acquires have been reached, an exception will be raised. This
          // value must be larger than 0, otherwise a default value of 10k will be used when the value is not
          // positive, simply because a request will fail after connection acquisition timeout IF there are more
          // than max concurrency number of connections acquire than the configured number of pending acquires
          // which seems very hard to reach. As long as the value can contain max concurrency in this case,
          // requests will not fail. This means that we want to be able to have more pending acquires than
          // connections as a max.
          .maxPendingConnectionAcquires(15000)
          // The amount of time to wait when initially establishing a connection before giving up and timing out.
          .connectionTimeout(java.time.Duration.ofSeconds(30))
          // The amount of time to wait for a read on a socket before an exception is thrown.
          // Specify Duration.ZERO to disable.
          .readTimeout(timeout)
          // The amount of time to wait for a write on a socket before an exception is thrown.
          // Specify Duration.ZERO to disable.
          .writeTimeout(timeout)
          .sslProvider(SslContext.defaultClientProvider())

        val client: SdkAsyncHttpClient = if (s3c.disableVerifyCert) {
          clientProperties
            .buildWithDefaults(
              AttributeMap
                .builder()
                .put(SdkHttpConfigurationOption.TRUST_ALL_CERTIFICATES, java.lang.Boolean.TRUE)
                .build())
        } else {
          clientProperties.build()
        }

        defaultClientBuilder.serviceConfiguration(serviceConf.build())
        defaultClientBuilder.httpClient(client)

        val defaultClient = defaultClientBuilder.build()
        val bucketLocation = try {
          defaultClient.getBucketLocation(GetBucketLocationRequest.builder().bucket(s3c.opts.bucket).build()).join().locationConstraintAsString()
        } finally {
          defaultClient.close()
          client.close()
        }
        logger.info(s"Bucket location: $bucketLocation")

        val region = if (bucketLocation == null || bucketLocation.contains("null") || bucketLocation.trim == "") {
          Region.US_EAST_1
        } else {
          Region.of(bucketLocation)
        }

        logger.info(s"Region is: $region")

        // bucket found with default config, use this region
        clientBuilder.region(region)

      } catch {
        case e: CompletionException if e.getCause.isInstanceOf[S3Exception] =>
          logger.error(e.toString)

          val AwsRegionErrorHint = s"expecting '"

          // most probable reason to end up here is, that wrong bucket region was selected (but it can be several causes)
          if (e.toString.contains("expecting")) {
            val message = e.toString
            val sub = message.substring(message.indexOf(AwsRegionErrorHint) + AwsRegionErrorHint.length, message.indexOf("' (Service"))
            logger.warn(s"Parsed region: $sub")
            clientBuilder.region(Region.of(sub))
          }
        case e: Throwable => logger.error(s"Unexpected error: $e, cause: ${e.getCause}")
      }
    }

    clientBuilder.credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(decryptedAccessKey, decryptedSecretKey)))

    val serviceConf = S3Configuration.builder()
    if (s3c.pathStyle) {
      // Set whether to access S3 using path style instead of domain style
      serviceConf.pathStyleAccessEnabled(true)
    }

    if (s3c.checksumValidationDisabled) {
      // Disable checksum validation
      serviceConf.checksumValidationEnabled(false)
    }

    clientBuilder.serviceConfiguration(serviceConf.build())

    s3c.opts.endpoint foreach { e =>
      val endpoint =
        if (e.startsWith("http")) e
        else s"https://" + e

      clientBuilder.endpointOverride(URI.create(endpoint))
    }

    val clientProperties = NettyNioAsyncHttpClient
      .builder()
      .maxConcurrency(s3c.maxConcurrency)
      // The maximum amount of time that a connection should be allowed to remain open while idle.
      .connectionMaxIdleTime(java.time.Duration.ofSeconds(5))
      // The time to wait when acquiring a connection from the pool.
      .connectionAcquisitionTimeout(java.time.Duration.ofMinutes(2))
      .maxPendingConnectionAcquires(20000)
      // The amount of time to wait when initially establishing a connection before giving up and timing out.
      .connectionTimeout(java.time.Duration.ofSeconds(30))
      // The amount of time to wait for a read on a socket before an exception is thrown.
      // Specify Duration.ZERO to disable.
      .readTimeout(timeout)
      // The amount of time to wait for a write on a socket before an exception is thrown.
      // Specify Duration.ZERO to disable.
      .writeTimeout(timeout)
      .sslProvider(SslContext.defaultClientProvider())

    val client: SdkAsyncHttpClient = if (s3c.disableVerifyCert) {
      clientProperties
        .buildWithDefaults(
          AttributeMap
            .builder()
            .put(SdkHttpConfigurationOption.TRUST_ALL_CERTIFICATES, java.lang.Boolean.TRUE)
            .build())
    } else {
      clientProperties.build()
    }

    clientBuilder.httpClient(client).build()
  }

  /**
    * Creates the bucket when it does not exist yet. With a retention period configured, object lock
    * is enabled on it, as validateObjectLockConfiguration asks.
    */
  private def createBucketIfMissing(client: S3AsyncClient, s3c: S3Config): Future[Unit] = {
    implicit val ec: ExecutionContext = syncEc
    val bucket = s3c.opts.bucket
    client.headBucket(HeadBucketRequest.builder().bucket(bucket).build()).asScala.map(_ => ()).recoverWith {
      case e if S3.unwrapError(e).isInstanceOf[NoSuchBucketException] =>
        logger.info("Creating bucket {}", bucket)
        val req = CreateBucketRequest.builder().bucket(bucket).objectLockEnabledForBucket(s3c.opts.retentionPeriod.isDefined).build()
        client.createBucket(req).asScala.map(_ => ())
    }
  }

  /**
    * Tries to upload, download and remove a random temp file to s3.
    *
    * @param client S3 client
    * @param bucket bucket name
    */
  private def validateClient(client: S3AsyncClient, bucket: String): Future[Unit] = {
    implicit val ec: ExecutionContext = syncEc
    val tmp = Files.createTempFile("si3validate", "s3")
    val key = tmp.getFileName.toString

    val putReq = PutObjectRequest.builder().bucket(bucket).key(key).contentLength(Files.size(tmp)).build()
    val getReq = GetObjectRequest.builder().bucket(bucket).key(key).build()
    val delReq = model.DeleteObjectRequest.builder().bucket(bucket).key(key).build()

    val f = client
      .putObject(putReq, tmp)
      .asScala
      .map(_ => Files.delete(tmp))
      .flatMap { _ =>
        client
          .getObject(getReq, tmp)
          .asScala
          .map { _ =>
            reqr(Files.exists(tmp), "Could not download file from s3")
            ()
          }
          .flatMap(_ =>
            client
              .deleteObject(delReq)
              .asScala
              .map(_ => Files.delete(tmp)))
      }
    f.recoverWith { case e =>
      Try(Files.deleteIfExists(tmp))
      client.deleteObject(delReq).asScala.transform(_ => Failure(e))
    }
  }

  /**
    * Validates the object lock configuration of the bucket. Fails if a retention period is configured,
    * but object lock is not enabled for the bucket.
    *
    * @param client   S3 client
    * @param bucket   bucket name
    * @param s3Config S3 config
    */
  private def validateObjectLockConfiguration(client: S3AsyncClient, bucket: String, s3Config: S3Config): Future[Unit] = {
    val isObjectLockEnabled = try {
      logger.info("Checking bucket object lock configuration...")
      val res = client.getObjectLockConfiguration(GetObjectLockConfigurationRequest.builder().bucket(bucket).build()).join()

      res != null && res.objectLockConfiguration() != null && res.objectLockConfiguration().objectLockEnabledAsString() == "Enabled"
    } catch {
      case e: Throwable => e match {
        case e: S3Exception if e.getMessage.contains("Object Lock configuration does not exist for this bucket") => false
        case e: S3Exception if e.getMessage.contains("x-amz-bypass-governance-retention is only applicable to Object Lock enabled buckets") => false
        case e: CompletionException if e.getMessage.contains("Object Lock configuration does not exist for this bucket") => false
        case e: CompletionException if e.getMessage.contains("x-amz-bypass-governance-retention is only applicable to Object Lock enabled buckets") => false
        case _: S3Exception => false
        case e =>
          logger.error("Unexpected error during bucket object lock configuration check. Error: {}", e.toString)
          // we assume that the bucket is not object locked
          false
      }
    }

    logger.info("Bucket ObjectLock: {}", isObjectLockEnabled)

    Future.fromTry(Try{
      s3Config.opts.retentionPeriod match {
        case Some(_) if !isObjectLockEnabled =>
          val msg = s"S3 object retention period set, but for bucket ${s3Config.opts.bucket} object lock has not been enabled"
          logger.error(s"S3 object retention period set, but for bucket ${s3Config.opts.bucket} object lock has not been enabled. Server stop initiated...")
          fail(msg)
        case None if isObjectLockEnabled => logger.warn("S3 bucket {} supports object lock, but no retention period has been configured!", s3Config.opts.bucket)
        case _ =>
      }
    })
  }
}
