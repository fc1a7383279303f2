/*
 * Message carrying only an Int id, typed Message[Boolean] and mixed with PageMsg.
 */
package de.dorrora.si3.connector.azureblob
import de.dorrora.si3.server.actors.Message

case class IsPageBodyExist(id: Int) extends Message[Boolean] with PageMsg
