/*
 * Declares appending BBuffer chunks to one object; close returns its ObjectHeader.
 */
package de.dorrora.si3.connector.api.obj

import de.dorrora.si3.common.BBuffer

trait RawObjectAppender {
  def id: String
  def append(data: BBuffer): Long
  def stats: ObjectAppender.Stats
  def objectSize: Long
  def close(isFailure: Boolean = false): ObjectHeader
}
