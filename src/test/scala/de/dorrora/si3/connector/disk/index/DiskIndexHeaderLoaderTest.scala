/*
 * Checks on a temporary repository that the disk index header loader creates a missing index file,
 * whose header takes the configured page and chunk limits with its last two fields zero, and reads
 * it back. It also checks that createNew writes a new header, keeps the previous file beside it
 * with an .old suffix, and that later loads return the new header.
 */
package de.dorrora.si3.connector.disk.index

import de.dorrora.si3.MainConfig
import de.dorrora.si3.connector.api.index.IndexHeader
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.nio.file.Files

class DiskIndexHeaderLoaderTest {

  @Test def loaderCreatesMissingIndexThenLoadsTheSameHeader(): Unit = {
    implicit val conf: MainConfig = MainConfig(Files.createTempDirectory("repo"))
    val loader = new DiskIndexHeaderLoader()

    val created = loader.load()
    assertEquals(IndexHeader(conf.indexMaxPages, conf.pageMaxChunks, 0, 0), created)
    assertTrue(Files.exists(conf.indexFile))
    // A second, fresh loader returns the same header, so the header came from the file and not
    // from state held by the first loader.
    assertEquals(created, new DiskIndexHeaderLoader().load())

    // a new index moves the old file aside and is what load reads from then on
    val bigger = loader.createNew(2 * conf.indexMaxPages)
    assertTrue(Files.exists(conf.indexFile.resolveSibling(conf.indexFile.getFileName.toString + ".old")))
    assertEquals(bigger, loader.load())
    assertEquals(2 * conf.indexMaxPages, loader.load().maxPages)
  }
}
