/*
 * Reads stored objects from Azure Blob storage, with a local disk reader as fallback. The factory
 * checks the disk first, then asks an actor whether the blob exists and which container to use. A
 * full object is downloaded into one buffer, and its header and three trailer fields are parsed.
 * The reader then walks link records in that buffer, using a checkpoint table to seek. A raw
 * object is instead fetched in byte ranges, one blocking request for each read call.
 */
package de.dorrora.si3.connector.azureblob.`object`

import de.dorrora.si3.common.BBuffer
import de.dorrora.si3.connector.api.obj.*
import de.dorrora.si3.connector.azureblob.{AzureBlob, CreateObjectReader, IsObjectExist, IsRawObjectExist, ReleaseObject}
import de.dorrora.si3.connector.disk.obj.{DiskObjectLoader, DiskObjectReader}
import de.dorrora.si3.server.actors.*
import de.dorrora.si3.common.*

import com.azure.core.util.BinaryData
import com.azure.storage.blob.BlobContainerAsyncClient
import com.azure.storage.blob.models.BlobRange
import org.apache.pekko.actor.ActorRef

import java.nio.ByteBuffer
import scala.concurrent.duration.Duration
import scala.concurrent.Await

class AzureBlobObjectReader(val header: ObjectHeader,
                            val buffer: BBuffer,
                            cpo: Long,
                            val checkpointThreshold: Int,
                            keyValuesOffset: Long) extends ObjectReader {

  private var eol = false

  override def next(): Option[ObjectDataLinkage] = {
    // After the end marker is seen or close is called, this returns None without touching the
    // buffer.
    if eol then None
    else {
      val lm = buffer.get()
      if lm == ObjectLinksEofMagic then
        eol = true
        None
      else Some(ObjectDataLinkage(buffer,lm))
    }
  }

  // Walks the checkpoint table at cpo: (object offset delta, file offset delta) pairs, terminated by -1
  override def seek(offset: Long): Long = {
    eol = false
    buffer.position(cpo.toInt)
    var objOff = buffer.getInt().toLong
    // The first checkpoint's file offset is an unsigned short relative to the links offset.
    var fileOff: Long = buffer.getShort().toUnsignedInt + header.linksOffset
    var found = false
    var err = false
    while !found && !err do {
      val readOff = buffer.getInt()
      // Any other negative delta stops the walk, and the position is left at the last accepted
      // checkpoint.
      if readOff == -1 then found = true
      else if readOff < 0 then err = true
      else {
        val oo = objOff + readOff
        // This stops at the first checkpoint that reaches the target and returns the previous one.
        // For example, with start 0, deltas 10 and 10 and target 15: 10 is below 15, so objOff
        // becomes 10; 20 reaches 15, so the result is 10.
        found = oo >= offset
        if !found then {
          objOff = oo
          fileOff += buffer.getShort().toUnsignedInt
        }
      }
    }
    buffer.position(fileOff.toInt)
    objOff
  }

  override def rewind(): Unit = {
    eol = false
    buffer.position(header.linksOffset)
  }

  override def close(): Unit = {
    eol = true
  }

  override def valueOf(key: String): Option[String] = {
    AzureBlobObjectLoader.objValueOf(key,buffer,keyValuesOffset)
  }

  override def getKeyValuesList(): List[(String, String)] = AzureBlobObjectLoader.listObjValues(header.id,buffer)

  /**
   * This does nothing, so positioning goes only through seek or rewind.
   */
  override def setToPosition(position: Long): Unit = {}

  override def getPosition: Long = buffer.position()
}

import scala.concurrent.duration.*
import scala.language.postfixOps
class AzureRawObjectReader(val id: String, azureblob: AzureBlob, val size: Long) extends RawObjectReader {

  private var pos: Long = 0L
  val key: String = azureblob.rawObjectKey(id)

  override def read(buffer: BBuffer): Int = {
    // Returning 0 signals that all size bytes have been delivered.
    if pos >= size then 0
    else {
      val len = buffer.limit()
      val blobContainerClient: BlobContainerAsyncClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)
      val blobClient = blobContainerClient.getBlobAsyncClient(key)

      // Inclusive end of the range; BlobRange takes an offset and a byte count
      val endPos = (pos+len-1).min(size-1)
      val response = (blobClient.downloadStreamWithResponse(new BlobRange(pos,endPos-pos+1), null, null, false)
        .flatMap { r =>
          BinaryData.fromFlux(r.getValue).map { data =>
            val bytes = data.toBytes
            // pos advances by the bytes actually received, which may be fewer than the buffer
            // limit.
            buffer.put(bytes)
            pos += bytes.length
            bytes.length
          }
        }
        )

      // The caller blocks for up to 30 minutes for each range.
      Await.result(response.toFuture.asScala, 30 minutes)
    }
  }

  override def close(): Unit = {}
}

object AzureBlobObjectReader {

  class Factory(ref: ActorRef, disk: DiskObjectReader.Factory) extends ObjectReader.Factory {
    /**
     * A failed or timed-out ask counts as absent rather than throwing.
     */
    override def hasObject(id: String): Boolean = disk.hasObject(id) || {
      scala.util.Try {
        ref.askWithRetries[Boolean](IsObjectExist(id))
      }.getOrElse(false)
    } || scala.util.Try {
      ref.askWithRetries[Boolean](IsRawObjectExist(id))
    }.getOrElse(false)

    override def open(id: String, isAllowedToSetPosition: Boolean): ObjectReader = {
      if disk.hasObject(id) then disk.open(id)
      else {
        val openOption: Option[AzureBlob] = ref.askWithRetries[Option[AzureBlob]](CreateObjectReader(id))
        openOption match {
          case Some(azureblob) =>
            openImpl(id,azureblob)
          // When no blob is returned, this falls back to disk and passes a callback that sends
          // ReleaseObject to the actor.
          case None => disk.open(id, ref ! ReleaseObject(_))
        }
      }
    }

    override def open(snap: ObjectAppender.Snap): ObjectReader = {
      disk.open(snap)
    }

    private def openImpl(id: String, azureblob: AzureBlob): AzureBlobObjectReader = {
      val blobContainerClient: BlobContainerAsyncClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)
      val blobClient = blobContainerClient.getBlobAsyncClient(azureblob.objectKey(id))

      // This blocks until the whole blob is held in memory.
      val result: BinaryData = blobClient.downloadContent().block()

      val b = BBuffer(ByteBuffer.wrap(result.toBytes))

      val header = DiskObjectLoader.readObjHeader(id,b)

      var (cpo,cpt,kvo) = (0L,0,0L)

      // The trailer is read only if bytes follow the header; otherwise all three fields stay 0.
      if b.hasRemaining() then {
        cpo = b.getLong()
        cpt = b.getInt()
        kvo = b.getLong()
        require(b.position() == header.linksOffset
          , s"Inconsistent object file ${b.position()} / ${header.linksOffset}")
      }

      AzureBlobObjectReader(header,b,cpo, cpt, kvo)
    }

    override def openRaw(id: String, size: Long): RawObjectReader = {
      // Unlike open, this ask waits with no time limit.
      val openOption: Option[AzureBlob] = ref.askWithRetries[Option[AzureBlob]](CreateObjectReader(id), Duration.Inf)
      openOption match {
        case None => disk.openRaw(id,size, ref ! ReleaseObject(_))
        case Some(azure) =>
          AzureRawObjectReader(id, azure, size)
      }
    }

    /**
     * This always reports the retention period as expired.
     */
    override def isObjectRetentionPeriodExpired(id: String): Boolean = true
  }
}
