/*
 * Message carrying an Int id and a replace flag that defaults to false when omitted.
 */
package de.dorrora.si3.connector.azureblob
import de.dorrora.si3.server.actors.Message

case class DownloadPageContent(id: Int, replace: Boolean = false) extends Message[Boolean] with PageMsg
