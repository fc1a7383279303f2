/*
 * Copies chunk bodies from pages into caller buffers, either synchronously through the channel
 * kept in `page` or asynchronously through freshly opened channels whose results come back as
 * futures. The synchronous calls switch the shared channel with preparePage when the page id
 * changes and fetch each body with readChunk. Asynchronous reads yield (header, buffer) pairs,
 * which readIter and readSingle can consume instead of reading the page again. Between calls the
 * class keeps the open channel, a partly used single-chunk body and a pending skip count, and
 * clear resets all three.
 */
package de.dorrora.si3.connector.disk.chunk

import com.typesafe.scalalogging.Logger
import de.dorrora.si3.common.{BBuffer, Execs, FixedIterator}
import de.dorrora.si3.connector.api.chunk.ChunkReader.PostReadProcessor
import de.dorrora.si3.connector.api.chunk.{BufferedChunkReader, ChunkHeader}
import de.dorrora.si3.connector.api.obj.SyntheticHelpfulClasses.SegmentOffsetData
import de.dorrora.si3.connector.api.page.{PageBodyChannel, PageBodyHeaderAndFlagsSize, PageBodyReader, PageStore}

import scala.annotation.tailrec
import scala.concurrent.Future

class BufferedChunkReaderImpl(pageStore: PageStore, ppp: PostReadProcessor,
                              factory: PageBodyChannel.Factory,
                              logger: Logger = de.dorrora.si3.logger) extends BufferedChunkReader {
  /**
   * Channel used by the synchronous reads. It is null until preparePage or readChunk opens it, and
   * it is closed only when the page id changes or clear runs.
   */
  var page: PageBodyChannel = _
  /**
   * Page id, header, body and segment from a readSingle call that stopped with copies still to do;
   * a later call with the same page, chunk id and segment resumes from here.
   */
  var cachedSingle: (Int, ChunkHeader, BBuffer, Option[SegmentOffsetData]) = _
  /**
   * Bytes to drop from the front of the next body written into a buffer; it is consumed once, then
   * reset to zero.
   */
  var skipFirst: Int = 0

  def skipBytesOnNextRead(bytes: Int): Unit = {
    skipFirst = bytes
  }

  /**
   * Reads the body of a single chunk in the page into the buffer
   *
   * @return how many of the n reads were not done
   */
  override def read(pageId: Int, chunk: ChunkHeader, n: Int, buffer: BBuffer, segmentData: Option[SegmentOffsetData]): Int = {
    // Passing a null buffered result means the body comes from cachedSingle or from a fresh page
    // read.
    readSingle(pageId, chunk, n, buffer, segmentData, null)
  }

  def readSingleBuffered(pageId: Int, chunk: ChunkHeader,
                         n: Int,
                         segmentData: Option[SegmentOffsetData]):
  Future[(ChunkHeader, BBuffer)] = {
    // This local channel shadows the page field, so it is closed here once the read completes.
    val page = factory.open(pageId)
    // Covers the header, the flags and the body's on-page bytes; for example, 100 on-page bytes
    // give 100 plus PageBodyHeaderAndFlagsSize.
    val size = PageBodyHeaderAndFlagsSize + chunk.flags.bytesOnPage(chunk.bytesInData)
    println("P:" + pageId + ", C: " + chunk.id + ", S: " + size)
    // The reader starts at offset 0 with the custom length. Because andThen matches every outcome,
    // the channel closes after both success and failure.
    page.getReader(chunk, 0, Some(size)).map(reader => {
      logger.info(s"Reader retrieved ${reader.buffer.limit()}, capacity: ${reader.buffer.capacity()}, read c:${chunk.id
      }")
      readChunksBuffered(pageId, page, chunk, 0, size, reader)
    })(Execs.syncEc).andThen { case _ => page.close() }(Execs.syncEc)
  }

  /**
   * A null reader makes the channel build one and retries with it; a reader that cannot prepare
   * the body is released, and the loop retries with null until a body prepares. A processed body
   * whose size differs from bytesInData fails the require.
   */
  @tailrec
  private def readChunksBuffered(pageId: Int, pageBodyChannel: PageBodyChannel, chunk: ChunkHeader,
                                 expected: Int, customLength: Int, pageReader: PageBodyReader): (ChunkHeader, BBuffer) = {
    if (pageReader == null) {
      pageBodyChannel.updateReader(chunk, expected, Some(customLength))
      readChunksBuffered(pageId, pageBodyChannel, chunk, expected, customLength, pageBodyChannel.reader)
    } else {
      if (pageReader.prepareBody(chunk, chunk.flags)) {
        val body = pageReader.body(chunk, chunk.flags)
        val b = ppp.process(pageId, chunk, chunk.bytesInData, body, None)
        require(b.remaining == chunk.bytesInData,
          s"Chunk p:$pageId c:${chunk.id} - wrong body size ${b.remaining}/${chunk.bytesInData}")
        (chunk, new BBuffer(b.slice()))
      } else {
        logger.warn(s"Chunk p:$pageId c:${chunk.id},${chunk.bytesInData}, ${chunk.flags.bytesOnPage(chunk.bytesInData)}" +
          s". Not used bytes: ${pageReader.buffer.remaining}")
        pageBodyChannel.releaseReader()
        readChunksBuffered(pageId, pageBodyChannel, chunk,  expected, customLength, null)
      }
    }
  }

  /**
   * Reads a group of chunks with one reader sized from the first chunk's offset to the end of the
   * last; an empty seq fails at group.head.
   */
  def readIterBuffered(pageId: Int, chunks: Seq[ChunkHeader]): Future[Seq[(ChunkHeader, BBuffer)]] = {
    val page = factory.open(pageId)
    def processGroup(group: Seq[ChunkHeader]): Future[Seq[(ChunkHeader, BBuffer)]] = {
      logger.warn(s"Next group head: p:$pageId c:${group.head.id}, last: c:${group.last.id}")
      val firstOffset = group.head.offset
      val last = group.last
      // For example, a head at offset 0 and a last chunk at offset 200 with 50 on-page bytes give
      // 250 plus PageBodyHeaderAndFlagsSize.
      val lastCompleteOffset = last.offset + PageBodyHeaderAndFlagsSize + last.flags.bytesOnPage(last.bytesInData)
      logger.warn("Range for group  = " + (lastCompleteOffset - firstOffset))
      val size = lastCompleteOffset - firstOffset
      page.getReader(group.head, 0, Some(size)).map(reader => {
        logger.info(s"Reader retrieved for page p:$pageId. Buffer size:${reader.buffer.limit()}" +
          s", group head c:${group.head.id}, last c:${group.last.id}")
        // Every chunk shares the group's reader, but readChunksBuffered may release it and
        // continue with a replacement from the channel.
        group.map(chunk => {
          readChunksBuffered(pageId, page, chunk, 0, size, reader)
        })
      })(Execs.syncEc)
    }

    processGroup(chunks).andThen { case _ => page.close() }(Execs.syncEc)
  }

  /**
   * Returns the chunks left unread because the buffer ran out of room.
   */
  override def read(pageId: Int, chunks: FixedIterator[ChunkHeader], buffer: BBuffer): FixedIterator[ChunkHeader] =
    readIter(pageId, chunks, buffer, FixedIterator.empty)._1

  /**
   * Returns the unread chunks and the unused buffered results. cachedSingle is dropped so that a
   * later readSingle cannot resume from a stale body.
   */
  def readIter(pageId: Int, chunks: FixedIterator[ChunkHeader], buffer: BBuffer,
               bufferedResult: FixedIterator[(ChunkHeader, BBuffer)]):
  (FixedIterator[ChunkHeader], FixedIterator[(ChunkHeader, BBuffer)]) = {
    cachedSingle = null
    preparePage(pageId)
    if (chunks.hasNext) {
      def readIterLoop(head: ChunkHeader, tail: FixedIterator[ChunkHeader]):
      (FixedIterator[ChunkHeader], FixedIterator[(ChunkHeader, BBuffer)]) = {
        // The head is pushed back so that the next call starts with it.
        if (buffer.remaining < head.bytesInData) {
          logger.info(s"Buffer full, reading session finished. Next read page p:$pageId, c:${head.id}")
          (FixedIterator.cons(head, tail), bufferedResult)
        }
        else if (bufferedResult.size != 0 && !bufferedResult.hasNext) {
          // An exhausted, non-empty buffered result tells the caller to fetch the next group
          // before reading further.
          logger.info(s"Buffered result is empty p:$pageId c:${head.id}. Retrieving next buffered  group of chunks...")
          (FixedIterator.cons(head, tail), FixedIterator.empty)
        } else {
          val body =
          if (bufferedResult.size == 0) {
            logger.info(s"Sync read p:$pageId c:${head.id}...")
            // The hint is the number of chunks left, capped at 256: 300 left give 256, and 3 left
            // give 3.
            readChunk(pageId, head, (1 + tail.size).min(256), None)
          }
          else {
            //consume the next buffered item
            val next = bufferedResult.next
            // A buffered item is used only when both its id and its length match the head;
            // otherwise the body is read from the page.
            if (next._1.id != head.id || next._2.limit() != head.bytesInData) {
              logger.error(s"Buffered result is not used for p:$pageId c:${head.id}. " +
                s"Wrong next buffered item: c:${next._1.id}")
              readChunk(pageId, head, (1 + tail.size) min 256, None)
            } else next._2
          }
          // Only the first body written after skipBytesOnNextRead is shortened.
          if (skipFirst > 0) {
            require(body.remaining >= skipFirst,
              s"Can not skip more bytes than buffer contains. Remaining: ${body.remaining}, to skip: $skipFirst")
            body.skip(skipFirst)
            skipFirst = 0
          }
          buffer.put(body)
          // tail.next advances the shared iterator, so tail then holds only the chunks still to
          // read.
          if (tail.hasNext) readIterLoop(tail.next, tail)
          else (FixedIterator.empty, FixedIterator.empty)
        }
      }

      readIterLoop(chunks.next, chunks)
    } else (FixedIterator.empty, FixedIterator.empty)
  }

  /**
   * Returns how many of the n copies were not written.
   */
  def readSingle(pageId: Int, chunk: ChunkHeader, n: Int, buffer: BBuffer,
                 segmentData: Option[SegmentOffsetData],
                 bufferedResult: (ChunkHeader, BBuffer)): Int = {
    @tailrec
    def fillBuffer(body: BBuffer, todo: Int): Int = {
      // Each pass clears the body and copies it whole, or copies its segment, while the buffer can
      // take a full capacity. With capacity 100, 250 bytes free and n 5, two copies are written,
      // and 3 is returned and cached.
      if (buffer.remaining >= body.capacity() && todo > 0) {
        body.clear()
        if (skipFirst > 0) {
          require(body.remaining >= skipFirst,
            s"Can not skip more bytes than buffer contains . Remaining: ${body.remaining}, to skip: $skipFirst")
          body.skip(skipFirst)
          skipFirst = 0
        }
        segmentData match {
          case Some(segment) =>
            val segmentOffset = segment.offsetFrom
            // The slice covers the bytes from offsetFrom up to offsetTo.
            val segmentBody = body.slice()
            segmentBody.limit(segment.offsetTo)
            segmentBody.position(segmentOffset)
            buffer.put(segmentBody)
          case None =>
            buffer.put(body)
        }
        fillBuffer(body, todo - 1)
      } else {
        // keep the body so that the next call for the same chunk can reuse it
        if (todo > 0)
          cachedSingle = (pageId, chunk, body, segmentData)
        todo
      }
    }

    // Resumes a partly used body only when page, chunk id and segment all match.
    if (cachedSingle != null && cachedSingle._1 == pageId && cachedSingle._2.id == chunk.id &&
      cachedSingle._4 == segmentData)
      fillBuffer(cachedSingle._3, n)
    else {
      cachedSingle = null
      preparePage(pageId)
      val body: BBuffer =
        // A buffered body is taken only for the same chunk id and a non-zero limit.
        if (bufferedResult != null && chunk.id == bufferedResult._1.id &&
          bufferedResult._2.limit() > 0) {
          logger.info(s"Buffered chunk p:$pageId c:${chunk.id}, bufferSize:${bufferedResult._2.limit()}, " +
            s"bufferedCapacity: ${bufferedResult._2.capacity()}")
          bufferedResult._2
        } else {
          logger error s"Buffered result not used for single chunk read p:$pageId, c:${chunk.id}"
          // Reads from offset 0 with a length covering the header, the flags and the on-page
          // bytes.
          val buffer = readChunk(pageId, chunk, 0, Some(chunk.flags.bytesOnPage(chunk.bytesInData) + PageBodyHeaderAndFlagsSize))
          new BBuffer(buffer.slice())
        }
      fillBuffer(body, n)
    }
  }

  /**
   * Closes the channel of a different page before opening the one requested; a channel for the
   * same page is kept.
   */
  private def preparePage(pageId: Int): Unit = {
    if (page != null && page.id != pageId) {
      page.close()
      page = null
    }
    if (page == null)
      page = factory.open(pageId)
  }

  /**
   * Opens the page and a reader on demand, then releases and retries until the body can be
   * prepared. The processed body must hold exactly bytesInData bytes.
   */
  @tailrec
  private def readChunk(pageId: Int, chunk: ChunkHeader, expected: Int, customLength: Option[Int]):
  BBuffer = {
    if (page == null) {
      page = factory.open(pageId)
      readChunk(pageId, chunk, expected, customLength)
    } else if (page.reader == null) {
      page.updateReader(chunk, expected, customLength)
      readChunk(pageId, chunk, expected, customLength)
    } else {
      if (page.reader.prepareBody(chunk, chunk.flags)) {
        val body = page.reader.body(chunk, chunk.flags)
        val b = ppp.process(pageId, chunk, chunk.bytesInData, body, None)
        require(b.remaining == chunk.bytesInData,
          s"Chunk p:$pageId c:${chunk.id} - wrong body size ${b.remaining}/${chunk.bytesInData}")
        b
      } else {
        page.releaseReader()
        readChunk(pageId, chunk, expected, customLength)
      }
    }
  }

  def bytesToSkip: Int = skipFirst

  /**
   * After this call the next read opens its page anew and applies no skip.
   */
  def clear(): Unit = {
    cachedSingle = null
    skipFirst = 0
    if (page != null) {
      page.close()
      page = null
    }
  }
}
