/*
 * A message asking for one page's metadata by id, answered with a PageMetaInfoV1.
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.connector.api.page.PageMetaInfoVersion1.PageMetaInfoV1
import de.dorrora.si3.server.actors.Message

case class GetPageMetaInfo(id: Int) extends Message[PageMetaInfoV1] with PageMsg
