package de.dorrora.si3
package common

import java.nio.ByteBuffer

/** A boolean list implemented as a [[ByteBuffer]] */
class BufferedBitset(buffer: ByteBuffer):
  /** Sets the i-th value to `true`. */
  def add(i: Int): Unit =
    // Bit 0 is the most significant bit of byte 0. For example, i = 10 sets 0x20 in byte 1.
    val b = buffer.get(i/8) | 1 << (7-(i % 8))
    buffer.put(i/8, b.toByte)

  /** Returns true if the i-th value is set. */
  def contains(i: Int): Boolean =
    val b = buffer.get(i/8)
    (b & (1 << (7-(i % 8)))) != 0

  /** Returns the underlying buffer. */
  def bb: BBuffer = BBuffer(buffer)

object BufferedBitset:
  /** Create a new [[BufferedBitset]] with capacity of `size`. */
  def apply(size: Int): BufferedBitset =
    // Rounds up to whole 64-bit words. For example, size 65 gives 2 words, which is 16 bytes.
    val align = if (size & 63) != 0 then 1 else 0
    val sizeAligned = (size / 64) + align
    val buffer = ByteBuffer.allocate(sizeAligned * 8)
    new BufferedBitset(buffer)
