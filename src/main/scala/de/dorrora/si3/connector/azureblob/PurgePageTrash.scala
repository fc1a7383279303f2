/*
 * Declares two immutable page messages, both tagged PageMsg, whose Message type parameter fixes
 * the reply each one expects.
 */
package de.dorrora.si3.connector.azureblob

import de.dorrora.si3.connector.api.obj.ObjectCorruptionsStore
import de.dorrora.si3.connector.api.page.PageCorruptionsStore
import de.dorrora.si3.connector.api.page.PageFilesTracker
import de.dorrora.si3.connector.api.page.PageTrack
import de.dorrora.si3.server.actors.Message

import java.time.Instant

/**
 * Carries a timestamp, the page track, tracker and both corruption stores, plus a force flag; the
 * sender expects a (Long, Int, Long) reply.
 */
case class PurgePageTrash(
    timestamp: Instant,
    pageTrack: PageTrack,
    pageFilesTracker: PageFilesTracker,
    pageCorruptionsStore: PageCorruptionsStore,
    objectCorruptionsStore: ObjectCorruptionsStore,
    force: Boolean
) extends Message[(Long, Int, Long)] with PageMsg

/**
 * Expects a Unit reply, so no data comes back, and it carries its time as a raw Long rather than
 * an Instant.
 */
case class CopyPageToTrash(id: Int, suffix: String, when: Long) extends Message[Unit] with PageMsg
