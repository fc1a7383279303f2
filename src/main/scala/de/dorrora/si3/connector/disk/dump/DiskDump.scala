package de.dorrora.si3.connector.disk.dump

import de.dorrora.si3.common.*
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.dump.Dump

import java.nio.channels.FileChannel
import java.nio.file.{ Files, Path, StandardOpenOption }

/**
  * Implements a <code>Dump</code> based on plain, local disk I/O.
  * The dump data will be contained in a single file inside the configured dumps directory.
  *
  * @param name name of the dump, only for identification/logging purpose.
  * @param path path of the dump file.
  * @param ser  serialization function, turning <code>T</code> into a <code>ByteBuffer</code>.
  * @param der  deserialization function, turning a <code>ByteBuffer</code> into a <code>T</code>.
  * @tparam T type of the dumped instance.
  */
class DiskDump[T](name: String, path: Path, ser: Dump.Ser[T], der: Dump.Der[T]) extends Dump[T] with Logging {

	/**
	 * A missing file is not an error: None means the caller starts from an empty previous state.
	 */
	override def read(): Option[T] = {
		if (!Files.exists(path)) {
			logger.info(s"Dump of $name not found. Considering empty previous state")
			None
		} else try {
			// File layout is a 2-byte magic followed by the serialized payload. getShort advances
			// the position, so der only sees the payload.
			val bb = BBuffer(Files.readAllBytes(path))
			val m = bb.getShort()
			require(m == DiskDump.Magic, s"$name dump, unknown magic $m")
			Some(der(bb))
		} catch {
			// Any failure (wrong magic, truncated file, der throwing) deletes the file, so the
			// next start does not hit the same dump again. The caller gets None, as for a missing
			// dump.
			case e: Throwable =>
				Files.deleteIfExists(path)
				logger.error(s"Dump of $name failed to be read, ignoring existing dump file", e)
				None
		}
	}

	/**
	 * Write errors are only logged; callers never see an exception from here.
	 */
	override def write(t: T): Unit = try {
		val bb = ser(t)
		// TRUNCATE_EXISTING keeps a shorter payload from leaving trailing bytes of the previous
		// dump.
		val channel = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)

		try {
			// rewind is needed because putShort leaves the position at 2; without it nothing would
			// be written. The magic must come first to match read.
			channel.write((BBuffer(2) putShort DiskDump.Magic).rewind())
			channel.write(bb)
		} finally {
			channel.close()
		}
	} catch {
		case e: Throwable => logger.error(s"Error during persisting dump of $name", e)
	}
}

object DiskDump {
	/**
	 * read rejects any file not starting with this value, so changing it discards every existing
	 * dump.
	 */
	private[dump] val Magic: Short = -12234

	/**
	  * Creates a new <code>DiskDump[T]</code>.<br>
	  * This factory converts the <code>name</code> into uppercase for identification/logging
	  * and resolves the given <code>name</code> within the dumps directory to get the file to read and write from.
	  *
	  * @param name name of the dump, only for identification/logging purpose. Will always be uppercased.
	  * @param ser  serialization function, turning <code>T</code> into a <code>ByteBuffer</code>.
	  * @param der  deserialization function, turning a <code>ByteBuffer</code> into a <code>T</code>.
	  * @param conf implicit <code>RepoConfig</code>, used to resolve the <code>dumpsDir</code>.
	  * @tparam T type of the dumped instance.
	  * @return a new <code>DiskDump[T]</code>
	  */
	def apply[T](name: String, ser: Dump.Ser[T], der: Dump.Der[T])(implicit conf: RepoConfig): DiskDump[T] =
		// format: off
		new DiskDump(name.toUpperCase, conf.dumpsDir.resolve(name), ser, der)
}
