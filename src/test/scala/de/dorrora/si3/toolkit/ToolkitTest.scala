/*
 * Builds a repository on disk with the disk connector — pages 5 and 6 holding four chunks each and
 * an object "obj" of 24 links with two key-values — then runs the toolkit in a separate JVM and
 * checks the lines it writes to the -o file. JUnit creates a new instance per test, so each test
 * gets its own temporary repository. The `data` helper reads chunk bytes back through the body
 * channel, so tests of page rewrites can check the data that stays behind a header.
 */
package de.dorrora.si3.toolkit

import de.dorrora.si3.{LoadEncryptionFactory, MainConfig}
import de.dorrora.si3.common.{BBuffer, Hash, richerLongWrapper}
import de.dorrora.si3.connector.api.chunk.{AppendChunk, ChunkHeader, LinkageConsumer}
import de.dorrora.si3.connector.api.compress.Compression
import de.dorrora.si3.connector.api.obj.{LinkToChunkRange, LinkToChunkSegment, LinkToSingleChunk, ObjectHeader, ObjectLock, ObjectsTrack, RepetitiveLink}
import de.dorrora.si3.connector.api.page.{PageBodyHeaderAndFlagsSize, PageTrack}
import de.dorrora.si3.connector.disk.obj.{DiskObjectAppender, DiskObjectCorruptionsStore, DiskObjectReader}
import de.dorrora.si3.connector.disk.page.{DiskPageAppenders, DiskPageBodyChannel, DiskPageContentLoader}
import de.dorrora.si3.connector.disk.utils.DiskPurgeTrash
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.nio.file.{Files, Paths}
import java.security.MessageDigest
import java.time.Instant
import scala.jdk.CollectionConverters.*
import scala.util.Random

/** Runs each toolkit command as its users do, `Toolkit <repo> -o <out> ...`, on a repository the disk connector wrote. */
class ToolkitTest {

  private val root = Files.createTempDirectory("repo")
  private implicit val conf: MainConfig = MainConfig(root).prepare()
  // The config is written to the repository because the toolkit runs in another process and reads
  // the settings from there.
  conf.persistConfig()
  private val encryption = LoadEncryptionFactory(conf)

  // chunks 1 to 4 of every page; the first is stored compressed
  private val raws = Vector(("abc" * 3000).getBytes, Random(1).nextBytes(5000), ("xyz" * 10).getBytes, Random(2).nextBytes(6000))
  private def sha1(a: Array[Byte]) = Hash(MessageDigest.getInstance("SHA-1").digest(a))

  private def writePage(id: Int): Vector[ChunkHeader] = {
    // The page files are encrypted under the current pass hash of the repository's encryption.
    val appenders = new DiskPageAppenders.Factory(encryption.currentPassHash).create(id)
    val headers = raws.zipWithIndex.map { case (raw, i) =>
      // Only index 0 asks for "high" compression; the other three are stored raw.
      val c = AppendChunk(sha1(raw), BBuffer(raw), Compression(if (i == 0) Some("high") else None), encryption.createEncryption())
      // Chunk ids run 1 to 4, one above the index into raws.
      val h = appenders.body.appendWithId((i + 1).toShort, c)
      appenders.content.append(h)
      h
    }
    // Both files are flushed and closed so the toolkit process reads complete pages.
    appenders.body.close(flush = true)
    appenders.content.close(flush = true)
    headers
  }
  private val page5 = writePage(5)
  private val page6 = writePage(6)

  // 24 links of 10 bytes each, a checkpoint every 100 bytes
  private val links = (0 until 24).map(i => Vector(LinkToSingleChunk(5, 1), LinkToChunkRange(5, 2, 4), RepetitiveLink(6, 3, 6), LinkToChunkSegment(6, 2, 10, 20))(i % 4)).toList
  private def writeObject(id: String, values: Map[String, String]): ObjectHeader = {
    val appender = new DiskObjectAppender.Factory(new DiskPurgeTrash(new PageTrack, new ObjectsTrack, new ObjectLock))
      .create(id, overwrite = false, cpt = 100, onClose = (_: String) => (), replSource = None)
    // Each link counts 10 bytes, so the object is 24 × 10 = 240 bytes.
    links.foreach(appender.append(_, 10, 10))
    values.foreach { case (k, v) => appender.put(k, v) }
    appender.close()
  }
  private val obj = writeObject("obj", Map("k1" -> "v1", "k2" -> "v2"))

