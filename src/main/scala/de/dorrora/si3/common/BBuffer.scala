package de.dorrora.si3.common

import java.nio.ByteBuffer
import java.nio.channels.{FileChannel, WritableByteChannel}
import scala.annotation.targetName
import scala.language.implicitConversions

/**
 * A readable and writable byte-buffer over a [[java.nio.ByteBuffer]] in big-endian order.
 * Every put returns the buffer itself, so writes chain.
 */
final class BBuffer(val buf: ByteBuffer) extends AnyVal with ReadableBBuffer with WritableBBuffer {

  def get(): Byte = buf.get()

  def getShort(): Short = buf.getShort()

  def getInt(): Int = buf.getInt()

  def getLong(): Long = buf.getLong()

  def get(dst: Array[Byte], offset: Int, length: Int): Array[Byte] = {
    buf.get(dst, offset, length)
    dst
  }

  def put(x: Byte): BBuffer = { buf.put(x); this }

  def put(dst: Array[Byte]): BBuffer = { buf.put(dst); this }

  def put(a: Array[Byte], offset: Int, length: Int): BBuffer = { buf.put(a, offset, length); this }

  def put(b: BBuffer): BBuffer = { buf.put(b.buf); this }

  @targetName("putHash")
  def put(h: Hash): BBuffer = put(h.array)

  @targetName("putHashPart")
  def put(h: Hash, offset: Int, length: Int): BBuffer = put(h.array, offset, length)

  def putShort(x: Short): BBuffer = { buf.putShort(x); this }

  def putInt(x: Int): BBuffer = { buf.putInt(x); this }

  def putLong(x: Long): BBuffer = { buf.putLong(x); this }

  def putSafely(src: BBuffer): BBuffer = {
    val n = math.min(remaining, src.remaining)
    if (n > 0) {
      buf.put(buf.position(), src.buf, src.buf.position(), n)
      buf.position(buf.position() + n)
      src.buf.position(src.buf.position() + n)
    }
    this
  }

  def position(): Int = buf.position()

  def position(p: Int): BBuffer = { buf.position(p); this }

  def limit(): Int = buf.limit()

  def limit(l: Int): BBuffer = { buf.limit(l); this }

  def remaining: Int = buf.remaining()

  def hasRemaining(): Boolean = buf.hasRemaining

  def capacity(): Int = buf.capacity()

  def array: Array[Byte] = buf.array()

  def arrayOffset: Int = buf.arrayOffset()

  def flip(): BBuffer = { buf.flip(); this }

  def rewind(): BBuffer = { buf.rewind(); this }

  def clear(): BBuffer = { buf.clear(); this }

  def mark(): BBuffer = { buf.mark(); this }

  def reset(): BBuffer = { buf.reset(); this }

  def duplicate(): BBuffer = new BBuffer(buf.duplicate())

  def slice(): BBuffer = new BBuffer(buf.slice())

  def skip(bytes: Int): BBuffer = position(buf.position() + bytes)

  /** Fills the buffer from the channel's position until it is full or the file ends, then flips it. */
  def read(channel: FileChannel): BBuffer = {
    while (buf.hasRemaining && channel.read(buf) >= 0) {}
    flip()
  }

  /** Fills the buffer from the file position `pos` until it is full or the file ends, then flips it. */
  def read(channel: FileChannel, pos: Long): BBuffer = {
    var p = pos
    var n = 0
    while (buf.hasRemaining && n >= 0) {
      n = channel.read(buf, p)
      if (n > 0) p += n
    }
    flip()
  }

  /** Writes every remaining byte to the channel. */
  def write(channel: WritableByteChannel): BBuffer = {
    while (buf.hasRemaining) channel.write(buf)
    this
  }

  override def toString: String = buf.toString
}

object BBuffer {
  def apply(size: Int): BBuffer = new BBuffer(ByteBuffer.allocate(size))

  def apply(array: Array[Byte]): BBuffer = new BBuffer(ByteBuffer.wrap(array))

  def apply(b: ByteBuffer): BBuffer = new BBuffer(b)

  implicit def toByteBuffer(b: BBuffer): ByteBuffer = b.buf
}
