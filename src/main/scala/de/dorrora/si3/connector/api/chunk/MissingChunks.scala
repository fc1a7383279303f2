package de.dorrora.si3.connector.api.chunk

import de.dorrora.si3.connector.api.chunk.MissingChunks.Chunks
import de.dorrora.si3.connector.api.obj.{LinkToChunkRange, LinkToSingleChunk, ObjectDataLinkage}

import scala.collection.mutable.ListBuffer

/**
 * Helper-Class to create a representation of missing chunks. Chunks are collapsed so that a serie of subsequent chunks
 * is merged into a `Range` and a missing single chunk into a `Single`
 *
 * @param chunks list of `Single` and `Range`
 */
class MissingChunks(val chunks: List[Chunks]) {
  override def toString: String = chunks.mkString("[", ",", "]")

  /**
   * encodes the current chunk collection as [[ObjectDataLinkage]] for a given `pageId`
   *
   * @param pageId pageId
   * @return sequence of ObjectDataLinkage
   */
  def toLinkages(pageId: Int): List[ObjectDataLinkage] = chunks.map {
    case x: MissingChunks.Single => LinkToSingleChunk(pageId, x.chunk)
    case x: MissingChunks.Range => LinkToChunkRange(pageId, x.from, x.to)
  }
}

/**
 * companion object to create collection of [[MissingChunks]]
 */
object MissingChunks {
  sealed trait Chunks

  /**
   * Defines a single chunk.
   *
   * @param chunk number of chunk
   */
  class Single(val chunk: Short) extends Chunks {
    override def toString: String = chunk.toString
  }

  /**
   * Defines a range of chunks that all are missing
   *
   * @param from minimum number of range (inclusive)
   * @param to   maximum number of range (inclusive)
   */
  class Range(val from: Short, val to: Short) extends Chunks {
    override def toString: String = s"$from-$to"
  }

  /**
   * create list of collapsed chunks
   *
   * @param iter iterator that provides the chunks as Ints
   * @return a new instance of [[MissingChunks]] that contains the collapsed chunks
   */
  def apply(iter: Iterator[Int]): MissingChunks = {
    val ls = ListBuffer[Chunks]()
    // The first element is taken unconditionally, so an empty iterator throws
    // NoSuchElementException.
    var start: Int = iter.next()
    var end: Int = start
    // Only a value exactly one above the current end extends the run. Duplicates, gaps or
    // descending values close it, e.g. 1,2,3,5 gives [1-3,5].
    iter.foreach(x =>
      if (end + 1 == x) end = x
      else {
        checkRange()
        start = x
        end = x
      }
    )
    // The last open run is closed only here, after the loop.
    checkRange()

    def checkRange(): Unit = {
      // A run of one value becomes a Single, never a one-element Range.
      if (end > start) ls.append(new MissingChunks.Range(start.toShort, end.toShort))
      else ls.append(new MissingChunks.Single(start.toShort))
    }

    new MissingChunks(ls.toList)
  }
}
