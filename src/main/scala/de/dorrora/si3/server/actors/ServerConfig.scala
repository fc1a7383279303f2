package de.dorrora.si3.server.actors

import de.dorrora.si3.common.Config.TypesafeConf
import de.dorrora.si3.connector.api.RepoConfig
import org.apache.pekko.util.Timeout

/** Settings of the server on top of the repository's. */
trait ServerConfig extends RepoConfig {
  def uuid: String
  def occkWorkers: Int
  /** how long a blocking ask waits for its answer */
  def askTimeout: Timeout
  /** delay of a worker before it asks its master for new work */
  def messageDelayInMs: Int

  /** the settings of the ini file (`[s3]` `bucket=x` reads as s3.bucket), empty without one */
  def loadIni(): TypesafeConf
  /** a section of the default ini file, if it has one */
  def loadDefaultIniSection(section: String): Option[TypesafeConf]
  def hasDefaultIniSection(section: String): Boolean
}

object ServerConfig {
  trait TypesafeProvider extends ServerConfig with RepoConfig.TypesafeProvider {
    override val occkWorkers: Int = c.getInt("occk.workers")
    override val askTimeout: Timeout = Timeout(c.getFinDuration("askTimeout"))
    override val messageDelayInMs: Int = c.getInt("messageDelayInMs")
  }
}