  /** the lines the command wrote to -o, and what it printed on the console */
  private def toolkit(args: String*): (List[String], String) = {
    val out = Files.createTempFile("out", ".txt")
    // The toolkit runs in a child JVM with this JVM's java binary and classpath, just like a
    // command line call.
    val cmd = List(Paths.get(System.getProperty("java.home"), "bin", "java").toString, "-cp", System.getProperty("java.class.path"),
      "de.dorrora.si3.toolkit.Toolkit", root.toString, "-o", out.toString) ++ args
    // stderr is merged into stdout, and the output is read to the end before waitFor, so a full
    // pipe cannot stall the child.
    val p = new ProcessBuilder(cmd.asJava).redirectErrorStream(true).start()
    val console = new String(p.getInputStream.readAllBytes())
    // The exit code must be 0 in every test, even the one with wrong arguments; the console output
    // is the failure message.
    assertEquals(0, p.waitFor(), console)
    (Files.readAllLines(out).asScala.toList, console)
  }

  /** the raw data of a chunk, read through the body channel, which checks the chunk's header */
  private def data(pageId: Int, c: ChunkHeader): Array[Byte] = {
    val channel = new DiskPageBodyChannel.Factory().open(pageId)
    // The reader is limited to the header and flags size plus the chunk's bytes on the page.
    channel.updateReader(c, 0, Some(PageBodyHeaderAndFlagsSize + c.flags.bytesOnPage(c.bytesInData)))
    assertTrue(channel.reader.prepareFlags(c))
    val flags = channel.reader.flags(c)
    assertTrue(channel.reader.prepareBody(c, flags))
    // Decompression uses the compression named in the flags and restores bytesInData bytes.
    val b = Compression.decompress(flags.compression, channel.reader.body(c, flags), c.bytesInData)
    channel.close()
    b.get(new Array[Byte](b.remaining), 0, b.remaining)
  }

  @Test def listPrintsEveryEntryOfTheObjectFolder(): Unit = {
    assertEquals(List("obj"), toolkit("object", "--list")._1)
  }

  @Test def objectScanPrintsHeaderLinksCheckpointsAndValues(): Unit = {
    val out = toolkit("object", "-f", "obj")._1
    val linksOffset = obj.linksOffset
    // The file bytes taken by the first n links, each encoded.
    def fileBytes(n: Int) = links.take(n).map(_.encode.remaining).sum
    val created = obj.created.toEpochMilli
    assertEquals(List("OBJECT ID: obj", s"CREATED: ${Instant.ofEpochMilli(created)} ($created)"), out.take(2))
    // Both sizes are the 240 bytes of 24 links of 10.
    assertEquals(List("OBJECT SIZE: 240 B (240)", "DEDUP SIZE: 240 B (240)", "LINKAGES: ",
      "SINGLE-LINK: page=5, 1", "RANGE-LINK: page=5, 2-4", "REPETITIVE: page=6, 3 X 6", "SEGMENT-LINK: page=6, 2, 10-20"), out.slice(3, 10))
    // Each checkpoint lies at linksOffset plus the encoded size of the links before it: 10 links
    // for 100 bytes, 20 for 200. TOTAL CHUNKS is 6×1 single + 6×3 for range 2-4 + 6×6 repetitive +
    // 6×1 segment = 66.
    assertEquals(List("CHECKPOINTS: ", s"0 -> $linksOffset", s"100 -> ${linksOffset + fileBytes(10)}", s"100 -> ${linksOffset + fileBytes(20)}",
      "KEY-VALUES: ", "k1 -> v1", "k2 -> v2", "EOF", "TOTAL CHECKPOINTS: 3", "TOTAL SINGLE LINKS: 6", "TOTAL RANGE LINKS: 6",
      "TOTAL REPETITIVE LINKS: 6", "TOTAL CHUNKS: 66", "TOTAL KEY-VALUES: 2"), out.slice(30, 44))
    assertTrue(out(44).startsWith("PARSE DURATION: "))
    // A missing object yields a single line, not a failed exit.
    assertEquals(List("NO SUCH OBJECT: 'nope'"), toolkit("object", "nope")._1)
  }

