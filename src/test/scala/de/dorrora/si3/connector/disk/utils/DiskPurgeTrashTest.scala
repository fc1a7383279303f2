/*
 * Checks the disk trash for pages. Body and content files are moved there under a timestamp, the
 * oldest version is recovered, and a purge then removes versions older than a cutoff unless the
 * page is recorded as corrupted. Page files hold plain strings, so each purged size can be traced
 * from the string lengths.
 */
package de.dorrora.si3.connector.disk.utils

import de.dorrora.si3.MainConfig
import de.dorrora.si3.connector.api.obj.{ObjectLock, ObjectsTrack}
import de.dorrora.si3.connector.api.page.{PageFilesTracker, PageTrack}
import de.dorrora.si3.connector.disk.obj.DiskObjectCorruptionsStore
import de.dorrora.si3.connector.disk.page.DiskPageCorruptionsStore
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.nio.file.Files
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import scala.collection.concurrent.TrieMap

class DiskPurgeTrashTest {

  @Test def pageGoesToTrashIsRecoveredAndOldTrashIsPurged(): Unit = {
    implicit val conf: MainConfig = MainConfig(Files.createTempDirectory("repo")).prepare()
    val trash = new DiskPurgeTrash(new PageTrack, new ObjectsTrack, new ObjectLock)
    def write(id: Int, body: String): Unit = {
      Files.writeString(conf.pageBodyPath(id), body)
      Files.writeString(conf.pageContentPath(id), body + "-content")
    }
    // Moves the pg body and the pgc content with the same timestamp, so together they form one
    // version that findOldestPageFileVersionTimestamp can pair.
    def toTrash(id: Int, when: Long): Unit = {
      trash.movePageToTrash(id, "pg", when)
      trash.movePageToTrash(id, "pgc", when)
    }

    write(5, "old")
    toTrash(5, 1000)
    write(5, "new")
    toTrash(5, 2000)
    val oldest = trash.findOldestPageFileVersionTimestamp(5)
    assertEquals("1000", oldest.timestamp)
    // The recovered body is the string old, so its returned size is 3.
    assertEquals(3L, trash.recoverBodyFromTrash(5, oldest.fullPgName, 0, isLocal = true))
    trash.recoverContentFromTrash(5, oldest.fullPgcName, 0, isLocal = true)
    assertEquals("old", Files.readString(conf.pageBodyPath(5)))

    // Sends the recovered old files back to the trash as version 5000, which lies past the purge
    // cutoff.
    toTrash(5, 5000)
    // page 6 is corrupted: its trash stays however old
    write(6, "bad")
    toTrash(6, 1000)
    val pageCorruptions = new DiskPageCorruptionsStore.Impl(new ConcurrentHashMap, (_: (Boolean, Boolean)) => ())
    // Recording page 6 as corrupted protects its 1000 version, which would otherwise be older than
    // the cutoff.
    pageCorruptions.persistSingle(6)
    val tracker = PageFilesTracker.Impl(TrieMap.empty, null)

    // The cutoff of 3000 falls between page 5's 2000 and 5000 versions, and force is false, so the
    // corruption record is honoured.
    val (purged, kept, _) = trash.purgePages(Instant.ofEpochMilli(3000), tracker, pageCorruptions, new DiskObjectCorruptionsStore.Impl(), force = false)
    // Only the 2000 version of page 5 is purged: new plus new-content is 3 + 11 = 14 bytes.
    assertEquals((("new".length + "new-content".length).toLong, 2), (purged, kept))
    assertEquals(Set("5.pg.5000", "5.pgc.5000", "6.pg.1000", "6.pgc.1000"),
      Files.list(conf.pageTrashDir).map(_.getFileName.toString).toArray.toSet)
  }
}
