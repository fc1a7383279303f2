/*
 * Declares the page iteration interface, which combines page meta-info lookups with a stored
 * last-checked page number used as a stopping point.
 */
package de.dorrora.si3.connector.api

import de.dorrora.si3.common.FixedIterator
import de.dorrora.si3.connector.api.page.PageMetaInfoTrait

import java.time.Instant
import scala.collection.concurrent.TrieMap
import scala.collection.mutable

trait PageMetaInfoLoader {
  /**
   * Results come back as a concurrent TrieMap keyed by Int, and the optional count argument
   * defaults to None.
   */
  def getPagesMetaInfo(pagesIndexFilePagesCount: Option[Long] = None): TrieMap[Int, PageMetaInfoTrait]

  def getPageMetaInfoByModificationDate(tm: Instant): TrieMap[Int, PageMetaInfoTrait]

  def getPageMetaInfo(id: Int): PageMetaInfoTrait
}

trait PageCheckStoppingPointTracker {
  def getLastCheckedPage: Int
  def setLastCheckedPage(lastCheckedPage: Int): Unit
}

trait PageIterator extends PageMetaInfoLoader with PageCheckStoppingPointTracker{

  def get(maxPage: Int): FixedIterator[Int]

  def modifiedSince(tm: Instant): (FixedIterator[Int], mutable.HashSet[Int])

}
