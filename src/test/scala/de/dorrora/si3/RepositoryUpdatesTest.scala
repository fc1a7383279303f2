/*
 * Exercises the repository updates that Server.start runs: page fix 1 on a repository marked
 * 1.0.0, refusal of a malformed version string, and migration of a legacy repository. In the
 * migration the server indexes the pages and rewrites legacy object headers to version 2. Pages
 * are written directly with the disk page appenders and objects with the disk object appender.
 * Then a server is started and shut down, and the files left on disk are checked.
 */
package de.dorrora.si3

import de.dorrora.si3.common.{BBuffer, Hash, ServerException}
import de.dorrora.si3.connector.api.chunk.AppendChunk
import de.dorrora.si3.connector.api.compress.Compression
import de.dorrora.si3.connector.api.encryption.Encryption
import de.dorrora.si3.connector.api.obj.{LinkToChunkRange, LinkToSingleChunk, ObjectHeader, ObjectHeaderVersion2, ObjectHeaderVersionLegacy, ObjectLock, ObjectMetaMagic, ObjectsTrack}
import de.dorrora.si3.connector.api.page.PageTrack
import de.dorrora.si3.connector.disk.index.{DiskIndexBackend, DiskIndexHeaderLoader}
import de.dorrora.si3.connector.disk.obj.{DiskObjectAppender, DiskObjectReader}
import de.dorrora.si3.connector.disk.page.{DiskPageAppenders, DiskPageContentLoader}
import de.dorrora.si3.connector.disk.utils.DiskPurgeTrash
import de.dorrora.si3.dedup.index.Index
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.{Files, Path}
import java.security.MessageDigest
import scala.util.Try

object RepositoryUpdatesTest {
  /** a page of three chunks, written as the server writes pages; returns the chunk hashes */
  def writePage(id: Int)(implicit conf: MainConfig): Vector[Hash] = {
    // With no pass hash the page is written unencrypted. For each chunk the body entry is appended
    // first, and its result is appended to the content file.
    val appenders = new DiskPageAppenders.Factory(None).create(id)
    val hashes = (1 to 3).toVector.map { c =>
      // Each chunk is a distinct text repeated 100 times, e.g. "page 1 chunk 2 " gives 1500 bytes,
      // and its hash is the SHA-1 of those raw bytes.
      val raw = s"page $id chunk $c ".repeat(100).getBytes
      val h = Hash(MessageDigest.getInstance("SHA-1").digest(raw))
      appenders.content.append(appenders.body.appendWithId(c.toShort, AppendChunk(h, BBuffer(raw), Compression(None), Encryption.Empty)))
      h
    }
    // Both files are flushed on close, so a server started afterwards sees whole pages.
    appenders.body.close(flush = true)
    appenders.content.close(flush = true)
    hashes
  }
}

class RepositoryUpdatesTest {
  import RepositoryUpdatesTest.*

  /**
   * Skips the four-byte magic at the start of an object file and decodes the header version that
   * follows it.
   */
  private def versionOf(p: Path) = ObjectHeader.decodeVersion(BBuffer(Files.readAllBytes(p)).position(4))

  /** The version 2 header of an object file made legacy: its magic, no linked size; the offsets after it move back. */
  private def makeLegacy(p: Path, id: String): Unit = {
    val b = BBuffer(Files.readAllBytes(p))
    // end is where the version 2 header stops: the 4 magic bytes plus the header bytes this id
    // needs.
    val end = 4 + ObjectHeaderVersion2.headerBytes(id)
    // The 20 bytes after the header are read as a long, an int and a long, named cpo, cpt and kvo.
    val (cpo, cpt, kvo) = (b.position(end).getLong(), b.getInt(), b.getLong())
    // Rebuilds the file 8 bytes shorter. It writes both magics, then the header bytes from 8 up to
    // end minus 8 (dropping the 8 bytes just before end), then cpo and kvo each reduced by 8 with
    // cpt unchanged, then everything after those 20 bytes.
    Files.write(p, BBuffer(b.capacity() - 8).putInt(ObjectMetaMagic).putInt(ObjectHeaderVersionLegacy.magic)
      .put(b.array.slice(8, end - 8)).putLong(cpo - 8).putInt(cpt).putLong(kvo - 8).put(b.array.drop(end + 20)).array)
  }

