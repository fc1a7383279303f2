/*
 * Serves trash requests for an S3-backed repository by combining a local disk trash service with
 * an S3 actor. Purges run the disk purge first, then ask the actor and return only the actor's
 * result. Page move, copy and delete go only to the actor, while temporary pages and files stay on
 * disk. Actor replies are awaited with an infinite timeout.
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.connector.api.obj.{ObjectCorruptionsStore, ObjectLock, ObjectsTrack}
import de.dorrora.si3.connector.api.page.{PageCorruptionsStore, PageFilesTracker, PageTrack}
import de.dorrora.si3.connector.api.utils.{ItemForRecovery, TrashService}
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.server.actors.RichActorRefs
import de.dorrora.si3.common
import org.apache.pekko.actor.ActorRef

import java.nio.file.{Files, Path}
import java.time.Instant
import java.util.function.Consumer
import scala.concurrent.duration.Duration

/*
 * Purge everything within the trash folder that are older than the defined time range
 */
class S3PurgeTrash (ref: ActorRef, pageTrack: PageTrack, objectTrack: ObjectsTrack, objectLock: ObjectLock, diskPurgeTrash: TrashService)
                   (implicit conf: RepoConfig)
  extends TrashService with common.Logging {

  /**
   * The disk purge's result is discarded. The returned tuple is the actor's reply to
   * PurgePageTrash.
   */
  override def purgePages(timestamp: Instant, pageFilesTracker: PageFilesTracker, pageCorruptionsStore: PageCorruptionsStore, objectCorruptionsStore: ObjectCorruptionsStore, force: Boolean): (Long, Int, Long) = {
    diskPurgeTrash.purgePages(timestamp, pageFilesTracker, pageCorruptionsStore, objectCorruptionsStore, force)
    ref.askWithRetries(PurgePageTrash(timestamp, pageTrack, pageFilesTracker, pageCorruptionsStore, objectCorruptionsStore, force), atMost = Duration.Inf)
  }

  override def startVersionCleanerAfterGC(gcFinishTimeStamp: Long): Unit =
    ref ! InitiateVersionCleanerStartAfterGC(gcFinishTimeStamp)

  /**
   * As with pages, the disk count is dropped and only the actor's count is returned.
   */
  override def purgeObjects(timestamp: Instant): Long = {
    diskPurgeTrash.purgeObjects(timestamp)
    ref.askWithRetries(PurgeObjectTrash(timestamp), atMost = Duration.Inf)
  }

  override def copyPageToTrash(id: Int, suffix: String, when: Long): Unit =
    ref.askNow(CopyPageToTrash(id, suffix, when), atMost = Duration.Inf)

  override def movePageToTrash(id: Int, suffix: String, when: Long, updateTrackers: Boolean, isCorrupted: Boolean): Long = {
    ref.askNow(MovePageToTrash(id, suffix, when, isCorrupted), atMost = Duration.Inf)
  }

  override def deletePageWithoutMovingToTrash(id: Int, suffix: String): Long = {
    ref.askNow(DeletePageWithoutMovingToTrash(id, suffix), atMost = Duration.Inf)
  }

  override def moveTmpPageToTrash(originalPath: Path, pageId: Int, suffix: String, when: Long): Unit = {
    diskPurgeTrash.moveTmpPageToTrash(originalPath, pageId, suffix, when)
  }

  override def findOldestPageFileVersionTimestamp(pageId: Int): ItemForRecovery = {
    // The actor's trash is asked first. Only when its reply has no timestamp does the lookup fall
    // back to the disk trash, so an entry found in S3 takes precedence over one on disk.
    val itemForRecovery: ItemForRecovery = ref.askWithRetries(FindOldestPageVersionInTrash(pageId), atMost = Duration.Inf)

    if(itemForRecovery.timestamp.isEmpty)
      diskPurgeTrash.findOldestPageFileVersionTimestamp(pageId)
    else
      itemForRecovery
  }

  /**
   * Body and content recovery send the same message and differ only in the suffix: pg for the body
   * and pgc for the content.
   */
  override def recoverBodyFromTrash(pageId: Int, toRecover: String, when: Long, isLocal: Boolean): Long =
    ref.askWithRetries(RecoverPageFromTrash(pageId, toRecover, when,"pg", isLocal=isLocal), atMost = Duration.Inf)

  override def recoverContentFromTrash(pageId: Int, toRecover: String, when: Long, isLocal: Boolean): Long =
    ref.askWithRetries(RecoverPageFromTrash(pageId, toRecover, when, "pgc", isLocal=isLocal), atMost = Duration.Inf)

  override def moveTmpObjectToTrash(id: String, path: Path): Unit = {
    // Sent without waiting for a reply. The consumer ignores whatever it receives, trackers are
    // not updated, and the temporary file's path is passed along.
    ref ! MoveObjectToTrash(id, (_: (String, Long)) => (), updateTrackers = false, path)
  }

  override def removeObject(id: String, consumer: Consumer[(String, Long)], updateTrackers: Boolean, isRaw: Boolean): Unit = {
    // isRaw picks which local path is checked and is also passed on to whichever side handles the
    // removal.
    val origin = if(isRaw) conf.rawObjectPath(id) else conf.objectPath(id)
    // Objects still present on local disk go to the disk trash, the rest is handled by the S3 actor
    if(Files.exists(origin)) {
      diskPurgeTrash.removeObject(id, consumer, updateTrackers, isRaw=isRaw)
    }
    else {
      ref ! MoveObjectToTrash(id, consumer, updateTrackers, isRaw=isRaw)
    }
  }

  override def purgeTmpFiles(): Long = {
    diskPurgeTrash.purgeTmpFiles()
  }

}
