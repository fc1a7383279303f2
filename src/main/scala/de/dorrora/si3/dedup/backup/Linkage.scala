/*
 * Builds a link to a run of consecutive chunks on one page and encodes it as a segment, a single
 * chunk or a range.
 */
package de.dorrora.si3.dedup.backup

import de.dorrora.si3.connector.api.obj.{LinkToChunkRange, LinkToChunkSegment, LinkToSingleChunk, ObjectDataLinkage}
import de.dorrora.si3.connector.api.obj.SyntheticHelpfulClasses.SegmentOffsetData

/** Collects consecutive chunks of one page into a single object data linkage. */
class Linkage(
    val pageId: Int,
    val from: Short,
    var to: Short,
    var bytesInData: Int,
    var dedupBytes: Int,
    val segmentOffset: Option[SegmentOffsetData] = None
) {
  /**
   * to + 1 is an Int, so a run ending at Short.MaxValue never extends; runs with a segment offset
   * never extend.
   */
  def isNext(pid: Int, cid: Short): Boolean =
    pageId == pid && to + 1 == cid && segmentOffset.isEmpty

  def next(inData: Int, dedup: Int): Unit =
    to = (to + 1).toShort
    this.bytesInData += inData
    this.dedupBytes += dedup

  /**
   * from=4, to=4 encodes as a single chunk; after one next() it becomes the range 4..5.
   */
  def encode: ObjectDataLinkage = {
    if segmentOffset.isDefined then
      LinkToChunkSegment(
        pageId,
        from,
        segmentOffset.get.offsetFrom,
        segmentOffset.get.offsetTo
      )
    else if from == to then LinkToSingleChunk(pageId, from)
    else LinkToChunkRange(pageId, from, to)
  }
}
