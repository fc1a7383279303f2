/*
 * Binds the admin routes on the configured interface and port, blocking until bound, and returns a
 * closeable handle whose close unbinds the server and records that in a flag.
 */
package de.dorrora.si3.http

import de.dorrora.si3.common.Logging
import de.dorrora.si3.server.api.{ServerModeApi, ServerStatus}
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.Http
import org.apache.pekko.http.scaladsl.marshallers.sprayjson.SprayJsonSupport
import spray.json.DefaultJsonProtocol

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

class HttpEndpoint(binding: Http.ServerBinding) extends AutoCloseable {

  private var isClosed: Boolean = false

  /**
   * If unbinding fails or takes over 30 seconds, Await throws before the flag is set, so
   * isAlreadyClosed stays false.
   */
  override def close(): Unit = {
    Await.result(binding.unbind(), 30.seconds)
    isClosed = true
  }

  def isAlreadyClosed: Boolean = isClosed

}

object HttpEndpoint extends SprayJsonSupport with DefaultJsonProtocol with Logging {

  def apply(serverMode: ServerModeApi, initial: ServerStatus.Initial)(implicit system: ActorSystem, conf: HttpConfig): HttpEndpoint = {
    val server = Http()
      .newServerAt(
        interface = conf.adminPortInterface,
        port = conf.adminPort
      )
      .bind(
        Routes(serverMode, initial, conf.root)
      )

    // A failed or slower-than-ten-second bind throws here, so apply never returns an unbound
    // endpoint.
    val b = Await.result(server, 10.seconds)
    logger.info("Started insecure HTTP endpoint at {}", conf.adminPort)
    new HttpEndpoint(b)
  }

}
