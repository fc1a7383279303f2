package de.dorrora.si3.connector.azureblob

import de.dorrora.si3.connector.api.page.PageMetaInfoVersion1.PageMetaInfoV1
import de.dorrora.si3.server.actors.Message

import java.time.Instant
import scala.collection.mutable

/**
  * Get all pages meta info that have changed since a certain point in time. Will return a map of thos pages plus
  * the ids of pages that don't exist anymore on the source and need to be removed locally
  * @param time time as UTC timestamp
  */
case class GetPagesMetaInfo(time: Option[Instant], localPages: Set[Int] = Set.empty) extends Message[mutable.Map[Int, PageMetaInfoV1]] with PageMsg
