/*
 * Carries a page id and suffix as a message whose reply is typed Long.
 */
package de.dorrora.si3.connector.azureblob

import de.dorrora.si3.server.actors.Message

case class DeletePageWithoutMovingToTrash(id: Int, suffix: String) extends Message[Long] with PageMsg
