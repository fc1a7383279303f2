/*
 * Writes four-chunk pages through the disk page appenders on a temporary repository and reads them
 * back through the content loader, the body channel, the buffered chunk reader and the hash
 * reader. writePage is the shared setup. readRaw feeds a page's chunk headers to a buffered reader
 * built on the test's page store and post-read processor. The other two tests cover the page
 * iterator with its meta info and the modifier that rewrites a page without one of its chunks.
 */
package de.dorrora.si3.connector.disk.page

import de.dorrora.si3.{LoadEncryptionFactory, MainConfig}
import de.dorrora.si3.cache.AsyncPageStore
import de.dorrora.si3.common.{BBuffer, FixedIterator, Hash, Logging}
import de.dorrora.si3.connector.api.chunk.{AppendChunk, ChunkHeader, ChunkReader}
import de.dorrora.si3.connector.api.compress.Compression
import de.dorrora.si3.connector.api.page.{PageBodyHeaderAndFlagsSize, PageLock, PageTrack, pageContentSizeOf}
import de.dorrora.si3.connector.api.obj.{ObjectLock, ObjectsTrack}
import de.dorrora.si3.connector.disk.utils.DiskPurgeTrash
import de.dorrora.si3.connector.disk.chunk.DiskChunkReader
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.nio.file.Files
import java.security.MessageDigest
import java.time.Instant
import java.util.function.Consumer
import scala.collection.mutable.ListBuffer
import scala.concurrent.ExecutionContext
import scala.util.Random

class DiskPagesTest {

  private implicit val conf: MainConfig = MainConfig(Files.createTempDirectory("repo")).prepare()
  /**
   * Its currentPassHash is handed to the appenders and must come back on every loaded page and in
   * page meta info.
   */
  private val encryption = new LoadEncryptionFactory.Impl(Some("secret"))
  private val loader = new DiskPageContentLoader()
  private val bodies = new DiskPageBodyChannel.Factory()
  private val corruptions = DiskPageCorruptionsStore.loadCorruptionPagesStore(_ => ())
  private val pageStore = AsyncPageStore(loader, new PageTrack, corruptions, new PageLock.Impl)
  /**
   * One post-read processor, built on the same encryption, page store and corruption store, serves
   * every reader and the modification test.
   */
  private val ppp = ChunkReader.makePostReadProcessor(encryption, pageStore, corruptions)

  // chunks 1 to 4: compressible ones and random ones, which AES makes longer on the page
  private val raws = Vector(("abc" * 3000).getBytes, Random(1).nextBytes(5000), ("xyz" * 10).getBytes, Random(2).nextBytes(60000))

  /**
   * Chunk hashes are SHA-1 digests of the raw bytes, compared later with what the hash reader
   * returns.
   */
  private def sha1(a: Array[Byte]) = Hash(MessageDigest.getInstance("SHA-1").digest(a))

  /**
   * Appends the four chunks under ids 1 to 4 in order, adding each header to the content as its
   * body is written. It then closes the body before the content and returns the headers in write
   * order. The consumers are called with the page id, body first, as the first test asserts.
   */
  private def writePage(id: Int, bodyDone: Consumer[Int] = NoopConsumer, contentDone: Consumer[Int] = NoopConsumer): Vector[ChunkHeader] = {
    val appenders = new DiskPageAppenders.Factory(encryption.currentPassHash).create(id, bodyDone, contentDone)
    val headers = raws.zipWithIndex.map { case (raw, i) =>
      val c = AppendChunk(sha1(raw), BBuffer(raw), Compression(Some("high")), encryption.createEncryption())
      val h = appenders.body.appendWithId((i + 1).toShort, c)
      appenders.content.append(h)
      h
    }
    appenders.body.close(flush = true)
    appenders.content.close(flush = true)
    headers
  }

  /** the raw data of the chunks, read through the body channel by the buffered chunk reader */
  private def readRaw(id: Int, chunks: Vector[ChunkHeader]): Array[Byte] = {
    val reader = new DiskChunkReader.Factory(pageStore, ppp, bodies).createBuffered()(Logging.newLogger("TEST"))
    // The buffer is sized to the sum of the decoded data lengths, so the four chunks fill it
    // exactly.
    val buffer = BBuffer(chunks.map(_.bytesInData).sum)
    // An empty returned iterator means the reader consumed every header it was given.
    assertFalse(reader.read(id, FixedIterator.of(chunks.iterator, chunks.size), buffer).hasNext)
    // Clears the reader's state only after the buffer has been filled.
    reader.clear()
    buffer.array
  }

