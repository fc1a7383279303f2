package de.dorrora.si3.legacy

import de.dorrora.si3.common.SetMut
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.obj.ObjectStore
import de.dorrora.si3.connector.disk.obj.DiskObjectReader
import de.dorrora.si3.connector.disk.page.DiskPageContentLoader
import de.dorrora.si3.dedup.index.Index

/**
 * Puts the chunks of every page a legacy object links to into the index, under that page. A
 * linked page the store does not hold is skipped.
 */
object LegacyObjectIndexer:
  def apply(objects: ObjectStore, index: Index)(implicit conf: RepoConfig): Unit =
    val readers = new DiskObjectReader.Factory()
    val linked = SetMut.empty[Int]
    for id <- objects.names(sorted = false) do
      val reader = readers.open(id, isAllowedToSetPosition = false)
      try reader.foreach(link => linked.add(link.pageId))
      finally reader.close()

    val loader = new DiskPageContentLoader()
    val held = linked.filter(loader.hasPage(_))
    for pageId <- held do loader.load(pageId).chunks.foreach(c => index.put(c.hash, pageId))
    Legacy.logger.info("Indexed {} pages linked by {} objects ({} missing)", held.size, objects.amount, linked.size - held.size)
