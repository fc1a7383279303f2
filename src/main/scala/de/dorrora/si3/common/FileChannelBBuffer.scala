package de.dorrora.si3.common

import java.nio.{BufferUnderflowException, ByteBuffer}
import java.nio.channels.FileChannel

/**
 * A buffered, seekable read-only buffer over a file channel. Reading starts at the channel's
 * current position and moves it; positions are absolute file offsets.
 *
 * @param channel the channel to read from, closed by [[close]]
 * @param bufSize bytes read from the channel at a time
 */
class FileChannelBBuffer(channel: FileChannel, bufSize: Int) extends ReadableBBuffer {

  val buffer: ByteBuffer = ByteBuffer.allocate(bufSize).flip()

  /** file offset of the buffer's first byte */
  private var start: Long = channel.position()

  /** Makes at least n bytes readable in the buffer, reading on from the channel. */
  private def ensure(n: Int): Unit = if (buffer.remaining() < n) {
    start += buffer.position()
    buffer.compact()
    while (buffer.position() < n && buffer.hasRemaining && channel.read(buffer) >= 0) {}
    buffer.flip()
    if (buffer.remaining() < n) throw new BufferUnderflowException
  }

  def hasRemaining(): Boolean = buffer.hasRemaining || channel.position() < channel.size()

  def get(): Byte = { ensure(1); buffer.get() }

  def getShort(): Short = { ensure(2); buffer.getShort() }

  def getInt(): Int = { ensure(4); buffer.getInt() }

  def getLong(): Long = { ensure(8); buffer.getLong() }

  def get(dst: Array[Byte], offset: Int, length: Int): Array[Byte] = {
    var done = 0
    while (done < length) {
      ensure(1)
      val n = math.min(length - done, buffer.remaining())
      buffer.get(dst, offset + done, n)
      done += n
    }
    dst
  }

  def skip(bytes: Int): FileChannelBBuffer = { position(position() + bytes); this }

  def slice(): ReadableBBuffer = BBuffer(buffer.slice())

  /** the absolute file offset of the next byte read */
  def position(): Long = start + buffer.position()

  /** seeks to the absolute file offset */
  def position(pos: Long): FileChannelBBuffer = {
    if (pos >= start && pos <= start + buffer.limit()) buffer.position((pos - start).toInt)
    else {
      channel.position(pos)
      start = pos
      buffer.clear().flip()
    }
    this
  }

  def close(): Unit = channel.close()
}
