/*
 * Holds an index's size and progress and converts it to and from a fixed binary layout; decode
 * checks the magic number, then reads the fields in the order encode writes them.
 */
package de.dorrora.si3.connector.api.index

import de.dorrora.si3.common
import de.dorrora.si3.common.BBuffer

case class IndexHeader(maxPages: Int, pageMaxChunks: Int, indexed: Long, lastPage: Int) {

  /**
   * The 1L forces Long multiplication, so large page counts cannot overflow Int.
   */
  val entries: Long = 1L*maxPages*pageMaxChunks

  override def toString = s"[maxPages: $maxPages, pagesMaxChunks: $pageMaxChunks]"

  /**
   * Writes 24 bytes (three ints, a long, an int), matching IndexHeaderSize, then rewinds so the
   * buffer is read from its start.
   */
  def encode: BBuffer =
    BBuffer(IndexHeaderSize)
      .putInt(IndexMagic)
      .putInt(maxPages)
      .putInt(pageMaxChunks)
      .putLong(indexed)
      .putInt(lastPage)
      .rewind()

  def isValid: Boolean = maxPages > 0 && pageMaxChunks > 0

}

object IndexHeader {
  def decode(buffer: BBuffer): IndexHeader = {
    val mgc = buffer.getInt()
    common.require(mgc == IndexMagic, s"Illegal index magic found: '$mgc'")
    val maxPages = buffer.getInt()
    val pageMaxChunks = buffer.getInt()
    val indexed = buffer.getLong()
    val lastPage = buffer.getInt()
    new IndexHeader(maxPages, pageMaxChunks, indexed, lastPage)
  }

  trait Loader {
    def createNew(maxPages: Int): IndexHeader
    def load(): IndexHeader
  }
}
