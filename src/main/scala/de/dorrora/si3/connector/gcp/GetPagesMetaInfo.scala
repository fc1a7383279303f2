package de.dorrora.si3.connector.gcp

import de.dorrora.si3.connector.api.page.PageMetaInfoVersion1.PageMetaInfoV1
import de.dorrora.si3.server.actors.Message

import java.time.Instant

/** Get metadata information of all pages.
  *
  * @param time
  *   Optional. Timestamp defining what "latest update" means.
  * @param localPages
  *   Ids of the pages existing locally.
  */
case class GetPagesMetaInfo(time: Option[Instant], localPages: Set[Int] = Set.empty)
    extends Message[scala.collection.mutable.Map[Int, PageMetaInfoV1]]
    with PageMsg
