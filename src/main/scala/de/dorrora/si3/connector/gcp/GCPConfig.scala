package de.dorrora.si3.connector.gcp

import de.dorrora.si3.server.api.GCPOptions
import de.dorrora.si3.server.actors.ServerConfig
import scala.concurrent.duration.DurationInt
import de.dorrora.si3.common.Config.TypesafeConf
import scala.concurrent.duration.FiniteDuration

case class GCPConfig(opts: GCPOptions, credentialFile: Option[String])

trait GCPConnectorConfig extends ServerConfig {
  /** Configuration for the Google Cloud Platform API */
  def loadGCPConfig(): GCPConfig

  /** Interval for reconnect attempts to the Google Cloud Platform API on failure*/
  def reconnectGCPInterval: FiniteDuration

  /**
   * Passed as the last GCPOptions field by loadGCPConfig.
   */
  def uuid: String
}

object GCPConnectorConfig {
  trait TypesafeProvider extends GCPConnectorConfig with ServerConfig.TypesafeProvider {

    def loadIni(): TypesafeConf
    def loadDefaultIniSection(section: String): Option[TypesafeConf]
    def hasDefaultIniSection(section: String): Boolean

    /**
      * The configuration for running on Google Cloud Platform,
      * read from the `GCP` section of the default ini.
      */
    def loadGCPConfig(): GCPConfig = {
      // The trailing get throws NoSuchElementException when the default ini has no GCP section, so
      // a missing section fails here instead of yielding a default.
      loadDefaultIniSection("GCP").map { conf =>
        val config = conf.getConfig("si3")
        val opts = GCPOptions(
          config.getString("store"),
          c.getString("label"),
          config.getStringOpt("prefix").getOrElse(""),
          uuid
        )
        // A missing credentialFile key gives None instead of failing; only the store key under si3
        // is read without a fallback.
        GCPConfig(opts, config.getStringOpt("credentialFile"))
      }.get
    }

    /**
      * Interval for reconnect attempts to the Google Cloud Platform API on failure
      * @note Config-Key: `gcp.reconnectInterval`
      */
    val reconnectGCPInterval = c.getFinDurationOpt("gcp.reconnectInterval").getOrElse(30.minutes)
  }
}
