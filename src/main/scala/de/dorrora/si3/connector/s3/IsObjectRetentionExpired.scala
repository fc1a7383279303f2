/*
 * A message that carries an id string, expects a Boolean reply, and mixes in ObjMsg.
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.server.actors.Message

case class IsObjectRetentionExpired(id: String) extends Message[Boolean] with ObjMsg
