/*
 * Unit tests of common helpers. FileChannelBBuffer must read values that straddle its 10-byte
 * window and read correctly after a seek. Compression must round-trip data and reject unknown
 * names and ids. NumericState must merge and print its numeric fields while leaving out those
 * marked @ignore.
 */
package de.dorrora.si3.common

import de.dorrora.si3.common.util.NumericState
import de.dorrora.si3.connector.api.compress.{ChunkCompression, Compression, EmptyCompression, HighCompression}
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.nio.channels.FileChannel
import java.nio.file.{Files, StandardOpenOption}

class CommonTest {

  @Test def fileChannelBufferReadsAcrossRefillsAndSeeks(): Unit = {
    val f = Files.createTempFile("fcb", ".bin")
    // 1 + 8 + 4 + 2 = 15 bytes; flip sets the limit to 15.
    val out = BBuffer(64).put(1.toByte).putLong(0x0102030405060708L).putInt(42).putShort(7.toShort).flip()
    Files.write(f, out.array.take(out.limit()))
    // With a 10-byte window the long ends at position 9, and the int at 9 to 13 forces a refill.
    val b = new FileChannelBBuffer(FileChannel.open(f, StandardOpenOption.READ), 10)
    assertEquals(1, b.get())
    assertEquals(0x0102030405060708L, b.getLong())
    assertEquals(9L, b.position())
    assertEquals(42, b.getInt())
    assertEquals(7.toShort, b.getShort())
    assertFalse(b.hasRemaining())
    // Seeking back to 1 must read the long again from the file.
    b.position(1L)
    assertEquals(0x0102030405060708L, b.getLong())
    assertTrue(b.hasRemaining())
    b.close()
  }

  @Test def compressionRoundTripsAndRejectsUnknown(): Unit = {
    val raw = BBuffer(("abcdefgh" * 500).utf8bytes)
    val comp = Compression(Some("high"))
    val packed = comp(raw)
    // "abcdefgh" is 8 bytes, so 500 copies make 4000 bytes; repeated text packs to under 200.
    assertEquals(4000, raw.remaining)
    assertTrue(packed.remaining < 200)
    assertEquals(HighCompression, ChunkCompression(comp.chunk.id))
    // Decompression is given the original size, 4000.
    val back = Compression.decompress(comp.chunk, packed, 4000)
    assertEquals("abcdefgh" * 500, back.mkString)
    assertEquals(EmptyCompression, Compression(None).chunk)
    assertThrows(classOf[ServerException], () => Compression(Some("zip")))
    assertThrows(classOf[ServerException], () => ChunkCompression(7))
  }

  class Counters extends NumericState {
    var ok: Int = 0
    var bad: Long = 0
    @ignore var done: Int = 0
  }

  @Test def numericStateReadsFieldsButNotIgnoredOnes(): Unit = {
    val a = new Counters
    a.ok = 2; a.done = 5
    val b = new Counters
    b.ok = 1; b.bad = 3
    // merge adds b's fields into a: ok 2 + 1 = 3 and bad 0 + 3 = 3, while done stays out.
    a.merge(b)
    assertEquals("[ok=3,bad=3]", a.stringAll)
    b.bad = 0
    // With bad set to 0, only ok = 1 is printed, so fields at zero are left out.
    assertEquals("[ok=1]", b.stringIncremented)
    assertEquals(Map("ok" -> 3, "bad" -> 3L), a.toMap)
  }
}
