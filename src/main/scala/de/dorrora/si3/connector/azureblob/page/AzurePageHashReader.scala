package de.dorrora.si3.connector.azureblob.page

import de.dorrora.si3.common.Hash
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.page.{PageContentLoader, PageHashReader}
import de.dorrora.si3.connector.disk.page.DiskPageHashReader

import java.nio.file.Files

class AzurePageHashReader(contentLoader: PageContentLoader, disk: DiskPageHashReader)(implicit conf: RepoConfig) extends PageHashReader {

  /**
    * read hash list of page with given id
    *
    * @param pageId  the id of the page to read from
    * @param consume a function that processes all hashes (in row)
    */
  override def read(pageId: Int, consume: Hash => Unit): Unit = {
    // A local content file takes priority. If no page exists locally or remotely, consume is never
    // called and nothing is raised.
    if (Files.exists(conf.pageContentPath(pageId)))
      disk.read(pageId, consume)
    else if (contentLoader.hasPage(pageId)) {
      for (chunk <- contentLoader.load(pageId).chunks) {
        consume(chunk.hash)
      }
    }
  }

}
