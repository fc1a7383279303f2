package de.dorrora.si3.connector.api.page

import java.time.{Duration, Instant}

import de.dorrora.si3.common.{BBuffer, Hash}
import de.dorrora.si3.connector.api.page.PageMetaInfoVersion1.{PageBodyMeta, PageContentMeta}

trait PageMetaInfoTrait {
  def pageId: Int
  def pgcMeta: PageContentMeta
  def pgMeta: PageBodyMeta
  def lastFullCheck: Option[Instant]

  def merge(other: PageMetaInfoTrait): PageMetaInfoTrait

  def encode(buffer: BBuffer): BBuffer

  /**
    * Checks if the Page-Meta-Infos are describing the same content based on the "last modified" dates and the size
    * of the content and page body.
    *
    * @param other the other page-meta-info to compare
    * @return if the objects describe the same content and body based on dates and sizes
    */
  def isMetaDataEqual(other: PageMetaInfoTrait): Boolean

  /**
    * Checks if the PageMetaInfos are describing the same content regarding their content chunks.
    * For identical amount of size for the content and page body this additionally checks the hash sums and the amount
    * of pgc chunks
    *
    * @param other the other page-meta-info to compare
    * @return if the contents are probably identical based on their chunks
    */
  def isChunksDataEqual(other: PageMetaInfoTrait): Boolean

  /**
    * Checks if this meta info was already checked as "up-to-date" before a fileupload would begin. This check is
    * only valid for a small amount of time (default 15 minutes).
    * If a file was edited less than "allowedTimeToUpload (default 15 minutes)" before the last check the file
    * should be checked again before uploading it.
    *
    * @param allowedTimeToUpload the amount of time in minutes the upload of a file is supposed to take. and
    *                            the validity for an "uptodate-check"
    * @return if this object was already checked before the upload
    */
  def isCheckedBeforeUpload(allowedTimeToUpload: Int = 15): Boolean

  /**
    * Checks if this file was already compared with the remote state.
    *
    * @return if the file is already compared with the remote
    */
  def wasAlreadyCheckedBefore: Boolean

  /**
    * sets the last check time for this object and returns the updated object
    *
    * @param time the lastCheckTime to set
    * @return this meta info with an updated lastTime
    */
  def setLastCheckDate(time: Instant): PageMetaInfoTrait

  /**
    * checks if both, the content meta info and the page meta info are defined
    *
    * @return if both parts or the meta info are defined
    */
  def isComplete: Boolean
}

object PageMetaInfoVersion1 {
  val version: Byte = 1

  case class PageContentMeta(id: Int,
                             passHash: Option[Hash],
                             chunks: Option[Short],
                             size: Long,
                             lastModified: Instant) {
    def encode(buffer: BBuffer): Unit = {
      passHash match {
        case Some(hash) => buffer.put(hash.array)
        // A missing hash still takes 20 bytes so the following fields stay at fixed offsets.
        case None => buffer.put(new Array[Byte](20))
      }
      chunks match {
        case Some(chunkSize) => buffer.putShort(chunkSize)
        case None => buffer.putShort(0)
      }
      buffer.putLong(size)
      buffer.putLong(lastModified.toEpochMilli)
    }
  }

  case class PageBodyMeta(id: Int, size: Long, lastModified: Instant) {
    def encode(buffer: BBuffer): Unit = {
      buffer.putLong(size)
      buffer.putLong(lastModified.toEpochMilli)
    }
  }

  object PageContentMeta {
    /**
     * 20 hash + 2 chunks + 8 size + 8 time = 38 bytes.
     */
    val size: Int = 20 + 2 + 8 + 8

    def decode(pageId: Int, buffer: BBuffer): PageContentMeta = {
      val passHash = Hash.optional(buffer.get(20))
      val chunks = buffer.getShort()
      val size = buffer.getLong()
      val longTime = buffer.getLong()
      val lastModifiedDate = Instant.ofEpochMilli(longTime)

      // Zero means no chunk count, matching encode; Some(0) therefore decodes as None.
      new PageContentMeta(pageId, passHash, if (chunks == 0) None else Some(chunks), size, lastModifiedDate)
    }
  }

  object PageBodyMeta {
    val size: Int = 8 + 8

    def decode(pageId: Int, buffer: BBuffer): PageBodyMeta = {
      val fileSize = buffer.getLong()
      val longTime = buffer.getLong()
      val lastModifiedDate = Instant.ofEpochMilli(longTime)

      new PageBodyMeta(pageId, fileSize, lastModifiedDate)
    }
  }

