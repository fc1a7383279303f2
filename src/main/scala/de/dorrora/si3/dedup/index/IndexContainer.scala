/*
 * Resize hooks: grow the index, then release or clear the old one.
 */
package de.dorrora.si3.dedup.index

trait IndexContainer {
  def clearOldIndex(): Unit

  def increaseIndexSize(maxPages: Option[Int] = None): Unit

  def releaseOldIndex(): Unit
}
