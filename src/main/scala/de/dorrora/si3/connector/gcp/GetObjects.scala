/*
 * Defines an actor message answered with a list of strings; only the timestamp must be given,
 * since the two flags default to false and the set defaults to empty.
 */
package de.dorrora.si3.connector.gcp

import java.time.Instant

import de.dorrora.si3.server.actors.Message

case class GetObjects(timestamp: Option[Instant], updateTrackers: Boolean = false, localObjects: Set[String] = Set.empty, isRaw: Boolean = false) extends Message[List[String]] with ObjMsg
