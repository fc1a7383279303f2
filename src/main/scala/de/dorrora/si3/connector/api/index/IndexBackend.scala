/*
 * Abstract storage of sign/value slots addressed by a Long index, plus a factory that builds one
 * from an IndexHeader.
 */
package de.dorrora.si3.connector.api.index

import java.nio.ByteBuffer

trait IndexBackend {

  case class Entry(sign: Short, value: Int) {
    /**
     * A slot holding sign 0 and value 0 reads as unset.
     */
    def isEmpty: Boolean = sign == 0 && value == 0
  }

  def load(index: Long): Entry

  def store(index: Long, sign: Short, value: Int): Unit

  def size: Long

  def buffers: Array[ByteBuffer]

  def flush(): Unit

  def clear(): Unit

}

object IndexBackend {
  trait Factory {
    def create(header: IndexHeader): IndexBackend
  }
}
