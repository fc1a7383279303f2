/*
 * Request message carrying a page id and suffix that expects a Long reply.
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.server.actors._

case class DeletePageWithoutMovingToTrash(id: Int, suffix: String) extends Message[Long] with PageMsg
