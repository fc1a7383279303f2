/*
 * Implements trash handling by splitting work between a local disk TrashService and an actor
 * reached through ref. Purges run the disk purge first and then ask the actor, returning only the
 * actor's result. Page copy, move, delete and recovery go to the actor, while temporary pages and
 * temp files stay on disk. Object removal and oldest-version lookup pick a side on each call.
 */
package de.dorrora.si3.connector.gcp

import org.apache.pekko.actor.ActorRef
import de.dorrora.si3.common.Logging
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.obj.{ObjectCorruptionsStore, ObjectLock, ObjectsTrack}
import de.dorrora.si3.connector.api.page.{PageCorruptionsStore, PageFilesTracker, PageTrack}
import de.dorrora.si3.connector.api.utils.{ItemForRecovery, TrashService}
import de.dorrora.si3.server.actors.RichActorRefs

import java.nio.file.{Files, Path}
import java.time.Instant
import java.util.concurrent.TimeUnit
import java.util.function.Consumer
import scala.concurrent.duration.Duration

class GCPPurgeTrash(ref: ActorRef, pageTrack: PageTrack, objectTrack: ObjectsTrack, objectLock: ObjectLock, diskPurgeTrash: TrashService)(implicit conf: RepoConfig) extends TrashService with Logging {
  /**
   * The disk result is discarded; the returned tuple is the actor's PurgePageTrash reply, awaited
   * without a time limit.
   */
  override def purgePages(timestamp: Instant, pageFilesTracker: PageFilesTracker, pageCorruptionsStore: PageCorruptionsStore, objectCorruptionsStore: ObjectCorruptionsStore, force: Boolean): (Long, Int, Long) = {
    diskPurgeTrash.purgePages(timestamp, pageFilesTracker, pageCorruptionsStore, objectCorruptionsStore, force)

    RichActorRefs(ref).askWithRetries(PurgePageTrash(timestamp, pageTrack, pageFilesTracker, pageCorruptionsStore, objectCorruptionsStore, force), Duration.Inf)
  }

  override def purgeObjects(timestamp: Instant): Long = {
    diskPurgeTrash.purgeObjects(timestamp)

    RichActorRefs(ref).askWithRetries(PurgeObjectTrash(timestamp), Duration.Inf)
  }

  override def copyPageToTrash(id: Int, suffix: String, when: Long): Unit = {
    RichActorRefs(ref).askNow(CopyPageToTrash(id, suffix, when), Duration.Inf)
  }

  override def movePageToTrash(id: Int, suffix: String, when: Long, updateTrackers: Boolean, isCorrupted: Boolean): Long = {
    RichActorRefs(ref).askNow(MovePageToTrash(id, suffix, when, isCorrupted), Duration.Inf)
  }

  override def deletePageWithoutMovingToTrash(id: Int, suffix: String): Long = {
    RichActorRefs(ref).askNow(DeletePageWithoutMovingToTrash(id, suffix), Duration.Inf)
  }

  override def moveTmpPageToTrash(originalPath: Path, pageId: Int, suffix: String, when: Long): Unit = {
    diskPurgeTrash.moveTmpPageToTrash(originalPath, pageId, suffix, when)
  }

  /**
   * The actor is asked first. A reply with an empty timestamp means nothing was found there, and
   * the disk service is then asked about the same page.
   */
  override def findOldestPageFileVersionTimestamp(pageId: Int): ItemForRecovery = {
    val itemForRecovery = RichActorRefs(ref).askWithRetries[ItemForRecovery](FindOldestPageInTrash(pageId))

    if(itemForRecovery.timestamp.isEmpty) {
      diskPurgeTrash.findOldestPageFileVersionTimestamp(pageId)
    } else {
      itemForRecovery
    }
  }

  /**
   * Body recovery uses the "pg" suffix with a two-minute wait, while content recovery below uses
   * "pgc" and the default wait of askWithRetries.
   */
  override def recoverBodyFromTrash(pageId: Int, toRecover: String, when: Long, isLocal: Boolean): Long = {
    RichActorRefs(ref).askWithRetries(RecoverPageFromTrash(pageId, toRecover, when, "pg", isLocal = isLocal), Duration(2, TimeUnit.MINUTES))
  }

  override def recoverContentFromTrash(pageId: Int, toRecover: String, when: Long, isLocal: Boolean): Long = {
    RichActorRefs(ref).askWithRetries(RecoverPageFromTrash(pageId, toRecover, when, "pgc", isLocal = isLocal))
  }

  /**
   * If the object file exists at its local raw or regular path, the disk service removes it.
   * Otherwise the actor is asked to move it to trash, with the consumer and flags passed along.
   */
  override def removeObject(id: String, consumer: Consumer[(String, Long)], updateTrackers: Boolean, isRaw: Boolean): Unit = {
    val origin = if (isRaw)
      conf.rawObjectPath(id)
    else
      conf.objectPath(id)

    if(Files.exists(origin)) {
      diskPurgeTrash.removeObject(id, consumer, updateTrackers, isRaw)
    } else {
      RichActorRefs(ref).askWithRetries(MoveObjectToTrash(id, consumer, updateTrackers, isRaw = isRaw), Duration.Inf)
    }
  }

  override def moveTmpObjectToTrash(id: String, path: Path): Unit = {
    // Passes a consumer that ignores its input and updateTrackers = false, with the temporary path
    // as tmpObjectPath.
    RichActorRefs(ref).askWithRetries(MoveObjectToTrash(id, (_: (String, Long)) => (), updateTrackers = false, tmpObjectPath = path), Duration.Inf)
  }

  /**
   * Does nothing; the call returns at once.
   */
  override def startVersionCleanerAfterGC(gcFinishTimeStamp: Long): Unit = {

  }

  override def purgeTmpFiles(): Long = diskPurgeTrash.purgeTmpFiles()
}
