package de.dorrora.si3.connector.disk.page

import de.dorrora.si3.common.Hash
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.page.PageHashReader

/**
 * Pushes the chunk hashes of the page's content file in chunk order; a missing file fails with
 * PageNotFound.
 */
class DiskPageHashReader()(implicit conf: RepoConfig) extends PageHashReader {

  private val loader = new DiskPageContentLoader()

  def read(pageId: Int, consume: Hash => Unit): Unit =
    loader.load(pageId).chunks.foreach(c => consume(c.hash))
}
