package de.dorrora.si3.connector.api.chunk

import de.dorrora.si3.common.{BBuffer, FixedIterator}
import de.dorrora.si3.connector.api.obj.SyntheticHelpfulClasses.SegmentOffsetData

import scala.concurrent.Future

/**
 * defines a [[ChunkReader]] with helpers to speed up reading data from center store by buffering already read chunk-data.
 */
trait BufferedChunkReader extends ChunkReader {

  /**
   * Reads in a single chunk from the center store fo the given pageId which is stored/can be found at the local log
   * at pos n. The chunk-data is directly written into `buffer`. If the chunk was not yet fetched from the center store,
   * it will not be stored and buffered.
   *
   * @param pageId         the id of the page the chunk is in
   * @param chunk          the [[ChunkHeader]] that contains information about the chunk
   * @param n              the serial of the chunk in the local log (or if new chunk the serial with which it shall be stored)
   * @param buffer         the buffer where the read data shall be written into
   * @param segmentData    optional: used for create requests on parts with referenced chunks
   * @param bufferedResult optional: contains preloaded/buffered result data for requested chunk, if data was loaded for this chunk beforehand
   * @return number of read (decrypted, uncompressed) bytes
   */
  def readSingle(pageId: Int,
                 chunk: ChunkHeader,
                 n: Int,
                 buffer: BBuffer,
                 segmentData: Option[SegmentOffsetData] = None,
                 bufferedResult: (ChunkHeader, BBuffer)): Int

  /**
   * Makes an iterated request for the given `chunks` to the center store.
   * This method reads the data into as less as possible chunk-requests, whereby the chunk-data may be split into
   * multiple chunks by the center store. The overhead for reading the chunk-data should normally be smaller than
   * the overhead for multiple requests by using [[readSingle]].
   * But the center store may have a limit on how much data it may return within one request,
   * which can result in multiple request for a single chunk.
   *
   * @param pageId         the id of the page the chunks should be fetched from
   * @param chunks         iterator of chunks to fetch
   * @param buffer         the buffer where to put the data
   * @param bufferedResult optional: contains preloaded/buffered result data for requested chunk, if data was loaded for this chunk beforehand
   * @return a tuple of two iterators: the first one gives all chunks that were fully fetched, the second one contains the chunks that still have data that needs to be received
   */
  def readIter(pageId: Int,
               chunks: FixedIterator[ChunkHeader],
               buffer: BBuffer,
               bufferedResult: FixedIterator[(ChunkHeader, BBuffer)])
  : (FixedIterator[ChunkHeader], FixedIterator[(ChunkHeader, BBuffer)])

  /**
   * Makes an iterated request for the given `chunks` to the centerstore and buffers `(ChunkHeader,BBuffer)` with the chunk-header and the encrypted/compressed data of the chunk.
   * This method reads the data into as less as possible chunk-requests, whereby the chunk-data may be split into
   * multiple chunks by the center store. The overhead for reading the chunk-data should normally be smaller than
   * the overhead for multiple requests by using [[readSingle]].
   * But the center store may have a limit on how much data it may return within one request,
   * which can result in multiple request for a single chunk.
   *
   * @param pageId Page-ID of the page-version the chunks belongs to
   * @param chunks collection of headers of the chunks that shall be read
   * @return future of the collection of results (chunk-header and data)
   */
  def readIterBuffered(pageId: Int,
                       chunks: Seq[ChunkHeader])
  : Future[Seq[(ChunkHeader, BBuffer)]]

  /**
   * Reads the data of the given chunk into a [[BBuffer]] and prepends the Chunk-Header to the buffer
   * - should be used to buffer data in reading-process.
   *
   * @param pageId      Page-ID of the page-version the chunk belongs to
   * @param chunk       Header of the chunk to buffer data for
   * @param n           the serial of the chunk in the local log (or if new chunk the serial with which it shall be stored)
   * @param segmentData optional: used for create requests on parts with referenced chunks
   * @return future of the chunk-result ([[ChunkHeader]] and its data)
   */
  def readSingleBuffered(pageId: Int,
                         chunk: ChunkHeader,
                         n: Int,
                         segmentData: Option[SegmentOffsetData])
  : Future[(ChunkHeader, BBuffer)]
}
