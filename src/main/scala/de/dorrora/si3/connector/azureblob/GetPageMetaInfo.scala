package de.dorrora.si3.connector.azureblob

import de.dorrora.si3.connector.api.page.PageMetaInfoVersion1.PageMetaInfoV1
import de.dorrora.si3.server.actors.Message

/**
  * Get the meta info of a single page.
  */
case class GetPageMetaInfo(id: Int) extends Message[PageMetaInfoV1] with PageMsg
