/*
 * Message whose reply is a List[Int] of pages; time may be None, and localPages defaults empty.
 */
package de.dorrora.si3.connector.azureblob

import java.time.Instant

import de.dorrora.si3.server.actors.Message

case class GetPagesList(time: Option[Instant], maxPage: Int, localPages: Set[Int] = Set.empty) extends Message[List[Int]] with PageMsg
