package de.dorrora.si3.http

import de.dorrora.si3.common.{Logging, fail}
import de.dorrora.si3.server.api.{ServerModeApi, ServerStatus}
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.{ConnectionContext, Http}

import java.nio.file.Files
import java.security.KeyStore
import javax.net.ssl.{KeyManagerFactory, SSLContext}
import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

/** The routes on the restricted interface, plain HTTP. */
class HttpRestrictedEndpoint(binding: Http.ServerBinding) extends HttpEndpoint(binding)

/** The routes over TLS on the admin interface. */
class HttpsEndpoint(binding: Http.ServerBinding) extends HttpEndpoint(binding)

/** The routes over TLS on the restricted interface. */
class HttpsRestrictedEndpoint(binding: Http.ServerBinding) extends HttpEndpoint(binding)

object HttpsEndpoints extends Logging {

  /** Binds the routes at interface:port, over TLS when tls is set; blocks until bound. */
  private def bind(serverMode: ServerModeApi, initial: ServerStatus.Initial, interface: String, port: Int, tls: Boolean)
                  (implicit system: ActorSystem, conf: HttpConfig): Http.ServerBinding = {
    val at = Http().newServerAt(interface, port)
    val server = (if (tls) at.enableHttps(ConnectionContext.httpsServer(sslContext)) else at).bind(Routes(serverMode, initial, conf.root))
    val b = Await.result(server, 10.seconds)
    logger.info("Started {} endpoint at {}:{}", if (tls) "HTTPS" else "HTTP", interface, port)
    b
  }

  private def sslContext(implicit conf: HttpConfig): SSLContext = {
    val path = conf.keystore.getOrElse(fail("A TLS endpoint needs http.keystore"))
    val password = conf.keystorePassword.toCharArray
    val ks = KeyStore.getInstance("PKCS12")
    val in = Files.newInputStream(path)
    try ks.load(in, password) finally in.close()
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    kmf.init(ks, password)
    val ctx = SSLContext.getInstance("TLS")
    ctx.init(kmf.getKeyManagers, null, null)
    ctx
  }

  /** The endpoints whose ports are set, each with the name the server's lifecycle closes it by. */
  def apply(serverMode: ServerModeApi, initial: ServerStatus.Initial)(implicit system: ActorSystem, conf: HttpConfig): List[(String, AutoCloseable)] =
    conf.restrictedPort.map(p => "restrictedEndpoint" -> new HttpRestrictedEndpoint(bind(serverMode, initial, conf.restrictedPortInterface, p, tls = false))).toList ++
      conf.securePort.map(p => "secureEndpoint" -> new HttpsEndpoint(bind(serverMode, initial, conf.adminPortInterface, p, tls = true))) ++
      conf.restrictedSecurePort.map(p => "restrictedEndpointTls" -> new HttpsRestrictedEndpoint(bind(serverMode, initial, conf.restrictedPortInterface, p, tls = true)))
}