  case class PageMetaInfoV1(pageId: Int,
                            lastFullCheck: Option[Instant],
                            pgcMeta: PageContentMeta,
                            pgMeta: PageBodyMeta) extends PageMetaInfoTrait {
    override def toString: String = {

      val pgc = if (pgcMeta != null) s"hash: ${pgcMeta.passHash.toString}, chunks:" +
        s" ${pgcMeta.chunks.toString} pgc size: ${pgcMeta.size} pgc last modified ${pgcMeta.lastModified.toString} " else "null"
      val pg = if (pgMeta != null) s"pg size: ${pgMeta.size} pg last modified ${pgMeta.lastModified.toString}" else "null"

      s"p:$pageId checkDate: ${lastFullCheck.toString} $pgc $pg"
    }

    def isMetaDataEqual(other: PageMetaInfoTrait): Boolean =
      // Only whole seconds are compared, so 12:00:00.100 and 12:00:00.900 count as equal.
      pgcMeta != null && pgMeta != null && other.pgcMeta != null && other.pgMeta != null &&
        pgcMeta.lastModified.getEpochSecond == other.pgcMeta.lastModified.getEpochSecond &&
        pgMeta.lastModified.getEpochSecond == other.pgMeta.lastModified.getEpochSecond &&
        pgcMeta.size == other.pgcMeta.size &&
        pgMeta.size == other.pgMeta.size

    def merge(other: PageMetaInfoTrait): PageMetaInfoTrait = other match {
      // A null other returns this unchanged, keeping its check time.
      case _ if other == null => this
      case _ =>

        val newPgc = pgcMeta match {
          case null => other.pgcMeta
          case _ if other.pgcMeta == null => pgcMeta
          // On equal timestamps the other side wins; only a strictly newer local part is kept.
          case _ => if (!pgcMeta.lastModified.isAfter(other.pgcMeta.lastModified)) other.pgcMeta else pgcMeta
        }
        val newPg = pgMeta match {
          case null => other.pgMeta
          case _ if other.pgMeta == null => pgMeta
          case _ => if (!pgMeta.lastModified.isAfter(other.pgMeta.lastModified)) other.pgMeta else pgMeta
        }

        // The check time is dropped because the merged parts were not checked together; the page
        // id comes from this side.
        PageMetaInfoV1(pageId, None, newPgc, newPg)
    }

    def wasAlreadyCheckedBefore: Boolean = lastFullCheck.isDefined

    def encode(buffer: BBuffer): BBuffer = {
      // The buffer is cleared first, so any earlier content is discarded and the record starts at
      // position 0.
      val bf = buffer.clear().put(version).putInt(pageId)
      lastFullCheck match {
        case Some(value) => bf.putLong(value.toEpochMilli)
        case None => bf.skip(8)
      }
      // Both parts must be set; a null part throws here, so only complete infos can be encoded.
      pgcMeta.encode(bf)
      pgMeta.encode(bf)

      bf
    }

    /**
     * Only the check time changes; both parts are kept as they are.
     */
    def setLastCheckDate(time: Instant): PageMetaInfoTrait = this.copy(lastFullCheck = Some(time))

    def isCheckedBeforeUpload(allowedTimeToUpload: Int): Boolean = {
      lastFullCheck match {
        // Incomplete infos never count as checked, even with a check time.
        case _ if pgcMeta == null || pgMeta == null => false
        // Example: checked 10:00, body and content modified by the upload 10:10 gives 10 minutes,
        // under the default 15. A modification later than that after the check fails both tests.
        case Some(lFC) =>

          (Duration.between(lFC, pgMeta.lastModified).toMinutes < allowedTimeToUpload
            && Duration.between(lFC, pgcMeta.lastModified).toMinutes < allowedTimeToUpload) ||
            // should have the check happened after the last modification it is assumed that it is valid
            (lFC.isAfter(pgMeta.lastModified) && lFC.isAfter(pgcMeta.lastModified))
        case None => false
      }
    }

    override def isChunksDataEqual(other: PageMetaInfoTrait): Boolean =
      pgcMeta != null && pgMeta != null && other.pgcMeta != null && other.pgMeta != null &&
        pgcMeta.size == other.pgcMeta.size &&
        pgMeta.size == other.pgMeta.size &&
        pgcMeta.chunks.equals(other.pgcMeta.chunks) &&
        pgcMeta.passHash.equals(other.pgcMeta.passHash)

    override def isComplete: Boolean = pgcMeta != null && pgMeta != null
  }

  /**
   * 1 version + 4 page id + 8 check time + 38 + 16 = 67 bytes per page.
   */
  val bytes: Int = 1 + 4 + 8 + PageContentMeta.size + PageBodyMeta.size

  /**
    * decodes the buffer content to a page meta info and returns this instance.
    *
    * Does not call [[de.dorrora.si3.common.BBuffer.toBegin]]
    *
    * @param buffer the buffer to read from
    * @return the MetaInfo contained in the buffer
    */
  def decode(buffer: BBuffer): PageMetaInfoV1 = {
    // The version byte is not read here; the caller must consume it first, since encode writes it
    // ahead of the page id.
    val pageId = buffer.getInt()
    val longTime = buffer.getLong()
    // A stored 0 reads back as no full check, so a check time exactly at the epoch would not
    // survive a round trip.
    val lastCheckedDate = if (longTime == 0) None else Some(Instant.ofEpochMilli(longTime))

    val pgcMeta = PageContentMeta.decode(pageId, buffer)
    val pgMeta = PageBodyMeta.decode(pageId, buffer)

    PageMetaInfoV1(pageId, lastCheckedDate, pgcMeta, pgMeta)
  }

  def getBytesPerPage: Int = bytes
}
