/*
 * Prints the recorded corruption data for one object. If the corruptions directory has no entry
 * named by the id, it prints a notice. Otherwise it opens the object's reader and loads its
 * linkages from the corruption store. It prints the object id and the page and missed-chunk
 * counts, then the elapsed time, and closes the reader in a finally block.
 */
package de.dorrora.si3.toolkit.obj

import java.nio.file.Files

import de.dorrora.si3.common._
import de.dorrora.si3.common.util._
import de.dorrora.si3.connector.disk.obj._
import de.dorrora.si3.toolkit._

class ObjectCorruptionScan(id: String, isFullMode: Boolean) extends Tool.Runnable {

  override def apply(out: Output)(implicit conf: ToolkitConfig): Unit = {
    if (!Files.exists(conf.objectDataCorruptsDir.resolve(id))) {
      out(s"NO CORRUPTION DATA FOR OBJECT: '$id'")
    } else {
      val start = System.currentTimeMillis

      val reader = new DiskObjectReader.Factory()(conf).open(id)
      try {

      val corruptionStore = new DiskObjectCorruptionsStore.Impl()(conf)
      val linkages        = corruptionStore.load(id)

      out(s"OBJECT ID: ${reader.header.id}")
      out(s"CORRUPTIONS: ")
      out(s"PAGES COUNT: ${linkages.pages}")
      out(s"MISSED CHUNKS COUNT: ${linkages.chunks}")
      // Full mode adds each page with its comma-joined chunk ids.
      if (isFullMode) {
        for ((pageId, chunks) <- linkages.map) {
          out(s"PAGE: $pageId")
          out(s"CHUNKS: ${chunks.toArray.mkString(", ")}")
        }
      }

      val dur = System.currentTimeMillis - start
      out(s"PARSE DURATION: ${dur.humanDuration} ($dur)")

      } finally {
        reader.close()
      }
    }
  }

}
