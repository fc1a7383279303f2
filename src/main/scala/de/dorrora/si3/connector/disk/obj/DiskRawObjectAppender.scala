/*
 * Writes raw object bytes directly to a file channel and counts the bytes appended. Closing always
 * closes the channel first. On success it adds the size to ObjectsDirTracker, applies the
 * overwrite strategy and calls onClose with the id. On failure it calls onFailure with (id, true).
 * Either way it returns a raw header whose two size fields both equal the count.
 */
package de.dorrora.si3.connector.disk.obj

import de.dorrora.si3.common.{BBuffer, ObjectsDirTracker}
import de.dorrora.si3.connector.api.obj.{ObjectAppender, ObjectHeader, RawObjectAppender}
import de.dorrora.si3.connector.disk.obj.DiskObjectAppender.OverwriteStrategy

import java.nio.channels.FileChannel
import java.util.function.Consumer

/**
 * Disk implementation of a raw storage objects appender
 *
 * @param id                 Object identifier
 */
class DiskRawObjectAppender(override val id: String,
                            val channel: FileChannel,
                            ows: OverwriteStrategy,
                            onClose: Consumer[String],
                            onFailure: Consumer[(String, Boolean)],
                            replSource: Option[String]
                           ) extends RawObjectAppender {

  var size: Long = 0L

  /**
   * Returns the position after the write; from position 0, appending 100 and then 50 bytes returns
   * 100, then 150.
   */
  override def append(data: BBuffer): Long = {
      size += data.remaining
      channel.write(data)
      channel.position()
  }

  override def stats: ObjectAppender.Stats = ObjectAppender.Stats(size, 0, 0)
  def makeHeader: ObjectHeader = ObjectHeader.create(id, size, size, 0, isRaw = true, isSynthetic = false, replSource)

  override def objectSize: Long = size

  override def close(isFailure: Boolean): ObjectHeader = {
    channel.close()

    if( !isFailure ) {
      ObjectsDirTracker.plus( size )
      ows.overwrite()
    }

    if( !isFailure ) {
      onClose.accept(id)
    } else {
      onFailure.accept( (id, true) )
    }
    makeHeader
  }
}
