/*
 * Tests PageFilesTracker on the disk page iterator. A page listed with only its content but whole
 * when fetched again is kept and not marked corrupted. A page part without a time does not count
 * for modifiedSince. A flush that cannot write leaves the pages index file as it was.
 */
package de.dorrora.si3.connector.api.page

import de.dorrora.si3.MainConfig
import de.dorrora.si3.ServerTest.writePage
import de.dorrora.si3.connector.api.page.PageMetaInfoVersion1.{PageBodyMeta, PageContentMeta, PageMetaInfoV1}
import de.dorrora.si3.connector.disk.page.{DiskPageCorruptionsStore, DiskPageIterator}
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.nio.file.Files
import java.time.Instant
import scala.collection.concurrent.TrieMap

class PageFilesTrackerTest {

  /**
   * Each test instance gets its own freshly prepared repository.
   */
  implicit val conf: MainConfig = MainConfig(Files.createTempDirectory("repo")).prepare()

  @Test def aPageListedIncompleteButWholeOnItsRefetchIsNoLeftoverOfTheIndex(): Unit = {
    writePage(1)
    // the listing sees only the content of page 1, as while its body is still on its way
    val iterator = new DiskPageIterator() {
      override def getPagesMetaInfo(pagesIndexFilePagesCount: Option[Long]): TrieMap[Int, PageMetaInfoTrait] = {
        val listed = super.getPagesMetaInfo(pagesIndexFilePagesCount)
        // Setting pgMeta to null makes page 1 look as if it had only its content.
        listed.update(1, listed(1).asInstanceOf[PageMetaInfoV1].copy(pgMeta = null))
        listed
      }
    }
    // First writes an index that holds the whole page 1. Then loadPageFileTracker lists the pages
    // through the overridden iterator, sees page 1 incomplete, and fetches it again.
    PageFilesTracker.Impl(TrieMap(1 -> iterator.getPageMetaInfo(1)), iterator).flush()
    val corruptions = DiskPageCorruptionsStore.loadCorruptionPagesStore(_ => ())
    // The progress logger is built with null arguments and a callback that returns null.
    val tracker = PageFilesTracker.loadPageFileTracker(iterator, corruptions, PageFilesTracker.ProgressLogger(null, null, Left((_, _, _) => null)))
    assertTrue(tracker.isPageExist(1))
    assertFalse(corruptions.corruptedContains(1))
  }

  @Test def aPartWithoutItsTimeCountsAsUnmodifiedAndAFailedFlushKeepsTheIndex(): Unit = {
    val now = Instant.now()
    // Only the content part carries a time, now; the body's time is null.
    val meta = PageMetaInfoV1(1, None, PageContentMeta(1, None, Some(1), 100, now), PageBodyMeta(1, 10, null))
    val tracker = PageFilesTracker.Impl(TrieMap(1 -> meta), null)
    // A time just before now returns page 1 and a time just after returns nothing, so only the
    // content's time decides.
    assertEquals(List(1), tracker.modifiedSince(now.minusSeconds(1))._1.toList)
    assertEquals(Nil, tracker.modifiedSince(now.plusSeconds(1))._1.toList)

    // the body's missing time cannot be written, so the flush fails and the index stays as it was
    Files.write(conf.pagesIndexFile, Array[Byte](1, 2, 3))
    tracker.flush()
    assertArrayEquals(Array[Byte](1, 2, 3), Files.readAllBytes(conf.pagesIndexFile))
  }
}
