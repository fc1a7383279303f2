/*
 * Request message that expects a List[Int] reply; updateTrackers defaults to false and localPages
 * to an empty set.
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.server.actors._
import java.time.Instant

case class GetPagesList(time: Option[Instant], maxPage : Int , updateTrackers : Boolean = false , localPages : Set[Int] = Set.empty) extends Message[List[Int]] with PageMsg
