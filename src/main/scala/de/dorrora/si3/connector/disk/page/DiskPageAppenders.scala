package de.dorrora.si3.connector.disk.page

import de.dorrora.si3.common.{BBuffer, Hash, PagesDirTracker}
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.chunk.{AppendChunk, ChunkHeader}
import de.dorrora.si3.connector.api.page.PageAppenders.{ContentSummary, Summary}
import de.dorrora.si3.connector.api.page.*

import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption.{CREATE, TRUNCATE_EXISTING, WRITE}
import java.util.function.Consumer

case class DiskPageAppenders(body: PageBodyAppender, content: PageContentAppender) extends PageAppenders

object DiskPageAppenders {

  /**
   * passHash is written into the header of every content file and stands for the key the chunk
   * bodies handed to the body appenders are encrypted with.
   */
  class Factory(passHash: Option[Hash])(implicit conf: RepoConfig) extends PageAppenders.Factory {

    /**
     * A finished disk page needs nothing more, so both consumers do nothing.
     */
    val pageBodyConsumer: Consumer[Int] = NoopConsumer
    val pageContentConsumer: Consumer[Int] = NoopConsumer

    def create(pageId: Int): PageAppenders = create(pageId, pageBodyConsumer, pageContentConsumer)

    /**
     * The files are written straight into the page directory and added to PagesDirTracker when
     * closed.
     */
    def create(pageId: Int, bodyConsumer: Consumer[Int], contentConsumer: Consumer[Int]): PageAppenders =
      DiskPageAppenders(
        new BodyAppender(pageId, conf.pageBodyPath(pageId), bodyConsumer, track = true),
        new ContentAppender(pageId, passHash, conf.pageContentPath(pageId), contentConsumer, track = true)
      )

    /**
     * The files are written to the given temporary paths; the modifier moves them into place and
     * adds them to PagesDirTracker itself.
     */
    def createForModifying(pageId: Int, tmpBody: Path, tmpContent: Path,
                           contentModifyingConsumer: Consumer[Int],
                           bodyModifyingConsumer: Consumer[Int]): PageAppenders =
      DiskPageAppenders(
        new BodyAppender(pageId, tmpBody, bodyModifyingConsumer, track = false),
        new ContentAppender(pageId, passHash, tmpContent, contentModifyingConsumer, track = false)
      )
  }

  /**
   * Writes each chunk at the end of the body file: the chunk header of AppendChunk.encode, the
   * encoded flags and the body as it is stored. The returned header holds the offset of the chunk
   * header in the file.
   */
  class BodyAppender(pageId: Int, path: Path, onClose: Consumer[Int], track: Boolean) extends PageBodyAppender {
    private val cn = FileChannel.open(path, CREATE, WRITE, TRUNCATE_EXISTING)
    private var chunks = 0
    private var bytesInData = 0L
    private var bytesOnPage = 0L
    private var size = 0L
    private var summary: Summary = _

    def appendWithId(id: Short, c: AppendChunk): ChunkHeader = {
      val offset = size.toInt
      val head = c.encode(id, BBuffer(PageBodyChunkHeaderSize + c.flags.bytes)).put(c.flags.encode).flip()
      // a duplicate, so the chunk's body keeps its position
      val body = c.body.duplicate()
      val onPage = body.remaining
      head.write(cn)
      body.write(cn)
      chunks += 1
      bytesInData += c.bytesInData
      bytesOnPage += onPage
      size += head.limit() + onPage
      ChunkHeader(id, c.hash, offset, c.bytesInData, c.flags)
    }

    /**
     * A second close returns the first summary and reports nothing again.
     */
    def close(flush: Boolean): Summary = {
      if (summary == null) {
        if (flush) cn.force(true)
        cn.close()
        if (track) PagesDirTracker.plus(size)
        summary = Summary(pageId, chunks.toShort, bytesInData, bytesOnPage, size)
        onClose.accept(pageId)
      }
      summary
    }
  }

  /**
   * Writes the chunk headers from PageContentHeaderSize on, one ChunkHeader.encode each, and the
   * header (magic, chunk count, pass hash or 20 zero bytes, zeros up to PageContentHeaderSize)
   * when closed.
   */
  class ContentAppender(pageId: Int, passHash: Option[Hash], path: Path, onClose: Consumer[Int], track: Boolean) extends PageContentAppender {
    private val cn = FileChannel.open(path, CREATE, WRITE, TRUNCATE_EXISTING).position(PageContentHeaderSize)
    private var chunks = 0
    private var written: Long = PageContentHeaderSize
    private var summary: ContentSummary = _

    def append(chunk: ChunkHeader): Unit = {
      val b = chunk.encode(BBuffer(PageContentChunkSize)).flip()
      written += b.remaining
      b.write(cn)
      chunks += 1
    }

    /**
     * A second close returns the first summary and reports nothing again.
     */
    def close(flush: Boolean): ContentSummary = {
      if (summary == null) {
        val header = BBuffer(PageContentHeaderSize)
          .putShort(PageContentMagic)
          .putShort(chunks.toShort)
          .put(passHash.getOrElse(Hash.Zero))
          .clear()
        cn.position(0)
        header.write(cn)
        if (flush) cn.force(true)
        cn.close()
        if (track) PagesDirTracker.plus(written)
        summary = ContentSummary(pageId, passHash, chunks.toShort, written)
        onClose.accept(pageId)
      }
      summary
    }
  }
}
