/*
 * Request message naming a page by id and suffix, with a Long when value and an isCorrupted flag,
 * answered with a Long.
 */
package de.dorrora.si3.connector.gcp

import de.dorrora.si3.server.actors.Message

case class MovePageToTrash(id: Int, suffix: String, when: Long, isCorrupted: Boolean)
    extends Message[Long] with PageMsg
