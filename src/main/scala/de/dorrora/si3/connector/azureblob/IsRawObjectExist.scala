/*
 * Same shape as IsObjectExist, with one id, Message[Boolean] and ObjMsg, but a distinct class, so
 * the two never compare equal.
 */
package de.dorrora.si3.connector.azureblob

import de.dorrora.si3.server.actors.Message

case class IsRawObjectExist(id : String) extends Message[Boolean] with ObjMsg
