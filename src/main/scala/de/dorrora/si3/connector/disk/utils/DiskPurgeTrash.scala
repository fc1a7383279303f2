package de.dorrora.si3.connector.disk.utils

import de.dorrora.si3.common.{Logging, ObjectsDirTracker, PagesDirTracker, TrashDirTracker, fail}
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.obj.{ObjectCorruptionsStore, ObjectLock, ObjectsTrack}
import de.dorrora.si3.connector.api.obj.ObjectLock.Lockers
import de.dorrora.si3.connector.api.page.{PageCorruptionsStore, PageFilesTracker, PageTrack}
import de.dorrora.si3.connector.api.utils.{ItemForRecovery, PurgeTrash, TrashService}

import java.nio.file.{Files, Path}
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.time.Instant
import java.util.function.Consumer
import scala.jdk.CollectionConverters._
import scala.util.Using

/**
 * The trash of the disk store. A trashed page file is pageTrashDir/<id>.<suffix>.<when>, or
 * <id>.<suffix>.corrupted.<when> for a corrupted one; a trashed object is objectTrashDir/<id>.<when>.
 * The age of a trashed file is the <when> its name ends with.
 */
class DiskPurgeTrash(pageTrack: PageTrack, objectTrack: ObjectsTrack, objectLock: ObjectLock)(implicit conf: RepoConfig)
  extends TrashService with PurgeTrash with Logging {

  private def pagePath(id: Int, suffix: String): Path = conf.pageDir.resolve(s"$id.$suffix")

  private def pageTrashPath(id: Int, suffix: String, when: Long, isCorrupted: Boolean = false): Path =
    conf.pageTrashDir.resolve(if (isCorrupted) s"$id.$suffix.corrupted.$when" else s"$id.$suffix.$when")

  private def files(dir: Path): List[Path] =
    Using.resource(Files.list(dir))(_.iterator().asScala.filter(Files.isRegularFile(_)).toList)

  /** The <when> a trashed file's name ends with, or its modification time. */
  private def trashedAt(p: Path): Instant = {
    val name = p.getFileName.toString
    name.substring(name.lastIndexOf('.') + 1).toLongOption.map(Instant.ofEpochMilli)
      .getOrElse(Files.getLastModifiedTime(p).toInstant)
  }

  /** Deletes the file and takes its size off the trash tracker. */
  private def purge(p: Path): Long = {
    val size = Files.size(p)
    Files.delete(p)
    TrashDirTracker.minus(size)
    size
  }

  /**
   * A page's trashed files may go once the page was fully checked after both its files last
   * changed, or once it is gone, unless the GC deleted or updated it or it is corrupted; with
   * force only a corrupted page keeps them.
   */
  private def isAllowedToPurge(pageId: Int, pageFilesTracker: PageFilesTracker, pageCorruptionsStore: PageCorruptionsStore,
                               objectCorruptionsStore: ObjectCorruptionsStore, force: Boolean): Boolean = {
    val meta = pageFilesTracker.getPageMeta(pageId)
    val isCorrupted = pageCorruptionsStore.corruptedOrBetterToCheckContains(pageId) || objectCorruptionsStore.isPageCorruptedInObjStore(pageId)
    if (force) !isCorrupted
    else {
      val isPageWasCheckedBefore = meta != null && meta.pgcMeta != null && meta.pgcMeta.chunks.isDefined && meta.wasAlreadyCheckedBefore
      lazy val isPgcCheckedAfterChange = meta.pgcMeta.lastModified != null && meta.lastFullCheck.exists(_.isAfter(meta.pgcMeta.lastModified))
      lazy val isPgCheckedAfterChange = meta.pgMeta != null && meta.pgMeta.lastModified != null && meta.lastFullCheck.exists(_.isAfter(meta.pgMeta.lastModified))
      val skipPurge = pageTrack.isDeleted(pageId) || pageTrack.isUpdated(pageId) || isCorrupted
      !skipPurge && ((isPageWasCheckedBefore && isPgcCheckedAfterChange && isPgCheckedAfterChange) || meta == null)
    }
  }

  /**
   * Purges the page trash older than timestamp. Files of corrupted versions and files without a
   * page id always go.
   *
   * @return the purged bytes, the count and the bytes of the files kept
   */
  override def purgePages(timestamp: Instant, pageFilesTracker: PageFilesTracker, pageCorruptionsStore: PageCorruptionsStore,
                          objectCorruptionsStore: ObjectCorruptionsStore, force: Boolean): (Long, Int, Long) = {
    var size = 0L
    var countOfNonPurged = 0
    var sizeOfNonPurged = 0L
    files(conf.pageTrashDir).filter(trashedAt(_).isBefore(timestamp)).foreach { p =>
      val name = p.getFileName.toString
      val allowed = name.contains("corrupted") || name.takeWhile(_ != '.').toIntOption.forall(
        isAllowedToPurge(_, pageFilesTracker, pageCorruptionsStore, objectCorruptionsStore, force))
      if (allowed) size += purge(p)
      else {
        countOfNonPurged += 1
        sizeOfNonPurged += Files.size(p)
      }
    }
    logger.info("Purged {} bytes of the page trash, kept {} files", size, countOfNonPurged)
    (size, countOfNonPurged, sizeOfNonPurged)
  }

  override def purgeObjects(timestamp: Instant): Long =
    files(conf.objectTrashDir).filter(trashedAt(_).isBefore(timestamp)).map(purge).sum

  /** Purges every page trash file older than timestamp. */
  override def pages(timestamp: Instant): Long =
    files(conf.pageTrashDir).filter(trashedAt(_).isBefore(timestamp)).map(purge).sum

  override def objects(timestamp: Instant): Long = purgeObjects(timestamp)

  override def copyPageToTrash(id: Int, suffix: String, when: Long): Unit = {
    val src = pagePath(id, suffix)
    if (Files.exists(src)) {
      Files.copy(src, pageTrashPath(id, suffix, when), REPLACE_EXISTING)
      TrashDirTracker.plus(Files.size(src))
    }
  }

  /**
   * A copy already trashed under the same name (see copyPageToTrash) is replaced.
   *
   * @return the size of the moved file, 0 if there was none
   */
  override def movePageToTrash(id: Int, suffix: String, when: Long, updateTrackers: Boolean, isCorrupted: Boolean): Long = {
    val src = pagePath(id, suffix)
    if (Files.exists(src)) {
      val target = pageTrashPath(id, suffix, when, isCorrupted)
      val size = Files.size(src)
      if (updateTrackers && Files.exists(target)) TrashDirTracker.minus(Files.size(target))
      Files.move(src, target, REPLACE_EXISTING)
      if (updateTrackers) {
        PagesDirTracker.minus(size)
        TrashDirTracker.plus(size)
      }
      size
    } else 0L
  }

  override def deletePageWithoutMovingToTrash(id: Int, suffix: String): Long = {
    val src = pagePath(id, suffix)
    if (Files.exists(src)) {
      val size = Files.size(src)
      Files.delete(src)
      PagesDirTracker.minus(size)
      size
    } else 0L
  }

  override def moveTmpPageToTrash(originalPath: Path, pageId: Int, suffix: String, when: Long): Unit =
    if (Files.exists(originalPath)) {
      val size = Files.size(originalPath)
      Files.move(originalPath, pageTrashPath(pageId, suffix, when), REPLACE_EXISTING)
      TrashDirTracker.plus(size)
    }

  /**
   * Moves the object to the trash, once no check or backup reads it; the consumer gets its id and
   * size.
   */
  override def removeObject(id: String, consumer: Consumer[(String, Long)], updateTrackers: Boolean, isRaw: Boolean): Unit = {
    val origin = if (isRaw) conf.rawObjectPath(id) else conf.objectPath(id)
    objectLock.lock(objectLock.waitForObjectReading(id), Lockers.TrashService)
    try {
      if (Files.exists(origin)) {
        val size = Files.size(origin)
        Files.move(origin, conf.objectTrashDir.resolve(s"$id.${System.currentTimeMillis()}"))
        if (updateTrackers) {
          ObjectsDirTracker.minus(size)
          TrashDirTracker.plus(size)
        }
        consumer.accept((id, size))
      } else logger.warn("Object oid:{} seems already deleted", id)
    } finally objectLock.unlock(id, Lockers.TrashService)
  }

  override def moveTmpObjectToTrash(id: String, path: Path): Unit =
    if (Files.exists(path)) {
      logger.warn("Moving failed object oid:{} to trash", id)
      val size = Files.size(path)
      Files.move(path, conf.objectTrashDir.resolve(s"$id.${System.currentTimeMillis()}"))
      TrashDirTracker.plus(size)
    }

  override def startVersionCleanerAfterGC(gcFinishTimeStamp: Long): Unit = {}

  /** Deletes what is left in the tmp page and object directories; call it while nothing writes. */
  override def purgeTmpFiles(): Long =
    (files(conf.tmpPagesDir) ++ files(conf.tmpObjectsDir)).map { p =>
      val size = Files.size(p)
      Files.delete(p)
      size
    }.sum

  /**
   * The oldest trashed body of the page that has a content trashed with it (corrupted versions
   * aside); an empty timestamp if there is none.
   */
  override def findOldestPageFileVersionTimestamp(pageId: Int): ItemForRecovery = {
    val names = files(conf.pageTrashDir).map(_.getFileName.toString).filter(_.startsWith(s"$pageId.")).filterNot(_.contains("corrupted")).toSet
    val bodyPrefix = s"$pageId.pg."
    names.filter(_.startsWith(bodyPrefix)).map(_.stripPrefix(bodyPrefix))
      .filter(ts => ts.toLongOption.isDefined && names.contains(s"$pageId.pgc.$ts"))
      .minByOption(_.toLong)
      .map(ts => ItemForRecovery(pageId, ts, s"$pageId.pgc.$ts", s"$pageId.pg.$ts", isLocal = true))
      .getOrElse(ItemForRecovery(pageId, "", "", "", isLocal = true))
  }

  override def recoverBodyFromTrash(pageId: Int, toRecover: String, when: Long, isLocal: Boolean): Long =
    recover(pageId, toRecover, "pg")

  override def recoverContentFromTrash(pageId: Int, toRecover: String, when: Long, isLocal: Boolean): Long =
    recover(pageId, toRecover, "pgc")

  /** Moves the trashed file named toRecover back to pageDir/<pageId>.<suffix>; returns its size. */
  private def recover(pageId: Int, toRecover: String, suffix: String): Long = {
    val src = conf.pageTrashDir.resolve(toRecover)
    if (!Files.exists(src)) fail(s"Page p:$toRecover for recovery not found")
    val size = Files.size(src)
    Files.move(src, pagePath(pageId, suffix))
    PagesDirTracker.plus(size)
    TrashDirTracker.minus(size)
    size
  }
}
