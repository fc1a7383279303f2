/*
 * Declares reading an object, known by id and size, into a given BBuffer.
 */
package de.dorrora.si3.connector.api.obj

import de.dorrora.si3.common.BBuffer

trait RawObjectReader {
  def id: String
  def size: Long
  def read(buffer: BBuffer): Int
  def close(): Unit
}
