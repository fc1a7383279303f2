/*
 * Reads an on-disk object file as a sequence of link records through a buffered file channel. The
 * factory opens the file and reads the header and the three fields after it: checkpoint offset,
 * checkpoint threshold and key-values offset. Those fields must end exactly at the header's links
 * offset, and the factory then builds a reader; with a snapshot, a subclass stops reading at the
 * snapshot's limit. next() reads one magic value per link until the end marker, seek() walks the
 * checkpoint table to place the buffer, and rewind() goes back to the first link.
 */
package de.dorrora.si3.connector.disk.obj

import java.nio.file.{ Files, Path }
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption.READ
import de.dorrora.si3.common
import common.{ FileChannelBBuffer, richerShortWrapper, fail, require }
import common.Errors.ObjectNotFound
import de.dorrora.si3.connector.api.obj.{ ObjectReader, ObjectAppender, ObjectHeader, ObjectDataLinkage, RawObjectReader, ObjectLinksEofMagic }
import de.dorrora.si3.connector.api.RepoConfig

class DiskObjectReader(
                        val header: ObjectHeader,
                        private[obj] val buffer: FileChannelBBuffer,
                        cpo: Long,
                        val checkpointThreshold: Int,
                        keyValuesOffset: Long,
                        onClose: () => Unit = () => ()
                      ) extends ObjectReader {

  /**
   * Set once the end marker has been read or the reader is closed, so next() returns None without
   * touching the buffer; seek and rewind clear it.
   */
  private var eol: Boolean = false

  def next(): Option[ObjectDataLinkage] = {
    if eol then None
    else {
      // The end marker stops iteration; any other value is handed to ObjectDataLinkage together
      // with the buffer, positioned just after it.
      val lm = buffer.get()

      if lm == ObjectLinksEofMagic then {
        eol = true
        None
      } else {
        Some {
          ObjectDataLinkage(buffer, lm)
        }
      }
    }
  }

  /**
   * Walks the checkpoint table at cpo, which holds a base object offset (int) and a file offset
   * (unsigned short plus linksOffset), followed by pairs of object-offset delta and file-offset
   * delta. It stops at -1 or at the first entry whose running object offset reaches the target,
   * then leaves the buffer at the last checkpoint passed and returns its object offset. Example:
   * linksOffset 100, base (0, 0), entries (40, 30) and (40, 25), target 70: 40 < 70 moves to (40,
   * 130); 80 >= 70 stops, so the buffer goes to 130 and 40 is returned.
   */
  def seek(offset: Long): Long = {
    eol = false
    buffer.position(cpo)
    var objOff: Long = buffer.getInt()
    var fileOff: Long = buffer.getShort().toUnsignedInt + header.linksOffset

    var found: Boolean = false
    var err: Boolean = false
    while (!found && !err) do {
      buffer.getInt() match {
        case -1 => found = true
        // A negative delta other than -1 also ends the walk, leaving the last checkpoint reached.
        case readOff if readOff < 0 => err = true
        case readOff =>
          val oo = objOff + readOff
          found = oo >= offset

          if !found then {
            objOff = oo
            fileOff += buffer.getShort().toUnsignedInt
          }
      }
    }
    buffer.position(fileOff)
    objOff
  }

  def rewind(): Unit = {
    eol = false
    buffer.position(header.linksOffset)
  }

  def close(): Unit = {
    eol = true
    if buffer != null then buffer.close()
    onClose()
  }

  def valueOf(key: String): Option[String] = DiskObjectLoader.objValueOf(key, buffer, keyValuesOffset)

  def getKeyValuesList(): List[(String, String)] = DiskObjectLoader.listObjValues(header.id, buffer)

  /**
   * Does nothing for this reader.
   *
   * @param position start index of an object with id
   */
  override def setToPosition(position: Long): Unit = {}

  override def getPosition: Long = buffer.position()
}

object DiskObjectReader {

