/*
 * Writes repository stream events to a file channel as binary records: a one-byte marker, 1–3 for
 * page events and 4–6 for object events, then the payload. Page ids and rates are ints, so
 * PageModified(7, 50) takes 9 bytes. write returns the byte count the channel reports.
 */
package de.dorrora.si3.connector.disk

import java.nio.ByteBuffer
import java.nio.channels.FileChannel

import de.dorrora.si3.common.BBuffer
import de.dorrora.si3.connector.api.RepoStream._

object DiskRepoStream {
	
	class Appender(cn: FileChannel) {
		// Each event is written as a one-byte type marker followed by its payload
		def write(m: EventMessage): Int = {
			m match {
				case PageCreated(id) =>
					cn.write(BBuffer(5).put(1: Byte).putInt(id).rewind())
				case PageDeleted(id) =>
					cn.write(BBuffer(5).put(2: Byte).putInt(id).rewind())
				case PageModified(id, rate) =>
					cn.write(BBuffer(9).put(3: Byte).putInt(id).putInt(rate).rewind())
				case ObjectCreated(id) =>
					writeObj(4: Byte, id)
				case ObjectDeleted(id) =>
					writeObj(5: Byte, id)
				case ObjectModified(id) =>
					writeObj(6: Byte, id)
			}
		}
		
		/**
		 * The int length counts the bytes of the id in the platform default charset, not its
		 * characters.
		 */
		private def writeObj(mgc: Byte, id: String): Int = {
			val bytes = id.getBytes()
			cn.write(Array[ByteBuffer](BBuffer(5).put(mgc).putInt(bytes.length).rewind(), BBuffer(bytes))).toInt
		}
	}
	
}