  @Test def appendedPagesAreReadBack(): Unit = {
    val done = ListBuffer.empty[String]
    val headers = writePage(5, id => done += s"pg $id", id => done += s"pgc $id")
    // Body and content appenders each report the page id once, in close order.
    assertEquals(List("pg 5", "pgc 5"), done.toList)

    val page = loader.load(5)
    assertEquals(4, page.length)
    assertTrue(page.passHash.get.equalsTo(encryption.currentPassHash.get))
    assertEquals(headers, page.chunks)
    // The content size is fixed by the chunk count through pageContentSizeOf(4), and the file on
    // disk must have exactly that size.
    assertEquals(pageContentSizeOf(4).toLong, page.pageSize)
    assertEquals(Files.size(conf.pageContentPath(5)), page.pageSize)
    // Checked on chunk 4, the 60000 random bytes: its size on the page exceeds its data length.
    assertTrue(headers(3).flags.bytesOnPage(headers(3).bytesInData) > headers(3).bytesInData)

    // every chunk header in the body file matches the content
    val channel = bodies.open(5)
    for (c <- page.chunks) {
      // Positions the body reader at the chunk with only PageBodyHeaderAndFlagsSize bytes to read,
      // which must be enough for prepareFlags.
      channel.updateReader(c, 0, Some(PageBodyHeaderAndFlagsSize))
      assertTrue(channel.reader.prepareFlags(c))
      assertEquals(c.flags, channel.reader.flags(c))
    }
    channel.close()

    assertArrayEquals(raws.flatten.toArray, readRaw(5, page.chunks))
    // a single chunk read twice into the buffer
    val reader = new DiskChunkReader.Factory(pageStore, ppp, bodies).createBuffered()(Logging.newLogger("TEST"))
    val twice = BBuffer(2 * raws(1).length)
    // Asks for chunk 2 twice in a row; the buffer is sized for two copies of its 5000 bytes and
    // must hold them back to back.
    assertEquals(0, reader.read(5, page.chunks(1), 2, twice, None))
    assertArrayEquals(raws(1) ++ raws(1), twice.array)
    reader.clear()

    val hashes = ListBuffer.empty[Hash]
    new DiskPageHashReader().read(5, hashes += _)
    // The hash reader returns the chunk hashes in write order, equal to the SHA-1 of each raw
    // chunk.
    assertEquals(raws.map(sha1(_).toString), hashes.map(_.toString))
  }

  @Test def iteratorListsPagesWithMetaInfo(): Unit = {
    writePage(5)
    writePage(9)
    // Page 9 keeps only its body file, and the stray notes.txt must never be listed as a page.
    Files.delete(conf.pageContentPath(9))
    Files.writeString(conf.pageDir.resolve("notes.txt"), "not a page")
    val iter = new DiskPageIterator()

    // get(-1) lists both pages, while get(8) leaves page 9 out.
    assertEquals(List(5, 9), iter.get(-1).toList)
    assertEquals(List(5), iter.get(8).toList)
    // Both pages were written moments before, so a bound one minute back includes them and one
    // minute ahead includes neither.
    assertEquals(List(5, 9), iter.modifiedSince(Instant.now().minusSeconds(60))._1.toList)
    assertTrue(iter.modifiedSince(Instant.now().plusSeconds(60))._1.isEmpty)

    val meta = iter.getPagesMetaInfo()
    assertEquals(Set(5, 9), meta.keySet.toSet)
    assertEquals(Some(4: Short), meta(5).pgcMeta.chunks)
    assertTrue(meta(5).pgcMeta.passHash.get.equalsTo(encryption.currentPassHash.get))
    assertEquals(pageContentSizeOf(4).toLong, meta(5).pgcMeta.size)
    assertEquals(Files.size(conf.pageBodyPath(5)), meta(5).pgMeta.size)
    // Page 9 has no content file, so its content meta is null while its body meta still gives the
    // body file size. A page that was never written gives null meta info.
    assertNull(meta(9).pgcMeta)
    assertEquals(Files.size(conf.pageBodyPath(9)), meta(9).pgMeta.size)
    assertNull(iter.getPageMetaInfo(42))

    // With no page checked yet the value is -1; a value once set is persisted, since a new
    // iterator reads 9 back.
    assertEquals(-1, iter.getLastCheckedPage)
    iter.setLastCheckedPage(9)
    assertEquals(9, new DiskPageIterator().getLastCheckedPage)
  }

  @Test def updateRemovingChunksLeavesTheRestReadable(): Unit = {
    writePage(5)
    val pageLock = new PageLock.Impl
    val modifier = new DiskPageModifier(loader, new DiskPageAppenders.Factory(encryption.currentPassHash),
      new DiskPurgeTrash(new PageTrack, new ObjectsTrack, new ObjectLock), bodies,
      encryption, new PageTrack, pageLock)(conf, ExecutionContext.global)
    val postTest = new DiskPagePostModificationTest(loader, bodies, ppp, corruptions, false, false)

    // Keeps chunks 1, 3 and 4 and drops chunk 2, the 5000 random bytes.
    val keep = loader.load(5).chunks.filter(_.id != 2)
    // The post-modification test reports Some(true), some bytes are freed, and the returned meta
    // already counts the three kept chunks.
    val (meta, (checked, freed)) = modifier.update(5, keep, ppp, postTest, rewriteContent = true)
    assertEquals(Some(true), checked)
    assertTrue(freed.get > 0)
    assertEquals(Some(3: Short), meta.pgcMeta.chunks)

    val page = loader.load(5)
    assertEquals(List(1, 3, 4), page.chunks.map(_.id.toInt).toList)
    // The remaining chunks decode to the concatenation of raws 0, 2 and 3, so dropping chunk 2
    // shifted nothing else.
    assertArrayEquals(raws(0) ++ raws(2) ++ raws(3), readRaw(5, page.chunks))
    // The rewrite leaves no file behind in the temporary pages directory.
    assertEquals(0L, Files.list(conf.tmpPagesDir).count())
    // Waiting on page 5 returns its id, so the update released the page lock.
    assertEquals(5, pageLock.waitForPage(5))
  }
}
