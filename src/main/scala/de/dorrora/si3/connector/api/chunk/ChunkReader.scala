package de.dorrora.si3.connector.api.chunk

import de.dorrora.si3.common.Errors.RequirementsFailed
import de.dorrora.si3.common.{BBuffer, FixedIterator, Hash, fail}
import de.dorrora.si3.connector.api.compress.Compression
import de.dorrora.si3.connector.api.encryption.{Encryption, NoCipher}
import de.dorrora.si3.connector.api.obj.SyntheticHelpfulClasses.SegmentOffsetData
import de.dorrora.si3.connector.api.page.{PageCorruptionsStore, PageStore}

import java.security.MessageDigest

/**
 * Reads the raw (decrypted, uncompressed) data of chunks into a buffer.
 */
trait ChunkReader {

  /**
   * Reads the chunk n times into the buffer (only the segment's bytes when segmentData is given).
   *
   * @return how many of the n reads were not done because the buffer is full
   */
  def read(pageId: Int, chunk: ChunkHeader, n: Int, buffer: BBuffer, segmentData: Option[SegmentOffsetData]): Int

  /**
   * Reads the chunks one after another into the buffer while they fit whole.
   *
   * @return the chunks not read yet
   */
  def read(pageId: Int, chunks: FixedIterator[ChunkHeader], buffer: BBuffer): FixedIterator[ChunkHeader]

  /** The next chunk body read leaves out its first bytes. */
  def skipBytesOnNextRead(bytes: Int): Unit

  def bytesToSkip: Int

  /** Forgets the open page and any cached chunk. */
  def clear(): Unit
}

object ChunkReader {

  /**
   * Turns a chunk body as stored on the page into the raw data of the chunk.
   */
  trait PostReadProcessor {

    /**
     * Decrypts with the key of passHash (the page's pass hash from the page store when None),
     * decompresses to bytesInData bytes and, with checkHash, compares the result with the chunk
     * hash: a mismatch marks the page as corrupted and fails with RequirementsFailed.
     *
     * @return the raw data; the position of the returned buffer is not moved by the check
     */
    def process(pageId: Int, chunk: ChunkHeader, bytesInData: Int, body: BBuffer, passHash: Option[Hash],
                checkHash: Boolean = true): BBuffer
  }

  def makePostReadProcessor(encryption: Encryption.Factory, pageStore: PageStore,
                            pageCorruptionsStore: PageCorruptionsStore): PostReadProcessor = new PostReadProcessor {

    override def process(pageId: Int, chunk: ChunkHeader, bytesInData: Int, body: BBuffer, passHash: Option[Hash],
                         checkHash: Boolean): BBuffer = {
      val decrypted = chunk.flags.cipher match {
        case NoCipher => body
        case cipher =>
          val hash = passHash.orElse(pageStore.pass(pageId))
            .getOrElse(fail(s"Chunk p:$pageId c:${chunk.id} is encrypted, but the page has no pass hash"))
          encryption.createDecryption(hash, cipher)(body, chunk.hash)
      }
      val raw = Compression.decompress(chunk.flags.compression, decrypted, bytesInData)

      if (checkHash) {
        val md = MessageDigest.getInstance("SHA-1")
        md.update(raw.duplicate().buf)
        val found = Hash(md.digest())
        if (!chunk.hash.equalsTo(found)) {
          pageCorruptionsStore.persistSingle(pageId)
          fail(s"Chunk p:$pageId c:${chunk.id} - illegal hash found. Expected ${chunk.hash.string()}, found ${found.string()}",
            RequirementsFailed)
        }
      }
      raw
    }
  }
}
