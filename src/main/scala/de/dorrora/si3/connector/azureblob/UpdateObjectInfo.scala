/*
 * Immutable message pairing an object id with its old size, typed as Message[Unit].
 */
package de.dorrora.si3.connector.azureblob

import de.dorrora.si3.server.actors.Message

case class UpdateObjectInfo(id: String, oldObjectSize: Long)
  extends Message[Unit] with ObjMsg
