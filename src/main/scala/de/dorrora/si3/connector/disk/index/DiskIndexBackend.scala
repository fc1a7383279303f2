package de.dorrora.si3.connector.disk.index

import de.dorrora.si3.common.*
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.index.*

import java.nio.{ ByteBuffer, MappedByteBuffer }
import java.nio.channels.FileChannel
import java.nio.channels.FileChannel.MapMode
import java.nio.file.StandardOpenOption
import scala.annotation.tailrec

/**
  * Disk based `IndexBackend` implementations and corresponding `IndexBackend.Factory`.
  */
object DiskIndexBackend:
	/**
	  * Factory creating disk based `IndexBackend` instances respecting the configured index-file block device for persistence.
	  * If the file size requested exceeds 2gb in size, a `MultiBuffer` will be used, otherwise in order to reduce overhead
	  * a simple `SingleBuffer` without any index and size calculation overhead will be used.
	  *
	  * @param conf repository configuration to determin index file to use.
	  */
	class Factory(implicit conf: RepoConfig) extends IndexBackend.Factory:
		/**
		  * Creates a new disk-backed `IndexBackend` on the configured block device based on the `IndexHeader`'s entry count.
		  * Either a `SingleBuffer` or a `MultiBuffer` will be used.
		  */
		def create(header: IndexHeader): IndexBackend =
			// Computed as a Long, because a single FileChannel.map call cannot exceed Int.MaxValue
			// bytes. Larger totals are split into several mappings.
			val bytes = IndexEntrySize * header.entries
			val c = FileChannel.open(conf.indexFile, StandardOpenOption.READ, StandardOpenOption.WRITE)
			val b = if (bytes <= Int.MaxValue) singleBuffer(bytes, c) else multiBuffers(bytes, c)
			// Mappings stay valid after their channel is closed, so closing right away is fine.
			c.close(); b

		def singleBuffer(bytes: Long, channel: FileChannel): IndexBackend =
			// The mapping starts after the header, so index 0 is the first entry and the header
			// bytes are never touched.
			val buffer = channel.map(MapMode.READ_WRITE, IndexHeaderSize, bytes)
			logger.info(s"Allocated single int value based de.dorrora.si3.server.actors.index backend. Buffer size: ${bytes.humanSize} ($bytes)")
			SingleBuffer(buffer, bytes)

		def multiBuffers(bytes: Long, channel: FileChannel): IndexBackend =
			// largest multiple of 8 fitting into an Int
			val segmentSize = Int.MaxValue & ~0x7

			val bfs = locateBuffers(channel, segmentSize, IndexEntrySize, bytes, IndexHeaderSize)
			val last = bfs(bfs.length - 1).limit
			val lastMsg = if last < segmentSize then s" (last one ${last.humanSize})" else ""

			logger.info(s"Allocated multi int value based de.dorrora.si3.server.actors.index backend. Total size: ${bytes.humanSize}," + s" ${bfs.length} buffers, ${segmentSize.humanSize} mb each$lastMsg.")
			MultiBuffer(bfs, segmentSize, bytes)

		/**
		 * Recursion stops once bytesTodo is zero or negative. The first mapping starts at
		 * IndexHeaderSize.
		 */
		@tailrec private def locateBuffers(c: FileChannel, segmentSize: Int, entrySize: Int, bytesTodo: Long, pos: Long, acc: List[ByteBuffer] = Nil): Array[ByteBuffer] =
			if (bytesTodo > 0) {
				val todo = bytesTodo - segmentSize
				// Full segments are segmentSize bytes. The remainder is mapped with entrySize
				// extra bytes. Example: bytes = segmentSize + 100 maps segmentSize, then 100 +
				// entrySize.
				val size = if (todo >= 0) segmentSize.toLong else bytesTodo + entrySize
				val buf = c.map(MapMode.READ_WRITE, pos, size)

				// Buffers are prepended and reversed at the end, so array order matches file
				// position order.
				locateBuffers(c, segmentSize, entrySize, todo, pos + size, buf :: acc)
			} else acc.reverse.toArray

	/**
	  * Single buffer based `IndexBackend` to be used when the backend causes less than 2gb memory.<br>
	  * In addition to the `IndexBuffer`s fields, this backend also stores its `buffer`'s size.
	  *
	  * @param buffer `ByteBuffer` serving the contents in memory.
	  * @param size   total number of bytes in memory.
	  */
	class SingleBuffer(buffer: ByteBuffer, val size: Long) extends IndexBackend:

		/**
		  * Instantly returns an array of one, containing the underlying `buffer`.
		  */
		override def buffers: Array[ByteBuffer] = Array(buffer)

		/**
		 * Entry layout is a short sign at the offset, then an int value two bytes later. Offsets
		 * fit an Int because this buffer is at most Int.MaxValue bytes.
		 */
		private def offset(index: Long): Int = index.toInt * IndexEntrySize

		/**
		  * @inheritdoc
		  */
		override def load(index: Long): Entry = Entry(buffer getShort offset(index), buffer getInt (offset(index) + java.lang.Short.BYTES))

		/**
		  * @inheritdoc
		  */
		override def store(index: Long, sign: Short, value: Int): Unit = buffer.putShort(offset(index), sign).putInt(offset(index) + java.lang.Short.BYTES, value)

		/**
		  * @inheritdoc
		  */
		override def flush(): Unit = buffer.asInstanceOf[MappedByteBuffer].force()

		/**
		  * @inheritdoc
		  */
		override def clear(): Unit = buffer.clear()

	/**
	  * Multi buffer based `IndexBackend` to be used when the backend causes more than 2gb memory.<br>
	  * This type of backend will be used when a value greater than `Int.MaxValue` in bytes is calculated
	  * when multiplying the number of entries by `IndexEntrySize`.<br>
	  * In addition to the `IndexBuffer`s fields, this backend also needs to hold every partial buffer and defines a `segmentSize`.
	  *
	  * @param buffers     partial `ByteBuffer` of `segmentSize` bytes serving file contents in memory.
	  * @param segmentSize size of each partial `ByteBuffer` except the last one which might be smaller.
	  * @param size        total number of bytes in memory.
	  *
	  */
	class MultiBuffer(
		val buffers: Array[ByteBuffer],
		val segmentSize: Int,
		val size: Long)
		extends MultiBufferedIndexBackend:

		/**
		  * @inheritdoc
		  */
		override def load(index: Long) = Entry(
			buffer(index) getShort offset(index),
			buffer(index) getInt (offset(index) + java.lang.Short.BYTES)
		)

		/**
		  * @inheritdoc
		  */
		override def store(index: Long, sign: Short, value: Int): Unit =
			// Uses the same layout as load: sign first, then value right after the short.
			buffer(index).putShort(offset(index), sign).putInt(offset(index) + java.lang.Short.BYTES, value)

		/**
		  * @inheritdoc
		  */
		override def flush(): Unit = buffers foreach (_.asInstanceOf[MappedByteBuffer].force())

		/**
		  * @inheritdoc
		  */
		override def clear(): Unit = buffers foreach (_.clear())
