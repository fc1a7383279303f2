/*
 * Checks that the disk page counter starts at 0 and that nextPage returns one past the current
 * value: 0 gives 1, and setPage(41) gives 42. It also checks that only flush writes the value a
 * new counter resumes from.
 */
package de.dorrora.si3.connector.disk.page

import de.dorrora.si3.MainConfig
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.nio.file.Files

class DiskPageCounterTest {

  @Test def counterPersistsOnFlushAndResumes(): Unit = {
    implicit val conf: MainConfig = MainConfig(Files.createTempDirectory("repo"))
    val counter = new DiskPageCounter()
    assertEquals(0, counter.get())
    assertEquals(1, counter.nextPage())
    counter.setPage(41)
    assertEquals(42, counter.nextPage())
    // not flushed yet: a new counter starts from the file, which does not exist
    assertEquals(0, new DiskPageCounter().get())

    counter.flush()
    val resumed = new DiskPageCounter()
    assertEquals(42, resumed.get())
    assertEquals(43, resumed.nextPage())
  }
}
