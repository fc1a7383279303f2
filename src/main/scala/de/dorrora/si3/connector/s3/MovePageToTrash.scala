/*
 * Carries a page id, suffix, a Long timestamp and a corruption flag as a MovePageToTrashOrRecover
 * message.
 */
package de.dorrora.si3.connector.s3

case class MovePageToTrash(id: Int, suffix: String, when: Long, isCorrupted: Boolean) extends MovePageToTrashOrRecover
