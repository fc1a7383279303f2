package de.dorrora.si3.connector.gcp

import de.dorrora.si3.connector.api.page.PageMetaInfoVersion1.PageMetaInfoV1
import de.dorrora.si3.server.actors.Message

/** Get metadata information of the page with id `id`.
  */
case class GetPageMetaInfo(id: Int) extends Message[PageMetaInfoV1] with PageMsg
