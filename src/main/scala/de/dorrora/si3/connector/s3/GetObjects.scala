/*
 * Object-list request message answered with a List[String]; every field except timestamp has a
 * default.
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.server.actors.Message

import java.time.Instant

case class GetObjects(timestamp: Option[Instant], updateTrackers: Boolean = false, localObjects: Set[String] = Set.empty, isRaw: Boolean = false) extends Message[List[String]] with ObjMsg
