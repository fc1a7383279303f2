/*
 * Tests the deduplication index on the disk backend: put and get until the index is full, removal
 * that must name the page, and the dirty flag. Each test builds a fresh temporary repository whose
 * config makes the index tiny, so a hundred puts are enough to fill it.
 */
package de.dorrora.si3.dedup.index

import de.dorrora.si3.MainConfig
import de.dorrora.si3.common.Hash
import de.dorrora.si3.connector.disk.index.{DiskIndexBackend, DiskIndexHeaderLoader}
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.nio.file.Files
import java.security.MessageDigest

class IndexTest {

  /** an index of 8 slots over the disk backend, two probes per hash */
  private def index() = {
    val root = Files.createTempDirectory("repo")
    Files.writeString(root.resolve("last-run.conf"), "index.maxPages = 1\npageMaxChunks = 8\nindex.maxRetries = 2\nindex.reindexDisabled = true\n")
    implicit val conf: MainConfig = MainConfig(root).prepare()
    // The last argument is a callback on a Boolean that does nothing here.
    Index.create(new DiskIndexHeaderLoader(), new DiskIndexBackend.Factory(), (_: Boolean) => ())
  }

  /**
   * SHA-1 over the big-endian bytes of i, so each i gives a different 20-byte hash.
   */
  private def hash(i: Int) = Hash(MessageDigest.getInstance("SHA-1").digest(BigInt(i).toByteArray))

  @Test def whatPutStoresGetFindsUntilTheIndexIsFull(): Unit = {
    val idx = index()
    // put returns whether it stored the hash, so `stored` keeps only the accepted numbers.
    val stored = (1 to 100).filter(i => idx.put(hash(i), i))
    for (i <- stored) assertEquals(Some(i), idx.get(hash(i)), s"hash $i")
    // hashes past the full probes are refused, not stored where get does not look
    assertTrue(stored.size < 100 && stored.size <= 8, stored.toString)
    // indexed must count exactly the accepted puts.
    assertEquals(stored.size.toLong, idx.indexed)
  }

  @Test def removeNeedsTheSamePage(): Unit = {
    val idx = index()
    assertTrue(idx.put(hash(1), 7))
    // A second put of a stored hash is refused and keeps the first page, 7.
    assertFalse(idx.put(hash(1), 8))
    // Removing under the wrong page (8) leaves the entry in place.
    idx.remove(hash(1), 8)
    assertEquals(Some(7), idx.get(hash(1)))
    idx.remove(hash(1), 7)
    assertEquals(None, idx.get(hash(1)))
    assertEquals(0L, idx.indexed)
  }

  @Test def setDirtySetsTheFlag(): Unit = {
    val idx = index()
    // The test expects each call to return the value it was given.
    assertTrue(idx.setDirty(true))
    assertFalse(idx.setDirty(false))
  }
}