  @Test def corruptionScanPrintsTheStoredRecord(): Unit = {
    val corrupts = LinkageConsumer.empty
    corrupts.consume(LinkToChunkRange(5, 2, 4))
    corrupts.consume(LinkToSingleChunk(6, 1))
    new DiskObjectCorruptionsStore.Impl().persist("obj", corrupts)
    val out = toolkit("object", "corruptions", "-f", "obj")._1
    // the chunks as the store keeps them: one below the chunk id
    assertEquals(List("OBJECT ID: obj", "CORRUPTIONS: ", "PAGES COUNT: 2", "MISSED CHUNKS COUNT: 4"), out.take(4))
    // Page 5's range 2-4 becomes 1, 2, 3 and page 6's chunk 1 becomes 0, 4 chunks in all.
    // Comparing pairs as a set leaves the page order free.
    assertEquals(Set(List("PAGE: 5", "CHUNKS: 1, 2, 3"), List("PAGE: 6", "CHUNKS: 0")), out.slice(4, 8).grouped(2).toSet)
    assertTrue(out.last.startsWith("PARSE DURATION: "))
  }

  @Test def generatedCopiesOpenAndSeekLikeTheTemplate(): Unit = {
    // The command prints the new ids, the template id plus "-1" and "-2".
    assertEquals(List("obj-1", "obj-2"), toolkit("object", "--gen", "obj", "2")._1)
    for (id <- List("obj-1", "obj-2")) {
      val reader = new DiskObjectReader.Factory().open(id)
      assertEquals((id, 240L), (reader.header.id, reader.header.objectSize))
      assertEquals(links, Iterator.continually(reader.next()).takeWhile(_.isDefined).map(_.get).toList)
      // seek(150) lands on the checkpoint at 100, the last one not after 150, and the next link is
      // links(10), the first after 10 × 10 bytes.
      assertEquals(100L, reader.seek(150))
      assertEquals(Some(links(10)), reader.next())
      assertEquals(Some("v2"), reader.valueOf("k2"))
      reader.close()
    }
  }

  @Test def fix2GivesAnObjectWithoutKeyValuesItsOffsetAndMarkers(): Unit = {
    val linksOffset = writeObject("old", Map.empty).linksOffset
    val current = Files.readAllBytes(conf.objectPath("old"))
    // the layout before key-values: no key-value offset, no end marker after the checkpoints
    val (cpo, kvo) = (BBuffer(current).buf.getLong(linksOffset - 20), BBuffer(current).buf.getLong(linksOffset - 8))
    // Drops the 8-byte key-value offset and everything from 4 bytes before the key-value section
    // to the end.
    val old = current.take(linksOffset - 8) ++ current.slice(linksOffset, kvo.toInt - 4)
    // The checkpoints now start 8 bytes earlier, because the 8 bytes before them were removed.
    BBuffer(old).buf.putLong(linksOffset - 20, cpo - 8)
    Files.write(conf.objectPath("old"), old)

    // "obj" already has key-values and is skipped; only "old" is migrated.
    assertEquals(Set("ALREADY MIGRATED obj", "MIGRATED old", "MIGRATED: 1", "FAILED: 0", "SKIPPED: 1"), toolkit("object", "--fix-2")._1.toSet)
    // Migration must rebuild exactly the bytes the current appender writes.
    assertArrayEquals(current, Files.readAllBytes(conf.objectPath("old")))
    // The file as it was before migration goes to the object trash under a name starting with
    // "old.".
    assertEquals(1L, Files.list(conf.objectTrashDir).filter(_.getFileName.toString.startsWith("old.")).count())
  }

  @Test def pageScanPrintsChunksAndSizes(): Unit = {
    val out = toolkit("page", "5")._1
    val onPage = page5.map(c => c.flags.bytesOnPage(c.bytesInData))
    // RAW DATA TOTAL is 9000 + 5000 + 30 + 6000 = 20030 bytes, which is 19.56 kB at 1024 bytes to
    // the kB.
    assertEquals(List("PAGE                    5:", s"PASS HASH:              ${Hash.Zero}", "CHUNKS:                 4",
      s"  - COMP: 1,${page5(0).hash},data=9000,page=${onPage(0)}", s"  - RAW: 2,${page5(1).hash},data=5000,page=5000",
      s"  - RAW: 3,${page5(2).hash},data=30,page=30", s"  - RAW: 4,${page5(3).hash},data=6000,page=6000",
      "CONTENT FILE SIZE:      " + Files.size(conf.pageContentPath(5)).humanSize, "BODY FILE SIZE:         " + Files.size(conf.pageBodyPath(5)).humanSize,
      "RAW DATA TOTAL SIZE:    19.56 kB", "CHUNKS BODY TOTAL SIZE: " + onPage.sum.toLong.humanSize), out)
    // The repeated text of chunk 1 must shrink when compressed.
    assertTrue(onPage(0) < 9000)
    assertEquals(List("PAGE 9 IS MISSING"), toolkit("page", "9")._1)
  }

