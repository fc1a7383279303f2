/*
 * Declares operations for sending pages and objects to trash, purging trash relative to an
 * instant, and recovering a page's body or content. ItemForRecovery describes one recoverable page
 * version. Pages are addressed by an integer id plus a suffix, and objects by a string id.
 */
package de.dorrora.si3.connector.api.utils

import de.dorrora.si3.connector.api.obj.ObjectCorruptionsStore
import de.dorrora.si3.connector.api.page.{PageCorruptionsStore, PageFilesTracker}

import java.nio.file.Path
import java.time.Instant
import java.util.function.Consumer

trait TrashService {
  /**
   * The tracker and both corruption stores come from the caller rather than from the service.
   */
  def purgePages(timestamp: Instant, pageFilesTracker: PageFilesTracker,
                 pageCorruptionsStore: PageCorruptionsStore,
                 objectCorruptionsStore: ObjectCorruptionsStore,
                 force: Boolean): (Long, Int, Long)

  def purgeObjects(timestamp: Instant): Long

  def copyPageToTrash(id: Int, suffix: String, when: Long): Unit

  /**
   * When the flags are omitted, trackers are updated and the page is treated as not corrupted.
   */
  def movePageToTrash(id: Int, suffix: String, when: Long,
                      updateTrackers: Boolean = true,
                      isCorrupted: Boolean = false): Long

  /**
   * Unlike movePageToTrash, this takes no timestamp or tracker flag.
   */
  def deletePageWithoutMovingToTrash(id: Int, suffix: String): Long

  def moveTmpPageToTrash(originalPath: Path, pageId: Int, suffix: String, when: Long): Unit

  /**
   * Callers that omit the flags get tracker updates and non-raw handling. The consumer gets the id
   * and the size of the removed object.
   */
  def removeObject(id: String, consumer: Consumer[(String, Long)], updateTrackers: Boolean = true, isRaw: Boolean = false): Unit

  def moveTmpObjectToTrash(id: String, path: Path): Unit

  def startVersionCleanerAfterGC(gcFinishTimeStamp: Long): Unit

  def purgeTmpFiles(): Long

  def findOldestPageFileVersionTimestamp(pageId: Int): ItemForRecovery

  def recoverBodyFromTrash(pageId: Int, toRecover: String, when: Long, isLocal: Boolean): Long

  def recoverContentFromTrash(pageId: Int, toRecover: String, when: Long, isLocal: Boolean): Long
}

/**
 * Holds timestamp as a String, and the case class gives value equality and copy.
 */
case class ItemForRecovery(pageId: Int, timestamp: String, fullPgcName: String, fullPgName: String, isLocal: Boolean)
