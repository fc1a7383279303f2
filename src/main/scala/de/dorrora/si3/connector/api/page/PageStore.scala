/*
 * Declares storage of page contents by id, with blocking, async and uncached loads, updates,
 * clearing and shared-page tracking. Its chunk helpers load a page through get and turn absent
 * chunks into a ChunkNotFound failure through fail.
 */
package de.dorrora.si3.connector.api.page

import java.util.concurrent.CompletableFuture
import scala.concurrent.Future

import de.dorrora.si3.common.Hash
import de.dorrora.si3.common.Errors.ChunkNotFound
import de.dorrora.si3.common.fail
import de.dorrora.si3.connector.api.chunk.{ChunkHeader, MissingChunks}

trait PageStore {

  def find(id: Int): Option[PageContent]

  def get(id: Int): PageContent

  def getAsync(id: Int): CompletableFuture[PageContent]

  /**
   * Loads the page content from the store itself, past any cache.
   */
  def getAsyncPageNoCached(id: Int): Future[PageContent]

  def contains(id: Int): Boolean

  /**
   * Loads the whole page through get just to read its pass hash.
   */
  def pass(id: Int): Option[Hash] = get(id).passHash

  def update(id: Int): Unit

  def forceUpdate(id: Int): Unit

  def clear(id: Int): Unit

  def getSharedPage: Int

  def updateSharedPage(pageId: Int): Unit

  def getChunks(pageId: Int, from: Short, to: Short): Seq[ChunkHeader] = {
    get(pageId).findChunks(from, to) match {
      // The message carries the page id and the missing chunk ids.
      case Left(ls: MissingChunks) => fail(s"p:$pageId cs:$ls", ChunkNotFound)
      case Right(ls) => ls
    }
  }

  def getChunk(pageId: Int, id: Short): ChunkHeader =
    // The Short id widens to Int and goes through the binary-search lookup, so the loaded page
    // must pass its length check.
    get(pageId).findChunk(id) match {
      case Some(value) => value
      case None => fail(s"p:$pageId cs:[$id]", ChunkNotFound)
    }
  def getPageTrackerHolders: scala.List[String]
  def getCorruptedPagesList: scala.List[Int]
}
