package de.dorrora.si3.connector.s3

import java.time.{ Duration => JavaDuration }

import de.dorrora.si3.common.Config.TypesafeConf
import de.dorrora.si3.server.actors.ServerConfig
import de.dorrora.si3.server.api.S3Options

import scala.concurrent.duration.FiniteDuration

case class S3Config(opts: S3Options,
                    accessKey: String,
                    secretKey: String,
                    disableVerifyCert: Boolean,
                    createBucket: Boolean,
                    pathStyle: Boolean,
                    checksumValidationDisabled: Boolean,
                    maxConcurrency: Int,
                    timeout: JavaDuration)

object S3ConnectorConfig {
  trait TypesafeProvider extends S3ConnectorConfig with ServerConfig.TypesafeProvider {
    def loadIni(): TypesafeConf
    /**
     * The configuration is read again on every call, not cached. Label comes from c alone, so an
     * ini value for it is ignored.
     */
    override def loadS3Config(): S3Config = {
      // Keys from the ini override those in c, with c as fallback. A missing "s3" section, bucket,
      // accessKey or secretKey throws instead of defaulting.
      val s3c = loadIni().withFallback(c).getConfig("s3")
      // Each flag is false when absent and true for "true" in any case. A value other than true or
      // false throws IllegalArgumentException.
      S3Config(
        S3Options(
          bucket = s3c.getString("bucket"),
          //prefix is optional
          prefix = RichConfig(s3c).getStringOpt("prefix").getOrElse(""),
          //label/systemName must be present in top-level config
          label = c.getString("label"),
          region = RichConfig(s3c).getStringOpt("region").getOrElse(""),
          endpoint = RichConfig(s3c).getStringOpt("endpoint"),
          signer = RichConfig(s3c).getStringOpt("signer"),
          // location of the migration information file
          migrationFileKey = RichConfig(s3c).getStringOpt("migrationFile").getOrElse("migration.info"),
          // S3 object version retention period
          retentionPeriod = RichConfig(s3c).getIntOpt("retentionPeriod"),
          // S3 object version cleaner interval
          versionCleanerInterval = RichConfig(s3c).getIntOpt("versionCleanerInterval").getOrElse(4),
          // S3 concurrency for copying data to the new bucket
          migrationConcurrency = RichConfig(s3c).getIntOpt("migrationConcurrency").getOrElse(500),
          pageWorkers = RichConfig(s3c).getIntOpt("page.workers").getOrElse(8),
          objectWorkers = RichConfig(s3c).getIntOpt("object.workers").getOrElse(8),
          uuid = uuid
        ),
        s3c.getString("accessKey"),
        s3c.getString("secretKey"),
        // disable certificate verification for accessing the S3 service:
        disableVerifyCert = RichConfig(s3c).getStringOpt("disableVerifyCert").exists(_.toBoolean),
        // create bucket at startup if it does not exist:
        createBucket = RichConfig(s3c).getStringOpt("createBucket").exists(_.toBoolean),
        // access to bucket items by path instead of <bucket>.<domain>
        pathStyle = RichConfig(s3c).getStringOpt("pathStyle").exists(_.toBoolean),
        // disable checksum validation
        checksumValidationDisabled = RichConfig(s3c).getStringOpt("checksumValidationDisabled").exists(_.toBoolean),
        maxConcurrency = RichConfig(s3c).getIntOpt("maxConcurrency").getOrElse(200),
        timeout = {
          // timeout given in seconds
          val parsedVal = RichConfig(s3c)
            .getIntOpt("timeoutInSeconds")
            .getOrElse(600)
          // The default of 600 seconds gives a 10-minute timeout.
          JavaDuration.ofSeconds(parsedVal)
        }
      )
    }
    /**
     * This reads c only, so the ini cannot change it. The default is 30 minutes.
     */
    override val reconnectInterval: FiniteDuration = RichConfig(c)
      .getFinDurationOpt("s3.reconnectInterval")
      .getOrElse(scala.concurrent.duration.DurationInt(30).minutes)
  }
}

trait S3ConnectorConfig extends ServerConfig {
  def loadS3Config(): S3Config
  def reconnectInterval: FiniteDuration
  def uuid: String
}
