/*
 * Reads page bodies from blob storage by downloading one byte range and wrapping it in a
 * PageBodyReader. The factory prefers a local disk copy. Failing that, it asks the actor for blob
 * access and size and opens a remote channel, or falls back to disk. updateReader blocks on
 * getReader and stores the result in reader, which releaseReader and close clear.
 */
package de.dorrora.si3.connector.azureblob.page

import java.util.function.Consumer
import com.azure.core.util.BinaryData
import de.dorrora.si3.common.{BBuffer, fail, require, richerJavaCompletableFutureWrapper}
import de.dorrora.si3.connector.api.chunk.ChunkHeader
import de.dorrora.si3.connector.api.page.{MaxSingleChunkBodySize, PageBodyChannel, PageBodyReader}
import de.dorrora.si3.connector.azureblob.{AzureBlob, CreatePageBodyReader, IsPageBodyExist, ReleasePage}
import de.dorrora.si3.connector.disk.chunk.DiskChunkReader
import de.dorrora.si3.connector.disk.page.DiskPageBodyChannel
import de.dorrora.si3.server.actors.RichActorRefs
import org.apache.pekko.actor.ActorRef

import java.nio.ByteBuffer
import java.nio.file.{Files, Paths}
import scala.annotation.tailrec
import scala.concurrent.duration.DurationInt
import scala.concurrent.{Await, Future, TimeoutException}
import scala.util.Try

class AzureBlobPageBodyChannel(pageId: Int, azureblob: AzureBlob, val size: Long, customPath: String = "") extends PageBodyChannel {

  /**
   * A non-empty custom path replaces the derived blob key, and an empty one selects the standard
   * key for pageId.
   */
  private[this] val key = if (customPath.isEmpty) azureblob.pageBodyKey(pageId) else customPath
  /**
   * Holds the latest reader set by updateReader; it stays null before the first update and after a
   * release.
   */
  var reader: PageBodyReader = _

  override def id: Int = pageId

  /**
   * release page body reader
   */
  override def releaseReader(): Unit = reader = null

  override def updateReader(start: ChunkHeader, expectedAmount: Int, customLength: Option[Int]): Unit =
    updateWithRetries(start, expectedAmount, customLength, 3)

  @tailrec
  private def updateWithRetries(start: ChunkHeader, expectedAmount: Int, customLength: Option[Int], retry: Int): Unit =
    try {
      val f = getReader(start, expectedAmount, customLength)
      reader = Await.result(f, 7.minutes)
    } catch {
      // Only timeouts are retried, and other errors propagate at once. With the 3 passed by
      // updateReader there are up to four waits of seven minutes each before the timeout is
      // rethrown.
      case t: TimeoutException => if (retry <= 0) throw t else updateWithRetries(start, expectedAmount, customLength, retry - 1)
    }

  override def getReader(start: ChunkHeader, expectedAmount: Int, customLength: Option[Int]): Future[PageBodyReader] = {
    require(expectedAmount >= 0, "Chunks count should be positive")

    val offset = start.offset
    // The caller's length wins. Otherwise two chunks, for example, request twice
    // MaxSingleChunkBodySize, capped at DiskChunkReader.MaxSingleRead.
    val length = if (customLength.isDefined) customLength.get
    else (expectedAmount * MaxSingleChunkBodySize).min(DiskChunkReader.MaxSingleRead)
    val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)
    val blobClient = blobContainerClient.getBlobAsyncClient(key)
    // Fetches only this range and buffers it whole in memory. The reader records the range's start
    // offset and the full body size.
    val response = blobClient.downloadStreamWithResponse(new com.azure.storage.blob.models.BlobRange(offset, length.toLong), null, null, false)
      .flatMap(r => BinaryData.fromFlux(r.getValue)
        .map(data => {
          val result: ByteBuffer = ByteBuffer.wrap(data.toBytes)
          new PageBodyReader(pageId, BBuffer(result), start.offset, size)
        }))
    response.toFuture.asScala
  }

  override def close(): Unit = releaseReader()
}

object AzureBlobPageBodyChannel {
  class Factory(ref: ActorRef, disk: DiskPageBodyChannel.Factory) extends PageBodyChannel.Factory {

    override def open(id: Int, onCloseConsumer: Consumer[Int]): PageBodyChannel =
      if (disk.hasPage(id)) disk.open(id)
      else
        // A Some carrying blob access and size yields a remote channel. None falls back to disk,
        // with a close hook that sends ReleasePage for the id.
        ref.askWithRetries(CreatePageBodyReader(id), 20.seconds) match {
          case Some((azureblob: AzureBlob, size: Long)) =>
            new AzureBlobPageBodyChannel(id, azureblob, size)
          case None =>
            disk.open(id, ref ! ReleasePage(_))
        }

    override def hasPage(id: Int): Boolean =
      // Any failure of the ask counts as the page being absent.
      disk.hasPage(id) || Try(ref.askWithRetries(IsPageBodyExist(id))).getOrElse(false)

    override def openWithPath(id: Int, pathToFile: String): PageBodyChannel =
      // A path naming an existing regular file is read locally. Otherwise the path becomes the
      // blob key, and a None reply is an error.
      if (pathToFile.nonEmpty && Files.isRegularFile(Paths.get(pathToFile)))
        disk.openWithPath(id, pathToFile)
      else
        ref.askWithRetries(CreatePageBodyReader(id, pathToFile), 20.seconds) match {
          case Some((azureblob: AzureBlob, size: Long)) =>
            new AzureBlobPageBodyChannel(id, azureblob, size, pathToFile)
          case None =>
            throw fail(s"Can not open page body file $pathToFile")
        }

    override def touch(id: Int): Unit = ()

    override def isPageRetentionPeriodExpired(id: Int): Boolean = true
  }
}
