/*
 * Streams a raw object's bytes from its reader straight into caller buffers, keeping a running
 * position against the header's object size. Closing releases the reader, publishes Finished on
 * the bus and logs. Synthetic reads fail, while skip, rewind and key lookups do nothing.
 */
package de.dorrora.si3.dedup.restore

import de.dorrora.si3.common.*
import de.dorrora.si3.connector.api.obj.SyntheticHelpfulClasses.SyntheticData
import de.dorrora.si3.connector.api.obj.*

class RawRestore(objectHeader: ObjectHeader, objReader: RawObjectReader, deps: Restore.Deps) extends Restore:
	import Restore.*

	override def objectId: String = objectHeader.id

	override def close(): Unit =
		// The closed flag makes repeated close calls no-ops, so Finished is published at most once
		// per restore.
		if !closed then
			objReader.close()
			deps.bus.publish(Finished(objectId))
			logger.info("Finished restore of {}", objectId)
			closed = true

	private[restore] var position: Long = 0L
	private[restore] var closed: Boolean = false

	private[restore] val limit         = objectHeader.objectSize

	override def read(buffer: BBuffer): Int =
		val readBytes = objReader.read(buffer)
		position += readBytes
		logger.trace("{} - Read {} bytes. pos={},size={}", objectId, readBytes, position, limit)
		buffer.flip.limit
		readBytes

	override def syntheticRead(bytesToRead: Long, totalReadBytes: Option[Long]): (List[SyntheticData], Option[(Long, Long)]) = fail("Synthetic read is not supported for RAW type")

	override def getValue(key: String): Option[String] = None

	override def skip(bytes: Long): Long = 0
	override def rewind(): Unit = {}
