/*
 * Reads stored objects from Google Cloud Storage, falling back to the local disk reader. The
 * factory uses disk whenever it already holds the object. Otherwise it asks the actor for a GCP
 * handle and opens from disk with a release callback when the reply is None. A GCP open downloads
 * the whole blob into one buffer and parses the header and the checkpoint block. The reader then
 * walks link entries from linksOffset until the end marker. Raw reads instead fetch bytes through
 * a fresh, seeked channel on each call.
 */
package de.dorrora.si3.connector.gcp.`object`

import com.google.cloud.storage.BlobId
import de.dorrora.si3.common.*
import de.dorrora.si3.connector.api.obj.*
import de.dorrora.si3.connector.disk.obj.*
import de.dorrora.si3.connector.gcp.*
import de.dorrora.si3.connector.gcp.`object`.GCPObjectLoader.{listObjValues, objValueOf}
import de.dorrora.si3.server.actors.*
import org.apache.pekko.actor.ActorRef

import scala.concurrent.duration.*
import scala.util.{Try, Using}

class GCPObjectReader(val header: ObjectHeader, val buffer: BBuffer, cpo: Long, val checkpointThreshold: Int, keyValuesOffset: Long) extends ObjectReader {
  /**
   * Set by the end marker or by close; next returns None until seek or rewind clears it.
   */
  private var eol = false

  override def next(): Option[ObjectDataLinkage] = if eol then None else {
    buffer.get() match {
      case ObjectLinksEofMagic =>
        eol = true
        None
      case vp => Some(ObjectDataLinkage(buffer, vp))
    }
  }

  /**
   * The checkpoint table at cpo starts with an int object offset and a short file offset relative
   * to linksOffset. Pairs of int object delta and short file delta follow, ending at -1, and any
   * other negative value also stops the walk. The result is the last object offset below the
   * target. Example: base 0 with deltas 10 and 10, seeking 15, gives 0+10=10 <15, then 10+10=20
   * ≥15, so the method returns 10 and the buffer sits at the file offset recorded for 10.
   */
  override def seek(offset: Long): Long = {
    eol = false
    buffer.position(cpo.toInt)
    var objOff: Long = buffer.getInt().toLong // that's the offset written in the checkpoint
    var fileOff: Long = buffer.getShort().toUnsignedInt + header.linksOffset // that's the accumulated offset of the values
    var found = false
    var err = false
    while !found && !err do {
      buffer.getInt() match {
        case -1 => found = true
        case value if value < 0 => err = true
        case value =>
          val oo = objOff + value
          found = oo >= offset
          if !found then {
            objOff = oo
            fileOff += buffer.getShort().toUnsignedInt.toLong
          }
      }
    }

    // we're at the position in the objects file, either the value where to seek from, or the eof
    buffer.position(fileOff.toInt)
    objOff
  }

  override def rewind(): Unit = {
    eol = false
    buffer.position(header.linksOffset)
  }

  override def close(): Unit = eol = true

  override def valueOf(key: String): Option[String] = objValueOf(key, buffer, keyValuesOffset)

  override def getKeyValuesList(): List[(String, String)] = listObjValues(header.id, buffer)

  override def setToPosition(position: Long): Unit = ()

  override def getPosition: Long = buffer.position()
}

class GCPRawObjectReader(val id: String, gcp: GCP, val size: Long) extends RawObjectReader {
  private var pos: Long = 0
  val key: String = gcp.rawObjectKey(id)

  /**
   * Returns 0 once pos reaches size. Each call opens a new channel at pos, and the flip lets the
   * caller read what was filled, which also advances pos.
   */
  override def read(buffer: BBuffer): Int = {
    if pos >= size then 0 else
      val blobId = BlobId.of(gcp.bucket, key)
      Using(gcp.client.reader(blobId)) { reader =>
        reader.seek(pos)
        reader.read(buffer)
      }.get
      buffer.flip()
      val bytes = buffer.remaining()
      pos += bytes
      bytes
  }

  override def close(): Unit = ()
}
object GCPObjectReader {
  class Factory(ref: ActorRef, disk: DiskObjectReader.Factory) extends ObjectReader.Factory {
    /**
     * A failed or timed-out ask counts as absent.
     */
    override def hasObject(id: String): Boolean = disk.hasObject(id) || Try { ref.askWithRetries[Boolean](IsObjectExist(id)) }.getOrElse(false)

    /**
     * A None reply sends the open to disk with a callback that tells the actor ReleaseObject.
     */
    override def open(id: String, isAllowedToSetPosition: Boolean): ObjectReader = if disk.hasObject(id) then disk.open(id) else
      ref.askWithRetries[Option[GCP]](CreateObjectReader(id)) match
        case Some(value) => openImpl(id, value)
        case None => disk.open(id, ref ! ReleaseObject(_))

    override def open(snap: ObjectAppender.Snap): ObjectReader = disk.open(snap)

    private def openImpl(id: String, gcp: GCP): GCPObjectReader = {
      val blob = gcp.client.get(BlobId.of(gcp.opts.bucket, gcp.objectKey(id)))
      val b = BBuffer(blob.getContent())
      val header = DiskObjectLoader.readObjHeader(id, b)

      // fetch some info following the header of the object file
      var (cpo, cpt, kvo) = (0L, 0, 0L)
      // With only a header, cpo, cpt and kvo stay zero. Otherwise the long, int and long must end
      // exactly at linksOffset, or require throws.
      if b.hasRemaining() then {
        // read the checkpoints info
        cpo = b.getLong()
        cpt = b.getInt()
        kvo = b.getLong()
        require(b.position() == header.linksOffset, s"Inconsistent object file ${b.position()} / ${header.linksOffset}")
      }
      new GCPObjectReader(header, b, cpo, cpt, kvo)
    }

    override def openRaw(id: String, size: Long): RawObjectReader =
      // Unlike open, this waits for the reply without a time limit.
      ref.askWithRetries[Option[GCP]](CreateObjectReader(id), Duration.Inf) match
        case Some(gcp) => GCPRawObjectReader(id, gcp, size)
        case None => disk.openRaw(id, size, ref ! ReleaseObject(_))

    override def isObjectRetentionPeriodExpired(id: String): Boolean = {
      true
    }
  }
}
