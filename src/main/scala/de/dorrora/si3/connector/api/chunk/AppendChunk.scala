package de.dorrora.si3.connector.api.chunk

import de.dorrora.si3.common.{BBuffer, Hash, MaxChunkSize, require}
import de.dorrora.si3.connector.api.compress.{ChunkCompression, Compression, EmptyCompression}
import de.dorrora.si3.connector.api.encryption.Encryption
import de.dorrora.si3.connector.api.page.{ChunkMagic, ChunkShortHashSize, PageBodyChunkHeaderSize}

/**
 * defines an append chunk
 *
 * @param hash        [[Hash]] of chunk
 * @param flags       [[ChunkFlags]] (compression-type, encryption-type, flag-version)
 * @param bytesInData raw size of chunk
 * @param body        the data of the chunk as [[BBuffer]]
 */
case class AppendChunk(hash: Hash, flags: ChunkFlags, bytesInData: Int, body: BBuffer) {

  /**
   * @return "COMPRESSED" if chunk is compressed or "RAW" if not
   */
  def chunkType: String = if (flags.compression == EmptyCompression) "RAW" else "COMPRESSED"

  /**
   * @return size of body for the chunk
   */
  def chunkBodySize: Int = PageBodyChunkHeaderSize + flags.bytes + flags.bytesOnPage(bytesInData)

  /**
   * encode this chunk into the given ByteBuffer
   *
   * @param chunkId the chunk id this chunk gets in the page
   * @param buffer  the [[BBuffer]] to write the encoded data to
   * @return the [[BBuffer]] that was passed as buffer in, with the encoded chunk written into it
   */
  def encode(chunkId: Short, buffer: BBuffer): BBuffer = {
    // Writes only the header fields: magic, chunk id, the first ChunkShortHashSize bytes of the
    // hash and the raw size as a short. Flags and body are not written here.
    buffer.putShort(ChunkMagic)
      .putShort(chunkId)
      .put(hash, 0, ChunkShortHashSize)
      .putShort(bytesInData.toShort)
  }

}

object AppendChunk {

  /**
   * Create an AppendChunk from the given data
   *
   * @param hash    the fastHash for the data
   * @param data    the data (must not be manipulated after passing it here)
   * @param comp    the compression algo to use
   * @param encrypt the encryption to use
   * @return a new AppendChunk
   */
  def apply(hash: Hash, data: BBuffer, comp: Compression.CompInstance, encrypt: Encryption.Instance): AppendChunk = {
    val bytesInData: Int = data.remaining()
    require(bytesInData <= MaxChunkSize, s"Chunk raw size could not be greater than $MaxChunkSize")

    var finalBody = comp(data)
    var chunkComp: ChunkCompression = EmptyCompression
    // Compression is kept only if it saves more than CompressionOverhead bytes. Otherwise the raw
    // data is stored and chunkComp stays EmptyCompression, so chunkType reports "RAW".
    if (finalBody.remaining + ChunkFlags.CompressionOverhead < bytesInData) {
      chunkComp = comp.chunk
    } else {
      finalBody = data
    }

    // Encryption runs on whichever body was chosen above, so the flags record the encrypted size
    // as the size on page.
    finalBody = encrypt(finalBody, hash)

    new AppendChunk(
      hash,
      ChunkFlags.create(chunkComp, encrypt.chunk, finalBody.remaining),
      bytesInData,
      finalBody
    )
  }

}
