package de.dorrora.si3.common

/**
  * Implementation of a writable byte-buffer.
  * <p>
  * Implementation are usually wrapping [[java.nio.ByteBuffer]] instances,
  * either [[java.nio.HeapByteBuffer]], [[java.nio.DirectByteBuffer]]
  * or [[java.nio.MappedByteBuffer]].
  */
trait WritableBBuffer extends Any {
  /**
    * Write length bytes from `a` starting at offset `offset` to this buffer.
    *
    * @return this buffer
    * @throws java.nio.BufferOverflowException if the buffer's limit is not enough to put all the src daya.
    */
  def put(a: Array[Byte], offset: Int, length: Int): WritableBBuffer

  /**
    * Write all of `dst`'s bytes to this buffer.
    *
    * @return this buffer
    * @throws java.nio.BufferOverflowException if the buffer's limit is not enough to put all the src daya.
    */
  def put(dst: Array[Byte]): WritableBBuffer

  /**
    * Copies all bytes from [[b]] to this buffer.
    * Advances the position on this buffer by [[BBuffer#capacity]] bytes.
    *
    * @param b the bytes to read
    * @return this buffer
    * @throws java.nio.BufferOverflowException if the buffer's limit is not enough to put all the src daya.
    */
  def put(b: BBuffer): WritableBBuffer

  /**
    * Puts a byte into the buffer at the current position and increments the position by one.
    *
    * @param x the byte to write
    * @return this buffer
    * @throws java.nio.BufferOverflowException if the buffer's limit is not enough to put all the src daya.
    */
  def put(x: Byte): WritableBBuffer

  /**
    * Puts a short into the buffer at the current position and increments the position by two.
    * <p>
    * Implementation note: depending on the type of buffer, the bytes are swapped to the "standard" network byte order,
    * which is big-endian.
    * So this method is the counterpart of [[ReadableBBuffer.getShort]].
    *
    * @param x the 2 bytes to write
    * @return this buffer
    * @throws java.nio.BufferOverflowException if the buffer's limit is not enough to put all the src daya.
    */
  def putShort(x: Short): WritableBBuffer

  /**
    * Puts an int into the buffer at the current position and increments the position by four.
    * <p>
    * Implementation note: depending on the type of buffer, the bytes are swapped to the "standard" network byte order,
    * which is big-endian.
    * So this method is the counterpart of [[ReadableBBuffer.getInt]].
    *
    * @param x the 4 bytes to write
    * @return this buffer
    * @throws java.nio.BufferOverflowException if the buffer's limit is not enough to put all the src daya.
    */
  def putInt(x: Int): WritableBBuffer

  /**
    * Puts a long into the buffer at the current position and increments the position by eight.
    * <p>
    * Implementation note: depending on the type of buffer, the bytes are swapped to the "standard" network byte order,
    * which is big-endian.
    * So this method is the counterpart of [[ReadableBBuffer.getLong]].
    *
    * @param x the 8 bytes to write
    * @return this buffer
    * @throws java.nio.BufferOverflowException if the buffer's limit is not enough to put all the src daya.
    */
  def putLong(x: Long): WritableBBuffer

  /**
    * Copies as many bytes as available in [[src]] and fit in this buffer to this buffer.
    * Advances the position on this buffer by the number of bytes written.
    * Does nothing, if this buffer's position is greater than or equal to its limit.
    *
    * @param src the bytes to read
    * @return this buffer
    */
  def putSafely(src: BBuffer): WritableBBuffer
}
