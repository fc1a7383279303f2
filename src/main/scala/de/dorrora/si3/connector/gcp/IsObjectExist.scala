/*
 * Defines a message carrying an object id, typed Message[Boolean] and mixed with ObjMsg.
 */
package de.dorrora.si3.connector.gcp

import de.dorrora.si3.server.actors.Message

case class IsObjectExist(id: String) extends Message[Boolean] with ObjMsg
