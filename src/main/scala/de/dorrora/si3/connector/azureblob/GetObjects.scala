/*
 * Message answered with a List[String]; only timestamp must be given, the other fields default to
 * false or empty.
 */
package de.dorrora.si3.connector.azureblob

import java.time.Instant

import de.dorrora.si3.server.actors.Message

case class GetObjects(timestamp: Option[Instant], updateTrackers: Boolean = false, localObjects: Set[String] = Set.empty, isRaw: Boolean = false) extends Message[List[String]] with ObjMsg
