package de.dorrora.si3.connector.api

import de.dorrora.si3.connector.api.chunk.ChunkFlags
import de.dorrora.si3.common.{require as srequire, *}

package object page {

  lazy val MagicSize = 2
  lazy val ChunkMagic: Short = 0x6b0d

  lazy val ChunkIdSize = 2
  lazy val ChunkHashSize = 20
  lazy val ChunkShortHashSize = 8
  lazy val ChunkOffsetSize = 4

  lazy val BytesInDataSize = 2

  /**
   * 2 + 2 + 8 + 2 = 14 bytes; only the first 8 of the 20 hash bytes are stored per body chunk.
   */
  lazy val PageBodyChunkHeaderSize: Int =
    0 +
      MagicSize + // 0x6b0d - check
      ChunkIdSize + // chunk id - check
      ChunkShortHashSize + // first 8 bytes of chunk hash - check
      BytesInDataSize // 2 bytes data length

  lazy val PageBodyHeaderAndFlagsSize: Int =
    PageBodyChunkHeaderSize +
      ChunkFlags.MaxSize

  lazy val MaxSingleChunkBodySize: Int =
    MaxChunkSize +
      PageBodyHeaderAndFlagsSize

  lazy val PageContentMagic: Short = 0x6ead.toShort

  lazy val PageContentMagicOld: Short = 0x6eac.toShort

  lazy val PageContentHeaderSize = 128

  /**
   * One entry in the content file: 2 + 20 + 4 + 2 = 28 bytes plus the flags' maximum size.
   */
  lazy val PageContentChunkSize: Int =
    0 +
      ChunkIdSize + // chunk id
      ChunkHashSize + // chunk hash
      ChunkOffsetSize + // pos in content file
      BytesInDataSize + // chunk body size in content file
      ChunkFlags.MaxSize // chunk flags

  /**
   * Example: 3 chunks take 128 + 3 * PageContentChunkSize bytes, the header counted once.
   */
  @inline def pageContentSizeOf(chunks: Int) =
    PageContentHeaderSize + PageContentChunkSize * chunks

  /**
   * Only the current magic passes; PageContentMagicOld fails this check too.
   */
  @inline def checkPageContentMagic(pageId: Int, mgc: Short): Unit =
    srequire(
      mgc == PageContentMagic,
      s"Illegal page p:$pageId magic found $mgc, required $PageContentMagic"
    )

  lazy val PageBodyChunkHeader = 18
}
