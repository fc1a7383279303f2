/*
 * Request message that bundles an Instant, page and object tracking and corruption stores, and a
 * force flag. It is answered with a (Long, Int, Long) triple.
 */
package de.dorrora.si3.connector.gcp

import de.dorrora.si3.connector.api.obj.ObjectCorruptionsStore
import de.dorrora.si3.connector.api.page.{
  PageCorruptionsStore,
  PageFilesTracker,
  PageTrack
}
import de.dorrora.si3.server.actors.Message

import java.time.Instant

/**
 * The message carries the tracker and store instances by reference, so its handler works against
 * the caller's own objects.
 */
case class PurgePageTrash(
    timestamp: Instant,
    pageTrack: PageTrack,
    pageFilesTracker: PageFilesTracker,
    pageCorruptionsStore: PageCorruptionsStore,
    objectCorruptionsStore: ObjectCorruptionsStore,
    force: Boolean
) extends Message[(Long, Int, Long)]
    with PageMsg
