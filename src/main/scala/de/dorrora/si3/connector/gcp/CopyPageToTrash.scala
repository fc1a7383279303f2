/*
 * Request message with a page id, a suffix and a Long time, answered with Unit.
 */
package de.dorrora.si3.connector.gcp

import de.dorrora.si3.server.actors.Message

case class CopyPageToTrash(id: Int, suffix: String, when: Long)
    extends Message[Unit]
    with PageMsg
