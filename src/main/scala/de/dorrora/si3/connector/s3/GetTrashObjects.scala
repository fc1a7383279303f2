/*
 * A message whose reply type is List[String]; updateTrackers is false unless the sender sets it.
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.server.actors.Message

case class GetTrashObjects(updateTrackers: Boolean = false) extends Message[List[String]] with ObjMsg
