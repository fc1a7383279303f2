/*
 * Case class message holding one object id, typed as Message[Boolean] and tagged ObjMsg.
 */
package de.dorrora.si3.connector.azureblob

import de.dorrora.si3.server.actors.Message

case class IsObjectExist(id : String) extends Message[Boolean] with ObjMsg
