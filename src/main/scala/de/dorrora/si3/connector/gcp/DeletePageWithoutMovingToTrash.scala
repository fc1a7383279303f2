/*
 * Request message identifying a page by id and suffix, answered with a Long.
 */
package de.dorrora.si3.connector.gcp

import de.dorrora.si3.server.actors.Message

case class DeletePageWithoutMovingToTrash(id: Int, suffix: String) extends Message[Long] with PageMsg
