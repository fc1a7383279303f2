package de.dorrora.si3.common

/**
  * Implementation of a read-only byte-buffer.
  * <p>
  * Implementation are usually wrapping [[java.nio.ByteBuffer]] instances,
  * either [[java.nio.HeapByteBuffer]], [[java.nio.DirectByteBuffer]]
  * or [[java.nio.MappedByteBuffer]].
  */
trait ReadableBBuffer extends Any {
  /**
    * Returns `true` if there are bytes left to read
    */
  def hasRemaining(): Boolean

  /**
    * Returns a buffer which shares the underlying data, but has independent counters.
    * <p>
    * The returned buffer will have its offset beginning at the current position of the receiver,
    * the receiver's position is not modified.
    * Writes to the returned buffer's data will be visible to the receiver, if the receiver is writable.
    */
  def slice(): ReadableBBuffer

  /**
    * Skips `bytes` bytes.
    *
    * @throws java.nio.BufferUnderflowException if skipping would advance beyond the buffer's limit
    */
  def skip(bytes: Int): ReadableBBuffer

  /**
    * Reads one byte and advances the position by one.
    *
    * @throws java.nio.BufferUnderflowException if skipping would advance beyond the buffer's limit
    */
  def get(): Byte

  /**
    * Reads two byte and advances the position by two.
    * <p>
    * Implementation note: depending on the type of buffer, the bytes are swapped to the "standard" network byte order,
    * which is big-endian.
    * So this method is the counterpart of [[WritableBBuffer.putShort]].
    *
    * @throws java.nio.BufferUnderflowException if skipping would advance beyond the buffer's limit
    */
  def getShort(): Short

  /**
    * Reads four byte and advances the position by four.
    * <p>
    * Implementation note: depending on the type of buffer, the bytes are swapped to the "standard" network byte order,
    * which is big-endian.
    * So this method is the counterpart of [[WritableBBuffer.putInt]].
    *
    * @throws java.nio.BufferUnderflowException if skipping would advance beyond the buffer's limit
    */
  def getInt(): Int

  /**
    * Reads eight byte and advances the position by eight.
    * <p>
    * Implementation note: depending on the type of buffer, the bytes are swapped to the "standard" network byte order,
    * which is big-endian.
    * So this method is the counterpart of [[WritableBBuffer.putLong]].
    *
    * @throws java.nio.BufferUnderflowException if skipping would advance beyond the buffer's limit
    */
  def getLong(): Long

  /**
    * Read length bytes into the array `dst` starting at the array's offset.
    * Advances the buffer's position by length.
    * <p>
    * This method is the counterpart of [[WritableBBuffer.put(dst:Array* WritableBBuffer.put]].
    */
  def get(dst: Array[Byte], offset: Int, length: Int): Array[Byte]

  /**
    * Reads `dst.length` bytes into the array `dst`, advances the position by `dst.length`.
    * <p>
    * This method is the counterpart of [[WritableBBuffer.put(dst:Array*]].
    */
  def get(dst: Array[Byte]): Array[Byte] = get(dst, 0, dst.length)

  /**
    * Read `size` bytes into a new + returned byte array.
    * <p>
    * This method is the counterpart of [[WritableBBuffer.put(dst:Array*]].
    */
  def get(size: Int): Array[Byte] = get(new Array[Byte](size), 0, size)
}
