/*
 * A message that carries an id string and expects a Boolean reply, also marked ObjMsg.
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.server.actors.Message

case class IsRawObjectExist(id: String) extends Message[Boolean] with ObjMsg
