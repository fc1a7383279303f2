package de.dorrora.si3.connector.s3.`object`

import de.dorrora.si3.common.BBuffer
import de.dorrora.si3.common.richerShortWrapper
import de.dorrora.si3.common.require
import de.dorrora.si3.connector.api.obj.{ObjectAppender, ObjectDataLinkage, ObjectHeader, ObjectLinksEofMagic, ObjectReader, RawObjectReader}
import de.dorrora.si3.connector.disk.obj.{DiskObjectLoader, DiskObjectReader}
import de.dorrora.si3.connector.s3.{CreateObjectReader, IsObjectExist, IsObjectRetentionExpired, IsRawObjectExist, ReleaseObject, S3}
import de.dorrora.si3.server.actors.RichActorRefs
import org.apache.pekko.actor.ActorRef
import software.amazon.awssdk.core.async.AsyncResponseTransformer
import software.amazon.awssdk.services.s3.model.{GetObjectRequest, GetObjectResponse}

import scala.concurrent.duration.{Duration, DurationInt}

/** S3 implementation of an [[ObjectReader]].
  *
  * This implementation encapsulates all needed low level field level reading
  * on an NIO byte buffer that must be provided.
  *
  * @param header The [[ObjectHeader]] containing all essential information on this object. This must be already
  *               provided here as the [[ObjectReader]] cannot create it itself.
  * @param buffer The source NIO [[BBuffer]] containing the data. The position of this buffer must already point
  *               to the beginning of the field type information block (left over after reading the object header,
  *               see [[DiskObjectLoader]].
  * @param cpo The cached position offset.
  * @param checkpointThreshold Cache threshold for seek operations.
  * @param keyValuesOffset Position of the key/values map.
  * @param isAllowedToSetPosition Whether it is allowed to alter the read position in this reader (set to false for
  *                               readers provided to clients for instance)
  */
class S3ObjectReader(
        override val header: ObjectHeader,
        val buffer: BBuffer,
        cpo: Long,
        override val checkpointThreshold: Int,
        keyValuesOffset: Long,
        isAllowedToSetPosition: Boolean = false)
        extends ObjectReader:
    /**
     * Set once the end-of-links magic is read or on close; only seek and rewind clear it, so
     * next() keeps returning None until the reader is repositioned.
     */
    private var eol: Boolean = false

    /** Reads the next field data linkage pair from the object.
      *
      * @return The [[ObjectDataLinkage]] pair or None if no more data could be read.
      */
    override def next(): Option[ObjectDataLinkage] =
        if eol then return None

        // The first value read is compared with the end-of-links magic; otherwise
        // ObjectDataLinkage is built from the buffer positioned right after it.
        val lm = buffer.get()
        if lm == ObjectLinksEofMagic then
            eol = true
            None
        else Some(ObjectDataLinkage(buffer, lm))

    /** Positions the reader on the linkage that contains the given offset.
      *
      * The search starts at the checkpoint position and walks over the linkage entries
      * until the accumulated object offset reaches the given offset.
      *
      * @param offset The offset to get data and its linkage for.
      * @return The object offset of the linkage found.
      */
    override def seek(offset: Long): Long =
        eol = false
        // The checkpoint block holds an int object offset and then a short file offset relative to
        // header.linksOffset.
        buffer.position(cpo.toInt)
        var objOff: Long = buffer.getInt()
        var fileOff: Long = buffer.getShort().toUnsignedInt + header.linksOffset

        var found: Boolean = false
        var err: Boolean = false
        while !found && !err do
            // Each entry is an int object offset delta, followed by a short file offset delta that
            // is consumed only while the target is not yet reached.
            val readOff = buffer.getInt()
            // -1 marks the end of the links, other negative values are invalid
            if readOff == -1 then found = true
            else if readOff < 0 then err = true
            else
                // Example: objOff 100, readOff 50 gives oo 150; seeking 120 stops here, returning
                // 100 with the buffer at that linkage's file offset.
                val oo = objOff + readOff
                found = oo >= offset
                if !found then
                    objOff = oo
                    fileOff += buffer.getShort().toUnsignedInt
        end while

        // Also reached when a negative entry ends the loop, leaving the last accumulated offsets.
        buffer.position(fileOff.toInt)
        objOff
    end seek

    /** The current read/write position of the reader.
      *
      * For writers: this is also the amount of bytes already written to the object.
      */
    override def getPosition: Long = buffer.position()

    /** Sets the read/write position to the given value.
      *
      * Beware that this might actually corrupt the object when doing something
      * wrong here. Use with care (and mostly not at all).<br/>
      * If a position greater than the objects current size is given the position will not change
      * (especially: the "hole" will not be filled with zeros or something else).
      *
      * @param position The write position (absolute) inside the object.
      */
    override def setToPosition(position: Long): Unit =
        // Ignored silently when repositioning is disallowed or the position exceeds the buffer
        // limit.
        if isAllowedToSetPosition && buffer.limit() >= position then buffer.position(position.toInt)

    override def rewind(): Unit =
        eol = false
        buffer.position(header.linksOffset)
    end rewind

    override def close(): Unit =
        // Only marks the end of the links; the buffer stays readable through seek or rewind.
        eol = true
    end close

    /** Provides a value for the given user defined key.
      *
      * Note that all user defined keys and values are transfered as `String`. This is
      * also true for additional data types.
      *
      * @param key The user defined key.
      * @return The value for the key or None if no such key was found.
      */
    override def valueOf(key: String): Option[String] =
        S3ObjectLoader.objValueOf(key, buffer, keyValuesOffset)

    /** Generates a list of all user defined key/values.
      *
      * Note that all user defined keys and values are transfered as `String`. This is
      * also true for additional data types.
      *
      * @return The list of all user defined key/value pairs.
      */
    override def getKeyValuesList(): List[(String, String)] =
        S3ObjectLoader.listObjValues(header.id, buffer)
