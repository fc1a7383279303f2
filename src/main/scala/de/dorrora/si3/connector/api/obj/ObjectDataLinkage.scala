/*
 * Encodes and decodes the ways object data points into pages: one chunk, a repeated chunk, a range
 * of chunks, or a byte segment inside a chunk. Each linkage's encode writes a one-byte magic from
 * LinkageMeta, then the page id, then its own fields, and rewinds the buffer. The page id takes
 * two bytes when it is below MaxShort and four bytes otherwise. Decoding runs the other way:
 * ObjectDataLinkage.apply takes a magic byte that was read separately, maps it to a LinkageMeta,
 * and reads the remaining fields in the same order.
 */
package de.dorrora.si3.connector.api.obj

import de.dorrora.si3.common.{BBuffer, Errors, MaxShort, ReadableBBuffer, fail, richerShortWrapper}
import de.dorrora.si3.connector.api.obj.ObjectDataLinkage.LinkageMeta

/** Trait for all possible [[de.dorrora.si3.connector.api.Page]] linkages.
  */
sealed trait ObjectDataLinkage {
  def pageId : Int
  def encode : BBuffer
}

/** Companion object for all possible [[de.dorrora.si3.connector.api.Page]] linkages.
  *
  */
object ObjectDataLinkage {

   /**
    * The magic byte is passed apart from the buffer, so the buffer must already sit just after it;
    * an unknown byte fails in LinkageMeta.apply before any field is read.
    */
   def apply(buffer : ReadableBBuffer, lm : Byte) : ObjectDataLinkage =
     decode(LinkageMeta(lm), buffer)

  /**
   * The Short and Int variants of each kind differ only in how wide the page id is; the two-byte
   * form is widened with toUnsignedInt. Field order must mirror the matching encode method.
   */
  private[obj] def decode(meta: LinkageMeta, buffer: ReadableBBuffer): ObjectDataLinkage =
    meta match {
      case LinkageMeta.SingleShort | LinkageMeta.SingleInt =>
        val pageId = if (meta == LinkageMeta.SingleShort)
          buffer.getShort().toUnsignedInt
        else buffer.getInt()
        val chunk = buffer.getShort()
        LinkToSingleChunk(pageId, chunk)
      case LinkageMeta.RangeShort | LinkageMeta.RangeInt =>
        val pageId = if (meta == LinkageMeta.RangeShort)
          buffer.getShort().toUnsignedInt
        else buffer.getInt()
        val from = buffer.getShort()
        val to = buffer.getShort()
        LinkToChunkRange(pageId, from, to)
      case LinkageMeta.RepShort | LinkageMeta.RepInt =>
        val pageId = if (meta == LinkageMeta.RepShort)
          buffer.getShort().toUnsignedInt
        else buffer.getInt()
        val chunk = buffer.getShort()
        // The count is written as n.toShort by RepetitiveLink.encode and widened back here with
        // toUnsignedInt.
        val n = buffer.getShort().toUnsignedInt
        RepetitiveLink(pageId, chunk, n)
      case LinkageMeta.SegmentShort | LinkageMeta.SegmentInt =>
        val pageId = if (meta == LinkageMeta.SegmentShort)
          buffer.getShort().toUnsignedInt
        else buffer.getInt()
        val chunkId = buffer.getShort()
        val offsetFrom = buffer.getInt()
        val offsetTo = buffer.getInt()
        LinkToChunkSegment(pageId, chunkId, offsetFrom, offsetTo)
    }

  /**
   * size is the full encoded length including the magic byte; buffer allocates exactly that many
   * bytes and writes the magic first, leaving the rest to the encoder.
   */
  abstract sealed class LinkageMeta(val magic : Byte) {
    def size : Int
    def buffer: BBuffer =
      BBuffer(size).put(magic)
    /**
     * Bytes that follow the magic, e.g. 4 for SingleShort, whose size is 5.
     */
    def readSize : Int = size - 1
  }

  object LinkageMeta {
    /**
     * Reverses magic: bytes 100 to 107 select the eight variants, and any other byte fails with
     * ObjectInvalidLinkage.
     */
    def apply(b: Byte) : LinkageMeta =
      b match {
        case 100 => SingleShort
        case 101 => SingleInt
        case 102 => RangeShort
        case 103 => RangeInt
        case 104 => RepShort
        case 105 => RepInt
        case 106 => SegmentShort
        case 107 => SegmentInt
        case _ => fail(s"unknown magic '$b'", Errors.ObjectInvalidLinkage)
      }

    abstract sealed class SingleMeta(magic: Byte, override val size: Int)
    extends LinkageMeta(magic)
    /**
     * 5 = magic 1 + page id 2 + chunk id 2; the Int form is 7 because its page id takes 4.
     */
    object SingleShort extends SingleMeta(100, 5)
    object SingleInt extends SingleMeta(101, 7)

    abstract sealed class RangeMeta(magic : Byte, override val size : Int)
    extends LinkageMeta(magic)
    /**
     * 7 = magic 1 + page id 2 + two chunk ids of 2 each; 9 with a four-byte page id.
     */
    object RangeShort  extends RangeMeta(102,7)
    object RangeInt extends RangeMeta(103, 9)

