/*
 * Reads and checks chunks from a window of a page body, where the buffer holds page bytes starting
 * at the absolute position offset. The expected order per chunk is prepareFlags, then flags, which
 * checks magic, chunk id, short hash and bytesInData before decoding the flags, then prepareBody
 * and finally body. Each prepare call returns false when the requested bytes lie outside the
 * loaded window.
 */
package de.dorrora.si3.connector.api.page

import de.dorrora.si3.common.{BBuffer, Hash, require, richerShortWrapper}
import de.dorrora.si3.connector.api.chunk.{ChunkFlags, ChunkHeader}

class PageBodyReader(val id: Int,
                     val buffer: BBuffer,
                     val offset: Int,
                     val size: Long) {
  def prepareFlags(chunk: ChunkHeader): Boolean = {
    prepareBuffer(chunk.offset, PageBodyHeaderAndFlagsSize)
  }
  def prepareBody(chunk: ChunkHeader, flags: ChunkFlags): Boolean = {
    val off = chunk.offset + PageBodyChunkHeaderSize + flags.bytes
    val need: Int = chunk.flags.bytesOnPage(chunk.bytesInData)
    // A false result is allowed only while the range still fits inside the page size; for example
    // off=100 and need=50 with size=120 fails the require instead of returning false.
    prepareBuffer(off, need) || { require(off + need <= size, s"Page body file seems to be corrupted. page=$id,chunk=${chunk.id},off=$off,need=$need,size=$size"); false }
  }
  private def prepareBuffer(absOffset: Int, need: Int): Boolean = {
    // Converts the absolute page offset into a buffer index; for example offset 4096 and absOffset
    // 4200 give pos 104, which is accepted only if 104 plus need is within the limit.
    val pos = absOffset - offset
    if((pos + need) <= buffer.limit() && pos >= 0) {
      buffer.position(pos)
      true
    } else
      false
  }
  def flags(chunk: ChunkHeader): ChunkFlags = {
    val m: Short = buffer.getShort()
    require(ChunkMagic == m, s"Chunk $id:${chunk.id}. Illegal magic found: $m")

    val chunkId: Short = buffer.getShort()
    require(chunk.id == chunkId, s"Chunk $id:${chunk.id}. Illegal chunk id found: $chunkId")

    require(
      chunk.hash.equalsToShorter(
        buffer.array,
        buffer.position(),
        ChunkShortHashSize),
      s"Chunk ${this.id}:${chunk.id}." +
        s" Illegal hash found: ${new Hash(buffer.get(ChunkShortHashSize)).string(10)}")
    // The hash comparison reads at an explicit index and leaves the position unchanged, so the
    // short hash is skipped by hand.
    buffer.position(buffer.position() + ChunkShortHashSize)

    val bytesInData: Int = buffer.getShort().toChunkSize
    require(chunk.bytesInData == bytesInData, s"Chunk ${this.id}:${chunk.id}. Illegal bytesInData found: $bytesInData")

    ChunkFlags.decode(this.buffer, bytesInData)
  }
  def body(chunk: ChunkHeader, flags: ChunkFlags): BBuffer = {
    // compute body on page bytes
    val onPage: Int = flags.bytesOnPage(chunk.bytesInData)

    // restrict the result to the body bytes, then restore the original limit
    val lim = buffer.limit()
    // The slice covers exactly the onPage bytes from the current position, and restoring the limit
    // keeps the rest of the window usable.
    val result = buffer.limit(buffer.position() + onPage).slice()
    buffer.limit(lim)
    result
  }
}