  private class WithSnap(s: ObjectAppender.Snap, h: ObjectHeader, b: FileChannelBBuffer, cpo: Long, cpt: Int, keyValuesOffset: Long)
    extends DiskObjectReader(h, b, cpo, cpt, keyValuesOffset) {
    /**
     * Returns None once the position reaches the snapshot limit, the buffer is exhausted, or there
     * is no buffer at all. A file still being appended is therefore read only up to the snapshot.
     */
    override def next(): Option[ObjectDataLinkage] = {
      // Check against the snapshot limit
      if buffer != null && buffer.position() < s.limit && buffer.hasRemaining() then {
        super.next()
      } else {
        None
      }
    }
  }

  class Factory(implicit conf: RepoConfig) extends ObjectReader.Factory {
    /**
     * True if either the object file or the raw object file is a regular file.
     */
    def hasObject(id: String): Boolean = Files.isRegularFile(conf.objectPath(id)) || Files.isRegularFile(conf.rawObjectPath(id))

    def open(snap: ObjectAppender.Snap): DiskObjectReader = openImpl(snap.path, snap.id, Some(snap))

    def open(id: String, isAllowedToSetPosition: Boolean): DiskObjectReader = open(id, _ => ())

    /**
     * onClose gets the id when the reader is closed.
     */
    def open(id: String, onClose: String => Unit): DiskObjectReader = {
      val p = conf.objectPath(id)
      // A missing object file is reported as ObjectNotFound before anything is opened.
      if (!Files.exists(p)) fail(id, ObjectNotFound)
      openImpl(p, id, None, () => onClose(id))
    }

    private def openImpl(p: Path, id: String, snap: Option[ObjectAppender.Snap], onClose: () => Unit = () => ()) = {
      val channel: FileChannel =
        // Prefers the given path and falls back to the object path for the id; the channel is null
        // when neither exists.
        if Files.exists(p) then FileChannel.open(p, READ)
        else if Files.exists(conf.objectPath(id)) then FileChannel.open(conf.objectPath(id), READ)
        else null

      if channel != null then {
        // Any throwable while reading the header or building the reader closes the channel before
        // it is rethrown.
        try {
        val b = FileChannelBBuffer(channel, 512 * 1024)
        val header = DiskObjectLoader.readObjHeader(id, b)

        // These stay zero when a snapshot is given and nothing follows the header yet.
        var (cpo, cpt, kvo): (Long, Int, Long) = (0L, 0, 0L)

        // If we have some remaining data in the reader, it means we are reading a
        // finished (or abandoned) file.
        if b.hasRemaining() || snap.isEmpty then {
          // Skip links for now, we will read them on as-needed basis
          cpo = b.getLong()
          cpt = b.getInt()
          kvo = b.getLong()

          // The long, int and long (20 bytes) must end exactly where the links begin.
          require(b.position() == header.linksOffset, s"Inconsistent object file ${b.position()} / ${header.linksOffset}")
        }

        snap match {
          case Some(s) =>
            new WithSnap(s, header, b, cpo, cpt, kvo)
          case None =>
            new DiskObjectReader(header, b, cpo, cpt, kvo, onClose)
        }
        } catch { case e: Throwable => channel.close(); throw e }
      } else {
        // Handle a special case where the object file doesn't exist yet.
        // This only applies if a snapshot is supplied.
        snap match {
          // Null header and buffer are allowed here because WithSnap.next returns None when the
          // buffer is null.
          case Some(s) => new WithSnap(s, null, null, 0, 0, 0)
          case None => fail(id, ObjectNotFound)
        }
      }
    }

    def openRaw(id: String, size: Long): RawObjectReader = openRaw(id, size, _ => ())

    def openRaw(id: String, size: Long, onClose: String => Unit): RawObjectReader = {
      val cn = FileChannel.open(conf.rawObjectPath(id), READ)
      // A size mismatch closes the channel before rethrowing.
      try require(size == cn.size(), s"In memory stored raw object oid=$id size: $size bytes is not equal to the size retrieved from file channel: ${cn.size()} bytes")
      catch { case e: Throwable => cn.close(); throw e }
      new DiskRawObjectReader(id, cn, size, onClose)
    }

    def isObjectRetentionPeriodExpired(id: String): Boolean = true
  }
}
