/*
 * Page message with a page id, key string, Long time, suffix and two flags, whose reply type is a
 * Long.
 */
package de.dorrora.si3.connector.gcp

import de.dorrora.si3.server.actors.Message

/**
 * Because isLocal has no default but follows the defaulted isCorrupted, a caller can leave out
 * isCorrupted only by passing isLocal by name.
 */
case class RecoverPageFromTrash(
    pageId: Int,
    pageKeyWithTimeStamp: String,
    when: Long,
    suffix: String,
    isCorrupted: Boolean = false,
    isLocal: Boolean
) extends Message[Long]
    with PageMsg
