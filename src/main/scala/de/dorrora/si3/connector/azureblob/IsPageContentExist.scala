/*
 * Same shape as IsPageBodyExist: an Int id in a Message[Boolean] with PageMsg.
 */
package de.dorrora.si3.connector.azureblob
import de.dorrora.si3.server.actors.Message

case class IsPageContentExist(id: Int) extends Message[Boolean] with PageMsg
