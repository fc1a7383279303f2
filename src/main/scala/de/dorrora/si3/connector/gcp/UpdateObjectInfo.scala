/*
 * Message, typed Message[Unit], carrying an object id and its old size.
 */
package de.dorrora.si3.connector.gcp

import de.dorrora.si3.server.actors.Message

case class UpdateObjectInfo(id: String, oldObjectSize: Long) extends Message[Unit] with ObjMsg
