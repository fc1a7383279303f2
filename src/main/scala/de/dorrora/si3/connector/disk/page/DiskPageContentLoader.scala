package de.dorrora.si3.connector.disk.page

import de.dorrora.si3.common.*
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.chunk.{ChunkFlags, ChunkHeader}
import de.dorrora.si3.connector.api.page.*

import java.nio.file.{Files, NoSuchFileException, Path, Paths}
import java.util.concurrent.CompletableFuture
import scala.collection.mutable
import scala.concurrent.Future
import scala.jdk.CollectionConverters.*
import scala.util.Using

/**
 * Reads the page content files <id>.pgc of the page directory; there is no remote store, so the
 * getLocal, local and remote flags change nothing.
 */
class DiskPageContentLoader()(implicit conf: RepoConfig) extends PageContentLoader {

  def load(pageId: Int, getLocal: Boolean): PageContent =
    read(pageId, conf.pageContentPath(pageId))

  def loadWithPath(pageId: Int, path: String): PageContent =
    read(pageId, Paths.get(path))

  def hasPage(id: Int, local: Boolean, remote: Boolean): Boolean =
    Files.isRegularFile(conf.pageContentPath(id))

  /**
   * In the trash a page has one content file per removal, <id>.pgc.<time>; the body path is the
   * content path with "pgc" turned into "pg".
   */
  def iterPagesFor(pageId: Int, isTrashIterating: Boolean): FixedIterator[(PageContent, String)] = {
    val paths =
      if (isTrashIterating)
        Using.resource(Files.newDirectoryStream(conf.pageTrashDir, s"$pageId.pgc.*"))(_.asScala.toList)
      else
        List(conf.pageContentPath(pageId)).filter(Files.isRegularFile(_))
    val ls = paths.filterNot(_.getFileName.toString.contains(".tmp.")).map { p =>
      (read(pageId, p), p.resolveSibling(p.getFileName.toString.replace("pgc", "pg")).toString)
    }
    FixedIterator.of(ls.iterator, ls.size)
  }

  def getPageBodyPath(pageId: Int): String = conf.pageBodyPath(pageId).toString

  /**
   * Nothing to do for disk storage, as for the body channel.
   */
  def touch(pageId: Int): Unit = {}

  /**
   * The file is read on the calling thread, so an error is thrown here rather than returned as a
   * failed future.
   */
  def getFuturePageContent(pageId: Int): Future[PageContent] = Future.successful(load(pageId))

  def getCompletableFuturePageContent(pageId: Int): CompletableFuture[PageContent] =
    CompletableFuture.completedFuture(load(pageId))

  /**
   * There is nothing to fetch; the local content is returned when there is one.
   */
  def download(pageId: Int, replace: Boolean): Option[PageContent] =
    if (hasPage(pageId)) Some(load(pageId)) else None

  private def read(pageId: Int, path: Path): PageContent = {
    val bytes = try Files.readAllBytes(path) catch {
      // A missing file surfaces as PageNotFound instead of the IO exception.
      case _: NoSuchFileException => fail(pageId.toString, Errors.PageNotFound)
    }
    DiskPageContentLoader.readPageContent(pageId, BBuffer(bytes))
  }
}

object DiskPageContentLoader {

  /**
   * Header layout: magic short, chunk count short, then a 20-byte passphrase hash if present.
   * Chunk entries start at PageContentHeaderSize. Each entry holds an id short, a ChunkHashSize
   * hash, an offset int and a size short, followed by whatever ChunkFlags.decode consumes.
   */
  def readPageContent(pageId: Int, buffer: BBuffer): PageContent = {

    require(
      buffer.remaining >= PageContentHeaderSize + PageContentChunkSize,
      s"Buffer contains less data then needed. Buffer size: ${buffer.remaining}" +
        s", min valid page content size: ${PageContentHeaderSize + PageContentChunkSize}"
    )

    checkPageContentMagic(pageId, buffer.getShort())

    val amount  = buffer.getShort()
    val passHash = if (buffer.remaining < 20) None else Hash.optional(buffer.get(20) /* passphrase hash*/ )

    buffer.position(PageContentHeaderSize)
    // amount 0: read chunk headers until the buffer is exhausted
    val chunks: IndexedSeq[ChunkHeader] = if (amount == 0) {
      val ls = mutable.ListBuffer.empty[ChunkHeader]
      while (buffer.remaining >= PageContentChunkSize) {
        val id              = buffer.getShort()
        val arr             = buffer.get(ChunkHashSize)
        val offset          = buffer.getInt()
        val bytesInData     = buffer.getShort().toChunkSize
        val chunk = new ChunkHeader(id, Hash(arr), offset, bytesInData, ChunkFlags.decode(buffer, bytesInData))
        ls.addOne(chunk)
      }
      ls.toVector
    } else {
      (1 to amount).map { _ =>
        require(
          buffer.remaining >= PageContentChunkSize,
          s"Expected to read ${PageContentChunkSize} bytes but got ${buffer.remaining}"
        )
        val id              = buffer.getShort()
        val arr             = buffer.get(ChunkHashSize)
        val offset          = buffer.getInt()
        val bytesInData     = buffer.getShort().toChunkSize
        new ChunkHeader(id, Hash(arr), offset, bytesInData, ChunkFlags.decode(buffer, bytesInData))
      }
    }

    require(
      chunks.size.toShort > 0,
      s"Page could not contain less than 1 chunk. Page p:$pageId, chunks: ${chunks.size.toShort}"
    )

    // buffer.limit() is the total number of bytes read, not the position after the last chunk.
    PageContent(pageId, chunks.size.toShort, passHash, chunks.asInstanceOf[Vector[ChunkHeader]], buffer.limit())
  }
}
