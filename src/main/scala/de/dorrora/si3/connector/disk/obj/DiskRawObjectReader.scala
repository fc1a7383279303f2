/*
 * Copies a raw object's bytes from an open file channel into caller buffers, keeps a running byte
 * count, and on close shuts the channel and passes the id to the callback.
 */
package de.dorrora.si3.connector.disk.obj

import de.dorrora.si3.common.BBuffer
import de.dorrora.si3.connector.api.obj.RawObjectReader

import java.nio.channels.FileChannel

class DiskRawObjectReader(val id: String, cn: FileChannel, val size: Long, onClose: String => Unit = _ => ()) extends RawObjectReader:
  private var pos: Long = 0

  def read(buffer: BBuffer): Int =
    val read = cn.read(buffer)
    pos += read
    read

  def close(): Unit =
    cn.close()
    onClose(id)
