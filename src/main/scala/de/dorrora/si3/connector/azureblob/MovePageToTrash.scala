/*
 * Carries page id, suffix, a Long when and a corruption flag; the reply is typed Long.
 */
package de.dorrora.si3.connector.azureblob

import de.dorrora.si3.server.actors.Message

case class MovePageToTrash(id: Int, suffix: String, when: Long, isCorrupted: Boolean) extends Message[Long] with PageMsg