  @Test def pageFix1RunsOnceOnARepositoryOfVersion100(): Unit = {
    val (root, _) = ServerTest.initRepo()
    implicit val conf: MainConfig = MainConfig(root)
    val hashes = writePage(1)
    Files.writeString(conf.versionFile, "1.0.0\n")
    // The file key changes when the body file is replaced by a new one, so comparing keys shows
    // whether the fix rewrote page 1.
    def fileKey = Files.readAttributes(conf.pageBodyPath(1), classOf[BasicFileAttributes]).fileKey()
    val written = fileKey

    // A start with hooks runs the updates, and afterwards the version file holds
    // Server.VSN_STRING.
    Server.start(root, hooks = true).shutdown(true)
    assertEquals(Server.VSN_STRING, RepositoryValidator.readVersionFile(conf.versionFile))
    val fixed = fileKey
    assertNotEquals(written, fixed)
    // The rewritten page still lists the same chunk hashes, in the same order.
    assertEquals(hashes.map(_.toString), new DiskPageContentLoader().load(1).chunks.map(_.hash.toString))

    // The second start finds the current version and runs no fix, so page 1 keeps the same file.
    Server.start(root, hooks = true).shutdown(true)
    assertEquals(fixed, fileKey)
  }

  @Test def aVersionWithoutDotsIsRefused(): Unit = {
    val (root, _) = ServerTest.initRepo()
    // "1x0x0" has no dots, so validate cannot split it into parts.
    Files.writeString(root.resolve("version.si3"), "1x0x0\n")
    val e = assertThrows(classOf[ServerException], () => RepositoryValidator.validate(MainConfig(root)))
    assertTrue(e.getMessage.contains("Illegal repository version"))
  }

  @Test def migrationIndexesThePagesAndRewritesLegacyObjects(): Unit = {
    val root = Files.createTempDirectory("legacy")
    // A free port and index.maxPages = 4 are set before prepare writes the rest of the settings.
    Files.writeString(root.resolve("last-run.conf"), s"http.port = ${ServerTest.freePort()}\nindex.maxPages = 4\n")
    implicit val conf: MainConfig = MainConfig(root).prepare()
    val pages = (1 to 3).map(id => id -> writePage(id))
    val appender = new DiskObjectAppender.Factory(new DiskPurgeTrash(new PageTrack, new ObjectsTrack, new ObjectLock))
      .create("obj1", overwrite = false, cpt = 100, onClose = (_: String) => (), replSource = None)
    val links = List(LinkToChunkRange(1, 1, 3), LinkToSingleChunk(3, 2))
    links.foreach(appender.append(_, 10, 10))
    appender.put("k", "v")
    appender.close()
    // obj1 gets two links and the value k = v, and then its header is turned into the legacy form.
    makeLegacy(conf.objectPath("obj1"), "obj1")
    assertEquals(ObjectHeaderVersionLegacy, versionOf(conf.objectPath("obj1")))
    // page 3 is not listed, only the object links to it
    Files.writeString(conf.migrationFile, "1\n2\n")

    val server = Server.start(root, hooks = true)
    // mode is -1 while the config cannot be read, so the loop below keeps waiting.
    def mode = Try(MainConfig(root).migrationMode).getOrElse(-1)
    try {
      val until = System.currentTimeMillis() + 20000
      // Polls every 100 ms, for up to 20 s, until migration mode drops to 0. The server is shut
      // down even if the wait throws.
      while (mode != 0 && System.currentTimeMillis() < until) Thread.sleep(100)
    } finally server.shutdown(true)
    assertEquals(0, mode)

    val index = Index.create(new DiskIndexHeaderLoader(), new DiskIndexBackend.Factory(), (_: Boolean) => ())
    // Every chunk hash of all three pages, page 3 included, must map to its own page in the index.
    for ((id, hashes) <- pages; h <- hashes) assertEquals(Some(id), index.get(h), s"page $id")
    assertEquals(ObjectHeaderVersion2, versionOf(conf.objectPath("obj1")))
    val reader = new DiskObjectReader.Factory().open("obj1")
    // Reads links until next gives None; they must equal the links written, in order.
    assertEquals(links, Iterator.continually(reader.next()).takeWhile(_.isDefined).map(_.get).toList)
    assertEquals(Some("v"), reader.valueOf("k"))
    reader.close()
  }
}
