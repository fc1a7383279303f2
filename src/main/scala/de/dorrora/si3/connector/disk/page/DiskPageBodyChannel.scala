/*
 * Gives read access to page body files. The factory opens a read channel by page id or by explicit
 * path and reports a missing file as PageBodyNotFound. Each reader is built by seeking to a
 * chunk's offset and loading one buffer of bytes. updateReader stores such a reader in a volatile
 * field, and getReader returns one as an already completed future. close drops the stored reader,
 * notifies the consumer with the page id, then closes the file.
 */
package de.dorrora.si3.connector.disk.page

import de.dorrora.si3.common.{Errors, require}
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.chunk.ChunkHeader
import de.dorrora.si3.connector.api.page.{MaxSingleChunkBodySize, PageBodyChannel, PageBodyReader}
import de.dorrora.si3.connector.disk.chunk.DiskChunkReader

import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption.READ
import java.nio.file.{Files, NoSuchFileException, Paths}
import java.util.function.Consumer
import scala.concurrent.Future

class DiskPageBodyChannel(pageId: Int, cn: FileChannel, val size: Long, onCloseConsumer: Consumer[Int]) extends PageBodyChannel {
  @volatile var reader: PageBodyReader = _

  def releaseReader(): Unit = reader = null

  def updateReader(start: ChunkHeader, expectedAmount: Int, customLength: Option[Int]): Unit = reader = prepareReader(start, expectedAmount, customLength)

  def getReader(start: ChunkHeader, expectedAmount: Int, customLength: Option[Int]): Future[PageBodyReader] = Future.successful(prepareReader(start, expectedAmount, customLength))

  def close(): Unit =
    this.releaseReader()

    // Null when opened through openWithPath, which passes no consumer.
    if (onCloseConsumer != null) onCloseConsumer.accept(pageId)

    cn.close()

  def id: Int = pageId

  private def prepareReader(start: ChunkHeader, expectedAmount: Int, customLength: Option[Int]): PageBodyReader =
    require(expectedAmount >= 0, s"Chunks count should be positive: $expectedAmount")

    // Moves the shared channel, so the read starts at the chunk's offset.
    cn.position(start.offset)
    // An explicit length wins; otherwise the expected chunk count times the maximum chunk body
    // size is used, capped at DiskChunkReader.MaxSingleRead, and a count of 0 reads 0 bytes.
    val bytes = if customLength.isDefined then customLength.get else (expectedAmount * MaxSingleChunkBodySize).min(DiskChunkReader.MaxSingleRead)
    val bb = de.dorrora.si3.common.BBuffer(bytes).read(cn)
    PageBodyReader(pageId, bb, start.offset, size)
}

object DiskPageBodyChannel {
  class Factory(implicit val conf: RepoConfig) extends PageBodyChannel.Factory {
    def hasPage(id: Int): Boolean = Files.isRegularFile(conf.pageBodyPath(id))

    def open(id: Int, onCloseConsumer: Consumer[Int]): PageBodyChannel = {
      try {
        val path = conf.pageBodyPath(id)
        val cn = FileChannel.open(path, READ)
        DiskPageBodyChannel(id, cn, Files.size(path), onCloseConsumer)
      } catch {
        case e: NoSuchFileException =>
          de.dorrora.si3.common.fail(id.toString, Errors.PageBodyNotFound)
      }
    }

    def openWithPath(id: Int, pathToFile: String): PageBodyChannel = {
      try {
        val path = Paths.get(pathToFile).toAbsolutePath
        val cn = FileChannel.open(path, READ)
        // No close consumer is given for explicit paths.
        DiskPageBodyChannel(id, cn, Files.size(path), null)
      } catch {
        case e: NoSuchFileException =>
          de.dorrora.si3.common.fail(id.toString, Errors.PageBodyNotFound)
      }
    }

    def touch(id: Int): Unit = {}

    def isPageRetentionPeriodExpired(id: Int): Boolean = true
  }
}
