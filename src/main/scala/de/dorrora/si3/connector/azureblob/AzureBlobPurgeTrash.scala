package de.dorrora.si3.connector.azureblob

import de.dorrora.si3.common.Logging
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.obj.{ObjectCorruptionsStore, ObjectLock, ObjectsTrack}
import de.dorrora.si3.connector.api.page.{PageCorruptionsStore, PageFilesTracker, PageTrack}
import de.dorrora.si3.connector.api.utils.{ItemForRecovery, TrashService}
import de.dorrora.si3.server.actors._
import org.apache.pekko.actor.ActorRef

import java.nio.file.{Files, Path}
import java.time.Instant
import java.util.function.Consumer
import scala.concurrent.duration.Duration

/**
 * The [[TrashService]] that combines a local [[TrashService]] with an actor
 * that handles the trash in the blob storage.
 *
 * @param ref            That actor that contains the logic.
 * @param pageTrack      The [[PageTrack]], passed on when purging pages.
 * @param objectTrack    The [[ObjectsTrack]].
 * @param objectLock     The [[ObjectLock]].
 * @param diskPurgeTrash The [[TrashService]] for the local files.
 * @param conf           The [[RepoConfig]].
 */
class AzureBlobPurgeTrash(
  ref: ActorRef, pageTrack: PageTrack, objectTrack: ObjectsTrack, objectLock: ObjectLock,
  diskPurgeTrash: TrashService
)(implicit conf: RepoConfig) extends TrashService with Logging {

  /**
    * Purge trashed page files and versions as long as they are not used elsewhere.
    *
    * @param timestamp              Only delete items from before that timestamp.
    * @param pageFilesTracker       The [[PageFilesTracker]], needed to throw out references to purged page files.
    * @param pageCorruptionsStore   The [[PageCorruptionsStore]], needed to know what files are corrupted and not subject to purge.
    * @param objectCorruptionsStore the [[ObjectCorruptionsStore]], needed to find and purge corrupted page content files.
    * @param force                  Whether to purge more than by default.
    * @return The result of the purge run in the blob storage.
    */
  def purgePages(timestamp: Instant, pageFilesTracker: PageFilesTracker, pageCorruptionsStore: PageCorruptionsStore, objectCorruptionsStore: ObjectCorruptionsStore, force: Boolean): (Long, Int, Long) = {
    // The local trash is purged first and its result is discarded, so the returned counts cover
    // only the blob storage run.
    diskPurgeTrash.purgePages(timestamp, pageFilesTracker, pageCorruptionsStore, objectCorruptionsStore, force)

    // The page track is added to the message only on this side. The timeout is unbounded, so this
    // call blocks until the actor answers.
    ref.askWithRetries[(Long, Int, Long)](PurgePageTrash(timestamp, pageTrack, pageFilesTracker, pageCorruptionsStore, objectCorruptionsStore, force), Duration.Inf)
  }

  /**
    * Purges any object, the file for it has in the trash folder in the repository.
    *
    * @param timestamp consider only files older than the timestamp.
    * @return the result of the purge run in the blob storage.
    */
  def purgeObjects(timestamp: Instant): Long = {
    // The local result is dropped here as well. Only the blob storage count is returned.
    diskPurgeTrash.purgeObjects(timestamp)

    // The timeout is unbounded, so the caller waits for the whole blob storage purge to finish.
    ref.askWithRetries[Long](PurgeObjectTrash(timestamp), Duration.Inf)
  }

  /**
    * This copies a page to the trash. It needs to get rid of files before it can write to them.
    * So we need this function to get the files away from the real location
    * before deleting them so we can restore pages/revisions etc.
    *
    * @param id     The id of the page that is about to be deleted.
    * @param suffix What kind of page-file it is. (pg, pgc, pmeta)
    * @param when   The Timestamp when this page was copied here.
    */
  def copyPageToTrash(id: Int, suffix: String, when: Long): Unit =
    // Only the actor is told, so the local trash gets no copy of the page.
    ref.askNow(CopyPageToTrash(id, suffix, when), Duration.Inf)

  /**
    * Moves a page into the trash so we do not experience any data-loss when a page gets overwritten or deleted.
    *
    * @param id             The id of the page whose body is about to be deleted.
    * @param suffix         The suffix of the pagefile, the page in question.
    * @param when           The timestamp when this body was moved here.
    * @param updateTrackers Not used here.
    * @param isCorrupted    Whether the page is corrupted.
    */
  def movePageToTrash(id: Int, suffix: String, when: Long, updateTrackers: Boolean, isCorrupted: Boolean): Long =
    // The updateTrackers flag is not forwarded, but isCorrupted is, so the actor can treat
    // corrupted pages differently.
    ref.askNow(MovePageToTrash(id, suffix, when, isCorrupted), Duration.Inf)

  /**
    * Deletes a page file without moving it to the trash folder.
    * Use of this methode means that the page can't be restored.
    *
    * @param id       The id of the page.
    * @param suffix   The suffix of the page-file.
    * @return the value returned by the actor.
    */
  def deletePageWithoutMovingToTrash(id :Int, suffix :String): Long =
    // The file is removed through the actor, so no trash entry is left to restore from.
    ref.askNow(DeletePageWithoutMovingToTrash(id, suffix), Duration.Inf)

  /**
    * This takes a file that does not have a page-id yet
    * and puts it into the trash folder.
    *
    * @param originalPath The path to the preliminary file
    * @param pageId       The ID of the page that sends the request.
    * @param suffix       The ending of the file.
    * @param when         The timestamp of the file.
    */
  def moveTmpPageToTrash(originalPath: Path, pageId: Int, suffix: String, when: Long): Unit =
    // Temporary page files exist only on local disk, so the actor is never involved.
    diskPurgeTrash.moveTmpPageToTrash(originalPath, pageId, suffix, when)

  /**
    * Asks the actor for the oldest trashed version of a page,
    * falls back to the local trash if it has none.
    *
    * @param pageId The Id of the page.
    * @return The timestamp of the saved page version
    */
  def findOldestPageFileVersionTimestamp(pageId: Int): ItemForRecovery = {
    // No timeout is passed here, unlike the purge calls.
    val itemForRecovery:ItemForRecovery = ref.askWithRetries[ItemForRecovery](FindOldestPageInTrash(pageId))
    // An empty timestamp means the blob storage trash has no version of this page. Only then is
    // the local trash asked.
    if (itemForRecovery.timestamp.isEmpty) {
      diskPurgeTrash.findOldestPageFileVersionTimestamp(pageId)
    } else {
      itemForRecovery
    }
  }

  /**
    * Recovers the body of given page to given timestamp.
    *
    * @param pageId    The Id of the page.
    * @param toRecover The content to recover.
    * @param when      The timestamp to rcover to.
    * @param isLocal   Whether this call comes from a leader or not.
    * @return the timestamp that was actually recovered. It might differ of recoenr wanted one.
    */
  def recoverBodyFromTrash(pageId: Int, toRecover: String, when: Long, isLocal: Boolean): Long =
    // The "pg" suffix selects the page body file, matching the suffixes listed for
    // copyPageToTrash.
    ref.askWithRetries[Long](RecoverPageFromTrash(pageId, toRecover, when, "pg", isLocal = isLocal))

  /**
    * Recovers the content of given page to given timestamp.
    *
    * @param pageId    The Id of the page.
    * @param toRecover The content to recover.
    * @param when      The timestamp to rcover to.
    * @param isLocal   Whether this call comes from a leader or not.
    * @return the timestamp that was actually recovered. It might differ of recoenr wanted one.
    */
  def recoverContentFromTrash(pageId: Int, toRecover: String, when: Long, isLocal: Boolean): Long =
    // Same call as for the body, but "pgc" selects the page content file.
    ref.askWithRetries[Long](RecoverPageFromTrash(pageId, toRecover, when, "pgc", isLocal = isLocal))

  /**
    * This method moves a tmp object file into the trash.
    *
    * @param id   Hash-Id of the to-delete object.
    * @param path The path to the tmp-file.
    */
  def moveTmpObjectToTrash(id: String, path: Path): Unit = {
    // A no-op consumer and false are passed, so nothing is notified when the move finishes.
    ref.askWithRetries[Unit](MoveObjectToTrash(id, _ => (), false, path), Duration.Inf)
  }

  /**
    * Remove any object
    *
    * @param id             Hash-Id of the to-delete object.
    * @param consumer       Continuation when finished moving the file.
    * @param updateTrackers Whether the trackers get updated.
    * @param isRaw          Whether it is a raw object.
    */
  override def removeObject(id: String, consumer: Consumer[(String, Long)], updateTrackers: Boolean, isRaw: Boolean): Unit = {
    // Raw and regular objects live under different local paths, so the flag must match how the
    // object was stored.
    val origin = if (isRaw) conf.rawObjectPath(id) else conf.objectPath(id)

    // An object still on local disk is trashed locally. Otherwise the actor moves it from blob
    // storage, with the same consumer and flags.
    if (Files.exists(origin)) {
      diskPurgeTrash.removeObject(id, consumer, updateTrackers, isRaw)
    } else {
      ref.askWithRetries[Unit](MoveObjectToTrash(id, consumer, updateTrackers, isRaw = isRaw), Duration.Inf)
    }
  }

  /**
    * Wenn der garbage collector fertig ist, dann müssen die page versionen
    * aufgeräumt werden. Hier gibt es nichts zu tun.
    *
    * @param gcFinishTimeStamp Der Zeitstempel der garbage collection.
    */
  def startVersionCleanerAfterGC(gcFinishTimeStamp: Long): Unit = {
  }

  /**
    * This is our housekeeping function for leftover tmp files,
    * handled by the local trash service.
    *
    * @return The value of the local trash service.
    */
  override def purgeTmpFiles(): Long = diskPurgeTrash.purgeTmpFiles()
}
