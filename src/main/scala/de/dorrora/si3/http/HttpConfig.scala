package de.dorrora.si3.http

import de.dorrora.si3.common.Config

import java.nio.file.Path

/** Settings of the HTTP endpoints. */
trait HttpConfig extends Config {
  def connectorType: String
  def adminPortInterface: String
  def adminPort: Int
  /** the restricted endpoint, started when its port is set */
  def restrictedPortInterface: String
  def restrictedPort: Option[Int]
  /** the TLS twins of both endpoints, started when their port is set */
  def securePort: Option[Int]
  def restrictedSecurePort: Option[Int]
  def keystore: Option[Path]
  def keystorePassword: String
}

object HttpConfig {
  trait TypesafeProvider extends HttpConfig with Config.TypesafeProvider {
    override val adminPortInterface: String = c.getString("http.interface")
    override val adminPort: Int = c.getInt("http.port")
    override val restrictedPortInterface: String = c.getString("http.restrictedInterface")
    override val restrictedPort: Option[Int] = c.getIntOpt("http.restrictedPort")
    override val securePort: Option[Int] = c.getIntOpt("http.securePort")
    override val restrictedSecurePort: Option[Int] = c.getIntOpt("http.restrictedSecurePort")
    override val keystore: Option[Path] = c.getStringOpt("http.keystore").map(root.resolve)
    override val keystorePassword: String = c.getString("http.keystorePassword")
  }
}
