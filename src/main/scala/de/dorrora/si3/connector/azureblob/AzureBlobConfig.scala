/*
 * Reads the Azure Blob connector settings from Typesafe config into an AzureBlobConfig.
 * loadAzureBlobConfig prefers the "AZUREBLOB" default ini section and reads container, endpoint
 * and credentials from its "si3" block. If that section is missing or cannot be loaded, it falls
 * back to the "azureblob" block of the ini file merged with the server config. Both paths build
 * the prefix from "label" and pass the page format uuid into the options.
 */
package de.dorrora.si3.connector.azureblob

import de.dorrora.si3.common.Config.TypesafeConf
import de.dorrora.si3.server.actors.ServerConfig
import de.dorrora.si3.server.api.AzureBlobOptions

import scala.concurrent.duration.*

/** container for azureblob configuration
  *
  * @param opts
  *   azureblob options relevant for the server
  * @param accountName
  *   the account name for the azureblob store
  * @param accountKey
  *   the account key/secret to access to the store
  */
case class AzureBlobConfig(
    opts: AzureBlobOptions,
    accountName: String,
    accountKey: String
)

/** configuration of the azureblob connector
  */
trait AzureBlobConnectorConfig extends ServerConfig:
  def loadAzureBlobConfig(): AzureBlobConfig

  def reconnectAzureBlobInterval: FiniteDuration

  /** the uuid for the page format
    */
  def uuid: String

object AzureBlobConnectorConfig:
  trait TypesafeProvider extends AzureBlobConnectorConfig
      with ServerConfig.TypesafeProvider:
    def loadIni(): TypesafeConf

    def loadDefaultIniSection(section: String): Option[TypesafeConf]

    def hasDefaultIniSection(section: String): Boolean

    /**
     * Read once when the provider is built; without "azureblob.reconnectInterval" it is 30
     * minutes.
     */
    val reconnectAzureBlobInterval: FiniteDuration = c.getFinDurationOpt("azureblob.reconnectInterval").getOrElse(30.minutes)

    def loadAzureBlobConfig(): AzureBlobConfig =
      // A section that is reported present but loads as None also ends in oldConfig.
      if (hasDefaultIniSection("AZUREBLOB"))
        loadDefaultIniSection("AZUREBLOB")
          .map { conf =>
            val config = conf.getConfig("si3")

            // The fields are positional: "store" is the container and "hostname" is the endpoint;
            // "access_key" and "secret_key" fill accountName and accountKey.
            val opts = AzureBlobOptions(
              config.getString("store"),
              prefix(),
              config.getString("hostname"),
              uuid
            )

            AzureBlobConfig(
              opts,
              config.getString("access_key"),
              config.getString("secret_key")
            )
          }
          .getOrElse(oldConfig())
      else oldConfig()
    end loadAzureBlobConfig

    /**
     * A label "x" gives "x/", so Default's prefix check keeps it unchanged.
     */
    private def prefix(): String = s"${c.getString("label")}/"

    private def oldConfig(): AzureBlobConfig =
      // Values from the ini file win, and keys missing there fall back to the server config c.
      val config = loadIni().withFallback(c).getConfig("azureblob")
      val opts = AzureBlobOptions(
        config.getString("container"),
        prefix(),
        config.getString("endpoint"),
        uuid
      )

      AzureBlobConfig(
        opts,
        config.getString("accountName"),
        config.getString("accountKey")
      )

  end TypesafeProvider

end AzureBlobConnectorConfig