  @Test def gcCoverageCountsEvenAndOddChunksPerPage(): Unit = {
    val out = toolkit("page", "gc", "200")._1
    assertTrue(out.head.startsWith("Done! Took "))
    // per page 4 bytes and the 4 words of a 200 bit set
    assertEquals(List("Total pages 2", "Total chunks 8", "Total size of map 1 72 B", "Total size of map 2 72 B",
      "Total size of map 72 B", "Total size of map 72 B", "Pages 2 and chunks 8"), out.tail)
  }

  @Test def removeRewritesThePageWithoutTheChunks(): Unit = {
    // Removing chunks 2-3 keeps chunks 1 and 4.
    assertEquals(List("REMOVING 2 CHUNKS", "KEPT 2 CHUNKS:"), toolkit("page", "modify", "5", "remove", "2-3")._1)
    val page = new DiskPageContentLoader().load(5)
    assertEquals(List(1, 4), page.chunks.map(_.id.toInt).toList)
    assertEquals(List(page5(0).hash, page5(3).hash).map(_.toString), page.chunks.map(_.hash.toString).toList)
    // The kept chunks still read back their original data after the rewrite.
    assertArrayEquals(raws(0), data(5, page.chunks(0)))
    assertArrayEquals(raws(3), data(5, page.chunks(1)))
    // Both old page files, content and body, go to the page trash, their names starting with
    // "5.pg".
    assertEquals(2L, Files.list(conf.pageTrashDir).filter(_.getFileName.toString.startsWith("5.pg")).count())
    assertEquals(List("PAGE NOT FOUND: 9"), toolkit("page", "modify", "9", "remove", "1")._1)
  }

  @Test def breakRewritesThePageWithBrokenHeaders(): Unit = {
    val old = page6
    // Each byte of the first hash plus one, wrapping past 127.
    val hashUp = Hash(old(0).hash.array.map(b => (b + 1).toByte))
    // The flags h, b, o, i hit chunks 1 to 4 in turn: a new hash, 5000 - 10 = 4990 bytes in data,
    // the offset moved 2 bytes, id 4 changed to 5.
    assertEquals(List("BREAKING 4 CHUNK WITH FLAGS: [h,b,o,i]", s" - 1:${old(0).hash} NEW HASH -> $hashUp",
      s" - 2:${old(1).hash} NEW BYTES IN DATA -> 4990", s" - 3:${old(2).hash} NEW OFFSET -> ${old(2).offset + 2}",
      s" - 4:${old(3).hash} NEW ID -> 5", "DONE"), toolkit("page", "modify", "6", "break", "1-4")._1)
    val page = new DiskPageContentLoader().load(6).chunks
    assertEquals(List(1, 2, 3, 5), page.map(_.id.toInt).toList)
    // the data stays, the headers lie: a new hash, 10 bytes less, data read 2 bytes late
    assertEquals((hashUp.toString, 4990), (page(0).hash.toString, page(1).bytesInData))
    assertArrayEquals(raws(0), data(6, page(0)))
    assertArrayEquals(raws(1), data(6, page(1)))
    // Chunk 3 is read 2 bytes late, so its first 28 bytes are raws(2) from byte 2 on.
    assertArrayEquals(raws(2).drop(2), data(6, page(2)).take(28))
    assertArrayEquals(raws(3), data(6, page(3)))
  }

  @Test def wrongArgumentPrintsTheHelp(): Unit = {
    // "five" is not a page id and "volume" is not a command; both leave the -o file empty and
    // print the help on the console.
    for (args <- List(List("page", "five"), List("volume", "1"))) {
      val (out, console) = toolkit(args*)
      assertEquals(Nil, out)
      assertTrue(console.contains("usage: <path-to-repository> <command>"), console)
      assertTrue(console.contains("object --gen <templateId> <amount>"), console)
      assertTrue(console.contains("page modify <id> break <chunks> [flags]"), console)
    }
  }
}
