/*
 * Request message answered with a List of Int page ids; localPages defaults to empty when omitted.
 */
package de.dorrora.si3.connector.gcp

import de.dorrora.si3.server.actors.Message

import java.time.Instant

case class GetPagesList(time: Option[Instant], maxPage: Int, localPages: Set[Int] = Set.empty) extends Message[List[Int]] with PageMsg
