package de.dorrora.si3.connector.s3

import de.dorrora.si3.server.actors.Message
import java.time.Instant
import de.dorrora.si3.connector.api.page.PageTrack
import de.dorrora.si3.connector.api.page.PageFilesTracker
import de.dorrora.si3.connector.api.obj.ObjectCorruptionsStore
import de.dorrora.si3.connector.api.page.PageCorruptionsStore

/** Schedules a purge of a page's trash. */
case class PurgePageTrash(timestamp: Instant, pageTrack: PageTrack, pageFilesTracker: PageFilesTracker, pageCorruptionsStore: PageCorruptionsStore, objectCorruptionsStore: ObjectCorruptionsStore, force: Boolean) extends Message[(Long, Int, Long)] with PageMsg
