/*
 * Exposes HTTP routes that turn a server-wide snapshot mode on and off, and block or unblock named
 * services, through the server blocker that whenReady supplies. Service names in query strings
 * become BlockableService values by reverse lookup in map, which the implicit unmarshaller also
 * uses.
 */
package de.dorrora.si3.http

import de.dorrora.si3.connector.api.utils.ServerBlocker.{
  BlockableService,
  Delete,
  Backup,
  FSCK,
  GC,
  Purge,
  Restore,
  Snapshot,
  Upload
}
import org.apache.pekko.http.scaladsl.unmarshalling.Unmarshaller

trait SnapshotRoutes { this: Routes =>

  val map: Map[BlockableService, String] = Map(
    GC -> "GC",
    FSCK -> "FSCK",
    Delete -> "DELETE",
    Purge -> "PURGE",
    Backup -> "BACKUP",
    Restore -> "RESTORE",
    Upload -> "UPLOAD"
  )

  /**
   * Matches the exact, case-sensitive name, so "gc" or "SNAPSHOT" (Snapshot has no entry) makes
   * get throw NoSuchElementException.
   */
  def toBlockableService(string: String) = map.find(_._2 == string).get._1

  implicit val blockableServiceFromStringUnmarshaller: Unmarshaller[String, BlockableService] =
    Unmarshaller.strict[String, BlockableService](string => toBlockableService(string))

  lazy val snapshot = whenReady { c =>
    pathPrefix("snapshot") {
      get {
        // For example, ?type=2 activates Snapshot(2).
        parameters("type".as[Int]) { (snapshotType) =>
          val snapshot = Snapshot(snapshotType)
          onSuccess(c.serverBlocker.activateSnapshot(snapshot)) {
            complete(Map("active" -> true))
          }
        }
      } ~ delete {
        onSuccess(c.serverBlocker.deactivateSnapshot()) {
          complete(Map("active" -> false))
        }
      }
    } ~ pathPrefix("blocker") {
      parameterMap { params =>
        val services: List[BlockableService] =
          // For example, service=GC,FSCK gives List(GC, FSCK); if service is missing,
          // params("service") throws.
          params("service").split(",").toList.map(toBlockableService(_))
        // the mere presence of the "force" parameter enables forcing
        val force                            = params.get("force").map(_ => true).getOrElse(false)

        get {
          onSuccess(c.serverBlocker.blockServices(services, force)) {
            complete(Map("blocked" -> true))
          }
        } ~ delete {
          // Unblocking takes no force flag, so force is read only by the GET branch.
          onSuccess(c.serverBlocker.unblockServices(services)) {
            complete(Map("blocked" -> false))
          }
        }
      }
    }

  }

}
