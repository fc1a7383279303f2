/*
 * Holds one page's chunk headers together with its id, chunk count, optional pass hash and size,
 * and finds chunks by id, by hash or as an inclusive id range. Lookups by id depend on the vector
 * being sorted by id and on length equalling its size. The companion builders set length from the
 * vector so that second rule holds.
 */
package de.dorrora.si3.connector.api.page

import de.dorrora.si3.common.Hash
import de.dorrora.si3.connector.api.chunk.{ChunkHeader, MissingChunks}

case class PageContent(id: Int, length: Short, passHash: Option[Hash], chunks: Vector[ChunkHeader], pageSize: Long = 0L) {

  def findChunk(id: Int): Option[ChunkHeader] = {
    // Throws IllegalArgumentException before searching when length and the vector size disagree.
    require(this.length == chunks.size.toShort, s"Different length: $length and chunks size: ${chunks.size}")

    // chunks are ordered by id, so the lookup can bisect the vector
    def binarySearch(low: Int, high: Int): Option[ChunkHeader] =
      if (high < low)
        None
      else {
        // For ids 1,2,3 and id 2, the first mid is (0+3)/2 = 1, which holds id 2.
        val mid = (low + high) / 2
        val c = chunks(mid)
        if (c.id > id)
          binarySearch(low, mid - 1)
        else if (c.id < id)
          binarySearch(mid + 1, high)
        else
          Some(c)
      }

    // Ids below the first or above the last return None without searching.
    if (chunks.isEmpty || chunks(0).id > id || chunks(this.length - 1).id < id)
      None
    else
      binarySearch(0, this.length)
  }

  /**
   * Linear scan that returns the first chunk whose hash matches.
   */
  def findChunk(hash: Hash): Option[ChunkHeader] = chunks.find(_.hash equalsTo hash)

  def findChunks(from: Short, to: Short): Either[MissingChunks, Seq[ChunkHeader]] = {
    val found = chunks.view.dropWhile(_.id < from).takeWhile(_.id <= to).toVector

    // For from 2, to 4 with ids 2 and 4 found, size 2 is not 3, so Left lists id 3.
    if (found.size == to - from + 1)
      Right(found)
    else {
      val set = found.map(_.id).toSet
      val iter = (from.toInt to to).iterator filterNot (x => set.contains(x.toShort))
      Left(MissingChunks(iter))
    }
  }
}

object PageContent {
  def apply(id: Int, chunks: Vector[ChunkHeader], passHash: Option[Hash]): PageContent =
    new PageContent(id, chunks.size.toShort, passHash, chunks)

  def apply(id: Int, chunks: Vector[ChunkHeader], passHash: Option[Hash], pageSize: Long): PageContent =
    new PageContent(id, chunks.size.toShort, passHash, chunks, pageSize)
}