end S3ObjectReader

/** Representation of a raw binary object input stream for S3.
  *
  *
  * @param id The unique ID/name of the binary object.
  * @param s3 The S3 configuration.
  * @param size The size of the binary file.
  */
class S3RawObjectReader(override val id: String, s3: S3, override val size: Long) extends RawObjectReader:
    private var pos: Long = 0
    val key: String = s3.rawObjectKey(id)

    override def read(buffer: BBuffer): Int =
        // Returning 0 signals that the whole object has been read.
        if pos >= size then return 0

        val len = buffer.limit()
        // s3 ranges are inclusive
        val endPos = (pos + len - 1).min(size)
        val bodyReq = GetObjectRequest
            .builder()
            .bucket(s3.bucket)
            .key(key)
            .range(s"bytes=$pos-$endPos")
            .build()
        // join blocks the calling thread until the whole range has arrived.
        val res = s3.client.getObject(bodyReq, AsyncResponseTransformer.toBytes[GetObjectResponse]).join()
        val bytes = res.asByteArray()
        buffer.put(bytes)
        // Advances by the bytes actually returned, which may be fewer than requested.
        pos += bytes.length
        return bytes.length

    override def close(): Unit = ()

object S3ObjectReader:
    class Factory(ref: ActorRef, disk: DiskObjectReader.Factory) extends ObjectReader.Factory:

        /**
         * Disk is checked first; each actor ask waits up to 2 minutes and is retried up to 5
         * times.
         */
        override def hasObject(id: String): Boolean = disk.hasObject(id) || ref.askWithRetries[Boolean](IsObjectExist(id), 2.minute, 5) || ref.askWithRetries[Boolean](IsRawObjectExist(id), 2.minute, 5)

        override def open(id: String, isAllowedToSetPosition: Boolean): ObjectReader =
            val diskStored = disk.hasObject(id)
            // A local disk copy takes precedence over S3.
            if diskStored then return disk.open(id)

            // Waits without a time limit; None falls back to the disk reader.
            ref.askWithRetries[Option[S3]](CreateObjectReader(id), Duration.Inf) match
                case Some(s3) =>
                    openImpl(id, s3, isAllowedToSetPosition)
                case None =>
                    disk.open(id, ref ! ReleaseObject(_))

        override def open(snap: ObjectAppender.Snap): ObjectReader = disk.open(snap)

        private def openImpl(id: String, s3: S3, isAllowedToSetPosition: Boolean): S3ObjectReader =
            val req = GetObjectRequest
                .builder()
                .bucket(s3.bucket)
                .key(s3.objectKey(id))
                .build()

            // The whole object is loaded into memory before parsing.
            val result = s3.client.getObject(req, AsyncResponseTransformer.toBytes[GetObjectResponse]).join.asByteArray()

            val b = BBuffer(result)
            val header = DiskObjectLoader.readObjHeader(id, b)
            var cpo = 0L
            var cpt = 0
            var kvo = 0L
            // After the header come a long checkpoint position, an int threshold and a long
            // key/values offset. This is 20 bytes, and it must end exactly at linksOffset. If no
            // data follows, all three stay 0.
            if b.hasRemaining() then
                cpo = b.getLong()
                cpt = b.getInt()
                kvo = b.getLong()
                require(b.position() == header.linksOffset, s"Inconsistent object file ${b.position()} / ${header.linksOffset}")

            return S3ObjectReader(header, b, cpo, cpt, kvo, isAllowedToSetPosition)

        override def openRaw(id: String, size: Long): RawObjectReader =
            ref.askWithRetries[Option[S3]](CreateObjectReader(id), Duration.Inf) match
                case Some(s3) => S3RawObjectReader(id, s3, size)
                case None => disk.openRaw(id, size, ref ! ReleaseObject(_))

        override def isObjectRetentionPeriodExpired(id: String): Boolean =
            // Objects stored on disk are always reported as expired.
            if disk.hasObject(id) then return true

            // Unlike the existence checks, this ask is limited to a retry count of 1.
            ref.askWithRetries(IsObjectRetentionExpired(id), 2.minute, 1)
    end Factory