    abstract sealed class RepMeta(magic : Byte, override val size : Int)
    extends LinkageMeta(magic)
    /**
     * 7 = magic 1 + page id 2 + chunk id 2 + count 2; 9 with a four-byte page id.
     */
    object RepShort extends RepMeta(104, 7)
    object RepInt extends RepMeta(105, 9)

    abstract sealed class SegmentMeta(magic: Byte, override val size: Int)
    extends LinkageMeta(magic)
    /**
     * 13 = magic 1 + page id 2 + chunk id 2 + two Int offsets of 4 each; 15 with a four-byte page
     * id.
     */
    object SegmentShort
    extends SegmentMeta(106, 13)
    object SegmentInt extends SegmentMeta(107, 15)
  }
}

/** Link to a single [[de.dorrora.si3.connector.impl.DefaultChunk]].
  *
  * @see [[de.dorrora.si3.connector.impl.DefaultChunk]]
  */
case class LinkToSingleChunk(pageId : Int, chunkId : Short) extends ObjectDataLinkage {
  override def encode : BBuffer = {
    // Comparing against MaxShort picks both the page id width and the magic, so decode can tell
    // from the magic alone which width to read.
    val buffer = if (pageId < MaxShort)
      LinkageMeta.SingleShort.buffer
      .putShort(pageId.toShort)
    else LinkageMeta.SingleInt.buffer
      .putInt(pageId)
    // The buffer is rewound after the last field, so callers receive it from the magic byte
    // onward.
    buffer.putShort(chunkId).rewind()
  }
}

/** Link to nth of a single [[de.dorrora.si3.connector.impl.DefaultChunk]].
  */
case class RepetitiveLink(pageId : Int, chunkId: Short, n : Int)
extends ObjectDataLinkage {
  /**
   * Same layout as LinkToSingleChunk with a two-byte count appended after the chunk id.
   */
  def encode: BBuffer = {
    val buffer = if (pageId < MaxShort) LinkageMeta.RepShort.buffer
      .putShort(pageId.toShort)
    else LinkageMeta.RepInt.buffer
      .putInt(pageId)

    buffer.putShort(chunkId)
      .putShort(n.toShort).rewind()
  }
}

object SingleChunkLinkageMatcher {
  /**
   * Lets callers match both single-chunk forms alike by treating LinkToSingleChunk as a repetition
   * with count 1; ranges and segments yield None.
   */
  def unapply(arg: ObjectDataLinkage): Option[(Int, Short, Int)] =
    arg match {
      case LinkToSingleChunk(p,c) => Some((p,c,1))
      case RepetitiveLink(p,c,n) => Some((p,c,n))
      case _ => None
    }
}

/** Link to specific byte range in set of [[de.dorrora.si3.connector.impl.DefaultChunk]]s.
  *
  * If both a equal this link links to a byte range within a [[de.dorrora.si3.connector.impl.DefaultChunk]]
  */
case class LinkToChunkRange(pageId : Int, fromChunkId : Short, toChunkId : Short)
extends ObjectDataLinkage {
  /**
   * Writes fromChunkId before toChunkId, the order in which decode reads them back.
   */
  def encode : BBuffer = {
    val buffer = if (pageId < MaxShort) LinkageMeta.RangeShort.buffer
      .putShort(pageId.toShort)
    else LinkageMeta.RangeInt.buffer
      .putInt(pageId)
    buffer.putShort(fromChunkId)
      .putShort(toChunkId).rewind()
  }
}

/** Link to a data segment.
  *
  * @param pageId     Id of [[de.dorrora.si3.connector.api.Page]]
  * @param chunkId    Id of [[de.dorrora.si3.connector.impl.DefaultChunk]] on page.
  * @param offsetFrom [[scala.Int]] byte offset in [[de.dorrora.si3.connector.impl.DefaultChunk]].
  * @param offsetTo   [[scala.Int]] byte offset in [[de.dorrora.si3.connector.impl.DefaultChunk]].
  */
case class LinkToChunkSegment(pageId : Int, chunkId : Short, offsetFrom : Int, offsetTo : Int)
extends ObjectDataLinkage {
  /**
   * Both offsets are written as full four-byte Ints after the two-byte chunk id.
   */
  def encode : BBuffer = {
    val buffer = if (pageId < MaxShort) LinkageMeta.SegmentShort.buffer
      .putShort(pageId.toShort)
    else LinkageMeta.SegmentInt.buffer
      .putInt(pageId)

    buffer.putShort(chunkId)
      .putInt(offsetFrom)
      .putInt(offsetTo).rewind()
  }
}

/**
 * Plain value holders: one pairs a linkage with a size, the other groups two byte offsets.
 */
object SyntheticHelpfulClasses {

  /** A linkage together with a size.
    */
  case class SyntheticData(link : ObjectDataLinkage, size : Int)

  /** A pair of byte offsets.
    */
  case class SegmentOffsetData(offsetFrom : Int, offsetTo : Int)

}
