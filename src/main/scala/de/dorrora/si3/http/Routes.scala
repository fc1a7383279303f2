package de.dorrora.si3.http

import de.dorrora.si3.server.api.{ServerCoordinatorApi, ServerModeApi, ServerStatus}
import org.apache.pekko.http.scaladsl.marshallers.sprayjson.SprayJsonSupport
import org.apache.pekko.http.scaladsl.marshalling.ToEntityMarshaller
import org.apache.pekko.http.scaladsl.model.StatusCodes
import org.apache.pekko.http.scaladsl.server.{Directives, Route}
import spray.json.{DefaultJsonProtocol, JsString, JsValue, JsonFormat, deserializationError}

import java.nio.file.Path
import java.time.Instant

/** What the route groups share: the settings and the coordinator once the server is ready. */
trait Routes extends Directives with SprayJsonSupport with DefaultJsonProtocol {
  def conf: HttpConfig

  def serverMode: ServerModeApi

  // the protocol's collection formats are ambiguous for a Map or a Seq: these name one
  implicit def routeMapMarshaller[K: JsonFormat, V: JsonFormat]: ToEntityMarshaller[Map[K, V]] = sprayJsonMarshaller(mapFormat[K, V])
  implicit def routeSeqMarshaller[T: JsonFormat]: ToEntityMarshaller[Seq[T]] = sprayJsonMarshaller(immSeqFormat[T])

  /** times as ISO-8601 text */
  implicit object InstantFormat extends JsonFormat[Instant] {
    def write(i: Instant): JsValue = JsString(i.toString)
    def read(json: JsValue): Instant = json match {
      case JsString(s) => Instant.parse(s)
      case x => deserializationError("Expected an ISO-8601 time, but got " + x)
    }
  }

  /** Runs f on the coordinator; while the server boots every request is answered 503 "not ready". */
  def whenReady(f: ServerCoordinatorApi => Route): Route =
    onSuccess(serverMode.getServerCoordinator()) {
      case Some(c) => f(c)
      case None => complete(StatusCodes.ServiceUnavailable -> "not ready")
    }
}

object Routes {
  def apply(mode: ServerModeApi, initial: ServerStatus.Initial, root: Path)(implicit httpConf: HttpConfig): Route = {
    val r = new Routes with CloudRoutes with PageRoutes with SnapshotRoutes {
      override def conf: HttpConfig = httpConf
      override def serverMode: ServerModeApi = mode
    }
    import r.*
    cloud ~ pages ~ snapshot
  }
}
