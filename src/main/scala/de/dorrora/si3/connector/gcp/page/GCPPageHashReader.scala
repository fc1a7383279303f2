/*
 * Feeds each chunk hash of a page to a callback. When the local content file exists, the disk
 * reader does the reading; otherwise the full page is loaded through the content loader and its
 * chunks are walked in order.
 */
package de.dorrora.si3.connector.gcp.page

import java.nio.file.Files

import de.dorrora.si3.common.Hash
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.page.PageContentLoader
import de.dorrora.si3.connector.api.page.PageHashReader
import de.dorrora.si3.connector.disk.page.DiskPageHashReader

class GCPPageHashReader(contentLoader: PageContentLoader, disk: DiskPageHashReader)(implicit conf: RepoConfig)
    extends PageHashReader {
  override def read(pageId: Int, consume: Hash => Unit): Unit = {
    if (Files.exists(conf.pageContentPath(pageId))) {
      disk.read(pageId, consume)
    } else {
      val page = contentLoader.load(pageId)
      page.chunks.foreach(chunk => {
        consume(chunk.hash)
      })
    }
  }
}
