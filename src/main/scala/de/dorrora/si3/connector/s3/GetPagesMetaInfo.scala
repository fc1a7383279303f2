/*
 * A message asking for metadata of many pages, answered with a mutable map from page id to
 * PageMetaInfoV1.
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.connector.api.page.PageMetaInfoVersion1.PageMetaInfoV1
import de.dorrora.si3.server.actors.Message

import scala.collection.mutable
import java.time.Instant

/**
 * Only time must be given; localPages defaults to an empty set and pagesIndexFilePagesCount to
 * None.
 */
case class GetPagesMetaInfo(time: Option[Instant], localPages: Set[Int] = Set.empty, pagesIndexFilePagesCount: Option[Long] = None) extends Message[mutable.Map[Int, PageMetaInfoV1]] with PageMsg
