package de.dorrora.si3.connector.api.page

import de.dorrora.si3.common.FixedIterator

import java.util.concurrent.CompletableFuture
import scala.concurrent.Future

/**
 * Reads page content files (the chunk list of a page), from the local pages or from a remote store.
 */
trait PageContentLoader {

  /**
   * With getLocal a local copy is read when there is one; without it the remote store is read.
   */
  def load(pageId: Int, getLocal: Boolean = true): PageContent

  def loadWithPath(pageId: Int, path: String): PageContent

  /**
   * local asks only the local pages, remote only the remote store; with neither both count.
   */
  def hasPage(id: Int, local: Boolean = false, remote: Boolean = false): Boolean

  /**
   * Every stored version of the page content (in the trash when isTrashIterating) with the path of
   * its body.
   */
  def iterPagesFor(pageId: Int, isTrashIterating: Boolean): FixedIterator[(PageContent, String)]

  def getPageBodyPath(pageId: Int): String

  def touch(pageId: Int): Unit

  def getFuturePageContent(pageId: Int): Future[PageContent]

  def getCompletableFuturePageContent(pageId: Int): CompletableFuture[PageContent]

  /**
   * Fetches the remote content into the local pages (replacing a local copy when replace is set)
   * and returns what is local afterwards.
   */
  def download(pageId: Int, replace: Boolean): Option[PageContent]
}
