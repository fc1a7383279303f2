/*
 * Locates entry index i at byte i*6 across fixed-size segments: with segmentSize 600, index 150
 * gives buffer 1, offset 300.
 */
package de.dorrora.si3.connector.api.index

import java.nio.ByteBuffer

trait MultiBufferedIndexBackend extends IndexBackend {

  def segmentSize: Int

  def buffer(index: Long): ByteBuffer = buffers((index * IndexEntrySize.toDouble / segmentSize).toInt)
  def offset(index: Long): Int = (index * IndexEntrySize % segmentSize).toInt

}
