/*
 * Streams a page's chunk hashes to a callback. It reads the local content file through the disk
 * reader when that file exists, and otherwise loads the page through the content loader. A page
 * found in neither place produces no calls.
 */
package de.dorrora.si3.connector.s3.page

import de.dorrora.si3.common.Hash
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.page.{PageContentLoader, PageHashReader}
import de.dorrora.si3.connector.disk.page.DiskPageHashReader

import java.nio.file.Files

class S3PageHashReader(contentLoader:PageContentLoader, disk:DiskPageHashReader)(implicit conf:RepoConfig) extends PageHashReader {
	override def read(pageId: Int, consume: Hash => Unit): Unit = {
		if(Files.exists(conf.pageContentPath(pageId))){
			disk.read(pageId, consume)
		} else if (contentLoader.hasPage(pageId)) {
			val page = contentLoader.load(pageId)
			for(chunk <- page.chunks){
				consume(chunk.hash)
			}
		}
	}
}
