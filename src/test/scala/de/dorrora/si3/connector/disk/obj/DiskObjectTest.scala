/*
 * Exercises the disk object store on one temporary repository: an appender writes an object's
 * links and key-values, and the loader, the reader and the corruption store then read it back. The
 * appender factory is shared by the three tests, which use the distinct ids obj1, obj2 and obj3 so
 * they never see each other's files. The first test follows one object from append and close,
 * through listing and loading, to a reader that seeks by checkpoint and to value edits made
 * through the loader.
 */
package de.dorrora.si3.connector.disk.obj

import de.dorrora.si3.MainConfig
import de.dorrora.si3.common.{Errors, ServerException}
import de.dorrora.si3.connector.api.chunk.LinkageConsumer
import de.dorrora.si3.connector.api.obj.{LinkToChunkRange, LinkToSingleChunk, ObjectLock, ObjectsTrack}
import de.dorrora.si3.connector.api.page.PageTrack
import de.dorrora.si3.connector.disk.utils.DiskPurgeTrash
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.nio.file.Files
import scala.collection.mutable.ListBuffer

class DiskObjectTest {

  implicit val conf: MainConfig = MainConfig(Files.createTempDirectory("repo")).prepare()
  private val appenders = new DiskObjectAppender.Factory(new DiskPurgeTrash(new PageTrack, new ObjectsTrack, new ObjectLock))

  @Test def writtenObjectIsListedLoadedReadAndSeeks(): Unit = {
    val closed = ListBuffer.empty[String]
    val appender = appenders.create("obj1", overwrite = false, cpt = 100, onClose = (id: String) => closed += id, replSource = None)
    // Odd indices give single-chunk links and even ones give chunk ranges, so both link kinds
    // alternate over the 30 links, in the order the reader must return them.
    val links = (1 to 30).map(i => if (i % 2 == 0) LinkToChunkRange(i, 1, 3) else LinkToSingleChunk(i, 2)).toList
    // The object size of 300 asserted below comes from these 30 appends at 10 bytes each.
    links.foreach(appender.append(_, 10, 10))
    appender.put("k1", "v1")
    appender.put("k2", "v2")
    val header = appender.close()
    assertEquals(List("obj1"), closed.toList)

    val loader = new DiskObjectLoader()
    assertEquals(List("obj1"), loader.iterAll().toList)
    // The second value is the size of the file on disk, as opposed to the object's logical size of
    // 300.
    val (loaded, size) = loader.load("obj1")
    assertEquals((300L, header.created.toEpochMilli), (loaded.objectSize, loaded.created.toEpochMilli))
    assertEquals(Files.size(conf.objectPath("obj1")), size)

    val reader = new DiskObjectReader.Factory().open("obj1")
    // next gives None at the end, so reading until the first None collects every link in append
    // order.
    assertEquals(links, Iterator.continually(reader.next()).takeWhile(_.isDefined).map(_.get).toList)
    // checkpoints every 100 object bytes: 250 lands on the one at 200, where the 21st link starts
    assertEquals(200L, reader.seek(250))
    // listing the values leaves the reader where it was
    assertEquals(List("k1" -> "v1", "k2" -> "v2"), reader.getKeyValuesList().sorted)
    // links(20) is the 21st link, at object offset 200, so the seek position held across the value
    // listing.
    assertEquals(Some(links(20)), reader.next())
    assertEquals(Some("v2"), reader.valueOf("k2"))
    reader.close()

    assertEquals(Some("v1"), loader.getValue("obj1", "k1"))
    // setValue and clearValue return the pair they replace or remove, here the old v1 and v2, and
    // only k1 with v3 remains.
    assertEquals(Some("k1" -> "v1"), loader.setValue("obj1", "k1", "v3"))
    assertEquals(Some("k2" -> "v2"), loader.clearValue("obj1", "k2"))
    assertEquals(List("k1" -> "v3"), loader.listValues("obj1"))
  }

  @Test def existingObjectNeedsOverwriteAndThenGoesToTrash(): Unit = {
    appenders.create("obj2", overwrite = false, cpt = 100, onClose = (_: String) => (), replSource = None).close()
    // A second create for an existing id without overwrite fails with ObjectAlreadyExists.
    val e = assertThrows(classOf[ServerException], () => appenders.create("obj2", overwrite = false, cpt = 100, onClose = (_: String) => (), replSource = None))
    assertEquals(Errors.ObjectAlreadyExists, e.code)

    appenders.create("obj2", overwrite = true, cpt = 100, onClose = (_: String) => (), replSource = None).close()
    // With overwrite the existing file goes to the object trash directory under a name starting
    // with obj2., so exactly one such entry exists.
    assertEquals(1L, Files.list(conf.objectTrashDir).filter(_.getFileName.toString.startsWith("obj2.")).count())
  }

  @Test def corruptionRecordIsLoadedByANewStore(): Unit = {
    val corrupts = LinkageConsumer.empty
    corrupts.consume(LinkToChunkRange(7, 2, 4))
    corrupts.consume(LinkToSingleChunk(9, 1))
    new DiskObjectCorruptionsStore.Impl().persist("obj3", corrupts)

    val store = new DiskObjectCorruptionsStore.Impl()
    // A new store instance reads obj3's record from disk, so equal maps show that persist wrote
    // it.
    assertEquals(corrupts.map, store.load("obj3").map)
    assertTrue(store.getCorruptedObjects.contains("obj3"))
  }
}
