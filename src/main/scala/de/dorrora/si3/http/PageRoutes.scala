/*
 * Serves read-only GET endpoints under /pages, returning indexed pages with metadata, page tracker
 * holders and corrupted pages from the value whenReady passes in. The self-type mixes this trait
 * into Routes. Page metadata uses a write-only spray-json format that flattens the pgMeta and
 * pgcMeta fields into one JSON object.
 */
package de.dorrora.si3.http

import de.dorrora.si3.connector.api.page.PageMetaInfoTrait
import org.apache.pekko.http.scaladsl.marshalling.ToResponseMarshallable
import spray.json.{JsObject, JsValue, RootJsonFormat, deserializationError}

trait PageRoutes {
  this: Routes =>

  import spray.json._

  implicit object PageMetaInfoFormat extends RootJsonFormat[PageMetaInfoTrait] {
    def write(metaInfo: PageMetaInfoTrait): JsValue = {
      JsObject(
        "id" -> metaInfo.pageId.toJson,
        "lastFullCheck" -> metaInfo.lastFullCheck.toJson,
        "pgSize" -> metaInfo.pgMeta.size.toJson,
        "pgLastModified" -> metaInfo.pgMeta.lastModified.toJson,
        "pgcSize" -> metaInfo.pgcMeta.size.toJson,
        "pgcLastModified" -> metaInfo.pgcMeta.lastModified.toJson,
        "chunks" -> metaInfo.pgcMeta.chunks.toJson)
    }

    def read(json: JsValue): PageMetaInfoTrait = deserializationError("Reads are not used. Only to compile list marshalling")
  }

  lazy val pages = whenReady { c =>
    pathPrefix("pages") {
      get {
        pathEndOrSingleSlash {
          complete(ToResponseMarshallable(c.getIndexedPagesListWithMeta))
        }
      } ~ path("page_track") {
        get {
          complete(ToResponseMarshallable(c.pages.getPageTrackerHolders))
        }
      } ~ path("corruptions") {
        get {
          complete(ToResponseMarshallable(c.pages.getCorruptedPages))
        }
      }
    }
  }
}
