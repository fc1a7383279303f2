/*
 * Opens page bodies from local disk when present, and otherwise asks an actor for a storage handle
 * and reads byte ranges directly from a cloud blob. The factory prefers disk. A Some reply yields
 * a GCPPageBodyChannel, and a None reply falls back to a disk channel. Each reader request
 * performs one blob read into a freshly allocated buffer and wraps it as a PageBodyReader.
 * updateReader keeps that reader in a field, and close or releaseReader clears it.
 */
package de.dorrora.si3.connector.gcp
package page

import de.dorrora.si3.common.{require, fail}
import de.dorrora.si3.common.Execs.syncEc
import de.dorrora.si3.common.BBuffer
import de.dorrora.si3.connector.api.chunk.ChunkHeader
import de.dorrora.si3.connector.api.page.{MaxSingleChunkBodySize, PageBodyChannel, PageBodyReader}
import de.dorrora.si3.connector.disk.chunk.DiskChunkReader.MaxSingleRead
import de.dorrora.si3.connector.disk.page.DiskPageBodyChannel.Factory as DiskFactory
import de.dorrora.si3.server.actors.RichActorRefs

import com.google.cloud.storage.BlobId
import org.apache.pekko.actor.ActorRef

import java.nio.ByteBuffer
import java.nio.file.{Files, Paths}
import java.util.function.Consumer
import scala.concurrent.duration.DurationInt
import scala.concurrent.{Future, blocking}
import scala.util.{Try, Using}

object GCPPageBodyChannel:
  class Factory(ref: ActorRef, disk: DiskFactory) extends PageBodyChannel.Factory:
    override def open(id: Int, onCloseConsumer: Consumer[Int]): PageBodyChannel = if disk.hasPage(id) then disk.open(id) else
      ref.askWithRetries[Option[(GCP, Long)]](CreatePageBodyReader(id), 20.seconds) match
        case Some((gcp, size)) => GCPPageBodyChannel(id, gcp, size)
        case None =>
          // On this fallback path, closing the disk channel sends ReleasePage for the page to the
          // actor.
          disk.open(id, id => ref ! ReleasePage(id))

    /**
     * If the ask throws, for example on timeout, the page counts as absent instead of failing.
     */
    override def hasPage(id: Int): Boolean = disk.hasPage(id) || Try(ref.askWithRetries[Boolean](IsPageBodyExist(id))).getOrElse(false)

    /**
     * Asks the actor when the path is empty or does not name a regular file. Otherwise the file is
     * read straight from disk.
     */
    override def openWithPath(id: Int, pathToFile: String): PageBodyChannel = if !pathToFile.nonEmpty || !Files.isRegularFile(Paths.get(pathToFile)) then
      ref.askWithRetries[Option[(GCP, Long)]](CreatePageBodyReader(id, pathToFile), 20.seconds) match
        case Some((gcp, size)) => GCPPageBodyChannel(id, gcp, size, pathToFile)
        case None => fail(s"Can not open page body file $pathToFile")
    else disk.openWithPath(id, pathToFile)

    override def touch(id: Int): Unit = ()

    override def isPageRetentionPeriodExpired(id: Int): Boolean = true

class GCPPageBodyChannel(pageId: Int, gcp: GCP, val size: Long, customPath: String = "") extends PageBodyChannel:
  /**
   * An empty customPath selects the bucket's standard key for the page, and any other value is
   * used as the blob name itself.
   */
  private val key = if customPath.isEmpty then gcp.pageBodyKey(pageId) else customPath
  var reader: PageBodyReader = _
  override def id: Int = pageId
  override def releaseReader(): Unit = reader = null

  override def updateReader(start: ChunkHeader, expectedAmount: Int, customLength: Option[Int]): Unit = this.reader = blockingReader(start, expectedAmount, customLength)

  /**
   * Performs the same read as updateReader but hands back a Future, marked blocking, on syncEc and
   * does not store the reader.
   */
  override def getReader(start: ChunkHeader, expectedAmount: Int, customLength: Option[Int]) = Future(blocking(blockingReader(start, expectedAmount, customLength)))(using syncEc)

  private def blockingReader(start: ChunkHeader, expectedAmount: Int, customLength: Option[Int]): PageBodyReader =
    require(expectedAmount >= 0, "Chunks count should be positive")

    val offset = start.offset

    // An explicit customLength wins. Otherwise the length is expectedAmount times
    // MaxSingleChunkBodySize, capped at MaxSingleRead, so zero chunks allocate an empty buffer.
    val len = if customLength.isDefined then customLength.get else (expectedAmount * MaxSingleChunkBodySize).min(MaxSingleRead)
    val blobId = BlobId.of(gcp.bucket, key)

    val byteBuffer = ByteBuffer.wrap(new Array[Byte](len))

    // Single read from the blob at the chunk offset; failures are propagated to the caller
    Using(gcp.client.reader(blobId)) { reader =>
      reader.seek(offset)
      // A single read may return fewer than len bytes, and the buffer keeps only what arrived.
      reader.read(byteBuffer)
    }.get

    val buffer = BBuffer(byteBuffer)
    buffer.flip()

    // The reader records the chunk's start offset and the total blob size from the actor's reply.
    PageBodyReader(pageId, buffer, start.offset, size)

  override def close(): Unit = this.releaseReader()
