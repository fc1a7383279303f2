package de.dorrora.si3.connector.disk.page

import de.dorrora.si3.common.{BBuffer, FixedIterator, Hash, Logging}
import de.dorrora.si3.connector.api.{PageIterator, RepoConfig}
import de.dorrora.si3.connector.api.page.{PageFilesTracker, PageMetaInfoTrait}
import de.dorrora.si3.connector.api.page.PageMetaInfoVersion1.{PageBodyMeta, PageContentMeta, PageMetaInfoV1}

import java.nio.channels.FileChannel
import java.nio.file.{Files, Path}
import java.nio.file.StandardOpenOption.READ
import java.time.Instant
import scala.collection.concurrent.TrieMap
import scala.collection.mutable
import scala.jdk.CollectionConverters.*
import scala.util.Using

/**
 * Lists the pages of the page directory, a page being every id with a <id>.pg or a <id>.pgc file.
 * progressLogger may be null; then loading the meta infos reports no progress.
 */
class DiskPageIterator(progressLogger: PageFilesTracker.ProgressLogger = null)(implicit conf: RepoConfig) extends PageIterator with Logging {

  /**
   * The stopping point of the page check, a 4-byte int; -1 when there is none.
   */
  private val stoppingPointFile: Path = conf.dumpsDir.resolve("pcck-last-checked-page")

  /**
   * Page ids up to maxPage in ascending order; -1 means no upper bound.
   */
  def get(maxPage: Int): FixedIterator[Int] = {
    val ls = pageFiles().keys.filter(id => maxPage == -1 || id <= maxPage).toList.sorted
    FixedIterator.of(ls.iterator, ls.size)
  }

  /**
   * Pages with a file modified after tm, in ascending order, and the pages whose modification time
   * could not be read.
   */
  def modifiedSince(tm: Instant): (FixedIterator[Int], mutable.HashSet[Int]) = {
    val failed = mutable.HashSet.empty[Int]
    val ls = pageFiles().filter { case (id, files) =>
      try files.exists(p => Files.getLastModifiedTime(p).toInstant.isAfter(tm))
      catch {
        case t: Exception =>
          logger.warn("Modification time of page p:{} can not be read. Error: {}", id, t.toString)
          failed.add(id)
          false
      }
    }.keys.toList.sorted
    (FixedIterator.of(ls.iterator, ls.size), failed)
  }

  /**
   * pagesIndexFilePagesCount, when given, is the total the progress is reported against.
   */
  def getPagesMetaInfo(pagesIndexFilePagesCount: Option[Long]): TrieMap[Int, PageMetaInfoTrait] = {
    val total = pagesIndexFilePagesCount.map(_.toDouble).getOrElse(-1.0)
    val res = TrieMap.empty[Int, PageMetaInfoTrait]
    var done = 0L
    pageFiles().keys.foreach { id =>
      res.put(id, getPageMetaInfo(id))
      done += 1
      if (progressLogger != null && done % 500 == 0) progressLogger.logAndPublish(done, total, "Loading local pages")
    }
    if (progressLogger != null) progressLogger.logAndPublish(done, total, "Loading local pages")
    res
  }

  def getPageMetaInfoByModificationDate(tm: Instant): TrieMap[Int, PageMetaInfoTrait] = {
    val (modified, _) = modifiedSince(tm)
    TrieMap.from(modified.map(id => id -> getPageMetaInfo(id)))
  }

  /**
   * The part of a missing file is null; null when neither file exists. The chunk count and pass
   * hash come from the content header.
   */
  def getPageMetaInfo(id: Int): PageMetaInfoTrait = {
    val pgc = conf.pageContentPath(id)
    val pg = conf.pageBodyPath(id)
    val pgcMeta = if (Files.isRegularFile(pgc)) {
      val header = Using.resource(FileChannel.open(pgc, READ))(cn => BBuffer(24).read(cn))
      val (passHash, chunks) =
        if (header.remaining < 24) (None, None)
        else {
          header.getShort()
          val amount = header.getShort()
          (Hash.optional(header.get(20)), if (amount == 0) None else Some(amount))
        }
      PageContentMeta(id, passHash, chunks, Files.size(pgc), Files.getLastModifiedTime(pgc).toInstant)
    } else null
    val pgMeta =
      if (Files.isRegularFile(pg)) PageBodyMeta(id, Files.size(pg), Files.getLastModifiedTime(pg).toInstant)
      else null
    if (pgcMeta == null && pgMeta == null) null
    else PageMetaInfoV1(id, None, pgcMeta, pgMeta)
  }

  def getLastCheckedPage: Int =
    if (Files.exists(stoppingPointFile)) BBuffer(Files.readAllBytes(stoppingPointFile)).getInt() else -1

  def setLastCheckedPage(lastCheckedPage: Int): Unit =
    Files.write(stoppingPointFile, BBuffer(4).putInt(lastCheckedPage).array)

  /**
   * The files of each page, read from the page directory; other names are left out.
   */
  private def pageFiles(): Map[Int, List[Path]] = {
    val files = Using.resource(Files.newDirectoryStream(conf.pageDir, "*.{pg,pgc}"))(_.asScala.toList)
    files.flatMap { p =>
      p.getFileName.toString.split('.') match {
        case Array(id, _) if id.nonEmpty && id.forall(_.isDigit) => Some(id.toInt -> p)
        case _ => None
      }
    }.groupMap(_._1)(_._2)
  }
}
