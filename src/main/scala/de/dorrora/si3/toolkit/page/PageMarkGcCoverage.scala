/*
 * Walks every page the iterator yields and loads each one. Each page's chunk ids are split by
 * parity into per-page bitsets: even ids go to map1 and odd ids to map2. It prints page and chunk
 * counts and an estimate of each map's memory. It then ORs the odd sets into map1 for pages
 * present there, and counts the pages and chunk ids left in map1.
 */
package de.dorrora.si3.toolkit.page

import de.dorrora.si3.toolkit.ToolkitConfig
import de.dorrora.si3.common.*
import de.dorrora.si3.common.util.Output
import de.dorrora.si3.connector.disk.page.{DiskPageContentLoader, DiskPageIterator}
import de.dorrora.si3.toolkit.Tool

import scala.collection.mutable

class PageMarkGcCoverage(defaultSize: Option[Int]) extends Tool.Runnable {

  override def apply(out: Output)(implicit conf: ToolkitConfig): Unit = {
    val loader = new DiskPageContentLoader()
    val pageIter = new DiskPageIterator()

    // Both maps are keyed by page id. A page with no chunk of a given parity is left out of that
    // map.
    val map1 = mutable.Map.empty[Int, mutable.BitSet]
    val map2 = mutable.Map.empty[Int, mutable.BitSet]

    var pages, chunks = 0L

    val iter = pageIter.get(-1)

    // With defaultSize set, the bitset is created with that capacity up front; otherwise it starts
    // empty and grows as ids are added.
    def newSet =
      if defaultSize.isDefined then new mutable.BitSet(defaultSize.get) else mutable.BitSet.empty

    val start = System.currentTimeMillis()

    iter.foreach { pageId =>
      val page = loader.load(pageId)

      val set1, set2 = newSet

      page.chunks.foreach { c =>
        chunks += 1
        if c.id % 2 == 0 then set1.add(c.id)
        else set2.add(c.id)
      }

      pages += 1
      if set1.nonEmpty then map1.put(pageId, set1)
      if set2.nonEmpty then map2.put(pageId, set2)
    }
    out(s"Done! Took ${(System.currentTimeMillis() - start).humanDuration}")
    out(s"Total pages $pages")
    out(s"Total chunks $chunks")

    out(s"Total size of map 1 ${sizeOf(map1)}")
    out(s"Total size of map 2 ${sizeOf(map2)}")

    map2.foreach { case (pageId, set2) =>
      map1.get(pageId) match
        // The |= updates set1 in place. Pages that only appear in map2 are not copied, so map2 is
        // unchanged and the second size print for it repeats the first.
        case Some(set1) => set1 |= set2
        case None       => // nothing to merge into
    }

    out(s"Total size of map ${sizeOf(map1)}")
    out(s"Total size of map ${sizeOf(map2)}")

    var newPages, newChunks = 0L
    // Counts only map1 entries, so the result excludes pages that hold odd chunk ids only.
    map1.foreach { case (_, set) =>
      newPages += 1
      newChunks += set.size
    }
    out(s"Pages $newPages and chunks $newChunks")
  }

  /**
   * Estimates memory as 4 bytes per key plus 8 bytes per Long word in each bitset. For example, a
   * set with 3 words counts 4 + 24 = 28 bytes; map overhead is not included.
   */
  private def sizeOf(map: mutable.Map[Int, mutable.BitSet]): String = {
    // BitSet keeps its words in a private field; read it to estimate the memory used
    val f = classOf[mutable.BitSet].getDeclaredField("elems")
    f.setAccessible(true)
    map
      .foldLeft(0L) { case (acc, (_, set)) =>
        acc + 4 + f.get(set).asInstanceOf[Array[Long]].length * 8
      }
      .humanSize
  }

}
