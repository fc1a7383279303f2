package de.dorrora.si3.connector.api.compress

import de.dorrora.si3.common.{BBuffer, MaxChunkSize, fail}

import java.util.zip.{Deflater, Inflater}

/** the compression a chunk is stored with; its id is kept in the chunk flags */
sealed abstract class ChunkCompression(val id: Byte)

object ChunkCompression {
  def apply(id: Int): ChunkCompression = id match {
    case EmptyCompression.id => EmptyCompression
    case FastCompression.id => FastCompression
    case HighCompression.id => HighCompression
    case _ => fail(s"Unknown compression: '$id'")
  }
}

/** stored as is */
object EmptyCompression extends ChunkCompression(0)

/** deflate, fastest level */
object FastCompression extends ChunkCompression(1)

/** deflate, best compression level */
object HighCompression extends ChunkCompression(2)

object Compression {

  trait CompInstance {
    /** the compressed remaining bytes of src; src itself is not consumed */
    def apply(src: BBuffer): BBuffer

    def chunk: ChunkCompression
  }

  private class Deflate(level: Int, val chunk: ChunkCompression) extends CompInstance {
    def apply(src: BBuffer): BBuffer = {
      val d = new Deflater(level)
      try {
        d.setInput(src.buf.duplicate())
        d.finish()
        val out = BBuffer(src.remaining + 64)
        while (!d.finished() && out.hasRemaining()) d.deflate(out.buf)
        // not smaller than the raw data: the caller keeps the raw data
        if (!d.finished()) src.duplicate() else out.flip()
      } finally d.end()
    }
  }

  private object NoCompression extends CompInstance {
    def apply(src: BBuffer): BBuffer = src.duplicate()

    def chunk: ChunkCompression = EmptyCompression
  }

  /** the compression of the setting `compression`: "fast", "high", or "none" (also when unset) */
  def apply(setting: Option[String]): CompInstance = setting match {
    case Some("fast") => new Deflate(Deflater.BEST_SPEED, FastCompression)
    case Some("high") => new Deflate(Deflater.BEST_COMPRESSION, HighCompression)
    case Some("none") | None => NoCompression
    case Some(x) => fail(s"unknown compression found `$x`")
  }

  /** the raw data of a chunk body stored with comp; bytesInData is the raw size */
  def decompress(comp: ChunkCompression, src: BBuffer, bytesInData: Int): BBuffer = comp match {
    case EmptyCompression => src
    case _ =>
      val i = new Inflater()
      try {
        i.setInput(src.buf)
        val out = BBuffer(if (bytesInData > 0) bytesInData else MaxChunkSize)
        while (!i.finished() && out.hasRemaining() && i.inflate(out.buf) > 0) {}
        out.flip()
      } finally i.end()
  }
}
