/*
 * Immutable message carrying an id and its old size in bytes, with its reply typed Unit.
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.server.actors.Message

case class UpdateObjectInfo(id: String, oldObjectSize: Long) extends Message[Unit] with ObjMsg
