package de.dorrora.si3.connector.api.obj

import de.dorrora.si3.common.{BBuffer, ReadableBBuffer, fail}
import de.dorrora.si3.common.Errors.ObjectVersionNotSupported

import java.time.Instant
import scala.annotation.tailrec

trait ObjectHeader extends ObjectHeader.Original with ObjectHeader.Intermediate {
  def linkedSize: Long
  def isRaw: Boolean
  def isSynthetic: Boolean
  def replSource: Option[String]

  /**
   * Every field compared by equals feeds the hash, so equal headers hash equally. BaseHeader
   * overrides this with an id-only hash.
   */
  override def hashCode(): Int =
    Seq(
      id.hashCode,
      created.hashCode,
      updated.hashCode,
      objectSize.hashCode,
      dedupSize.hashCode,
      linkedSize.hashCode,
      linksOffset.hashCode,
      isRaw.hashCode,
      isSynthetic.hashCode,
      replSource.hashCode
    ).foldLeft(0) { case (a, b) => (a * 31) + b }

  override def equals(obj: Any): Boolean = obj match {
    case rhs: ObjectHeader =>
      id == rhs.id &&
        created == rhs.created &&
        updated == rhs.updated &&
        objectSize == rhs.objectSize &&
        dedupSize == rhs.dedupSize &&
        linkedSize == rhs.linkedSize &&
        linksOffset == rhs.linksOffset &&
        isRaw == rhs.isRaw &&
        isSynthetic == rhs.isSynthetic &&
        replSource == rhs.replSource
    case _ => false
  }
}

object ObjectHeader {

  /**
    * Header versions used when creating new headers.
   */
  private val Repl = ObjectHeaderVersion4
  /**
   * Only these three versions are written. Version 1 and Legacy are still decoded through the
   * versions map.
   */
  private val Synthetic = ObjectHeaderVersion3
  private val Ordinary = ObjectHeaderVersion2

  /**
    * Calculate links offset for the version a new header would be created with.
    *
    * This is in fact part of the Version trait, but having it here
    * is more readable at the place of call.
    */
  def newestLinksOffset(id: String, isSynthetic: Boolean, replSource: Option[String]): Int =
    // This must pick the same version as createWithInstant, or offsets won't fit the written
    // header. With headerBytes 50: key-value position 4+50+8+4=66, links at 66+8=74.
    replSource match {
      case Some(source) => Repl.linksOffset(id, Some(source))
      case None => if (isSynthetic) Synthetic.linksOffset(id, None) else Ordinary.linksOffset(id, None)
    }

  /**
    * Creates header with current date for both creation and modification.
   */
  def create(id: String, objectSize: Long, dedupSize: Long, linkedSize: Long, isRaw: Boolean, isSynthetic: Boolean, replSource: Option[String]): ObjectHeader = {
    // One Instant is shared, so created and updated are exactly equal.
    val now = Instant.now()
    createWithInstant(id, now, now, objectSize, dedupSize, linkedSize, isRaw, isSynthetic, replSource)
  }

  /**
    * Creates header based on specified parameters, retaining the given
    * creation and modification dates.
   */
  def createWithInstant(id: String, created: Instant, updated: Instant, objectSize: Long, dedupSize: Long, linkedSize: Long, isRaw: Boolean, isSynthetic: Boolean, replSource: Option[String]): ObjectHeader =
    replSource match {
      case Some(source) =>
        Repl.create(Origin(id, created, updated, objectSize, dedupSize), linkedSize, isRaw, isSynthetic, Some(source))
      case None =>
        if (isSynthetic)
          Synthetic.create(Origin(id, created, updated, objectSize, dedupSize), linkedSize, isRaw, isSynthetic = true)
        else
          Ordinary.create(Origin(id, created, updated, objectSize, dedupSize), linkedSize, isRaw)
    }

  /**
    * Decode object header from buffer by extracting its version.
    *
    * After decoding, intermediate version is upgraded to final object header version before being returned.
   */
  def decode(buffer: ReadableBBuffer): ObjectHeader =
    // Reads the magic and body from the same buffer, then bumps older formats to ObjectHeader.
    upgrade(decodeVersion(buffer).decode(buffer))

  /**
    * Decode object header from buffer by using specified version.
    *
    * It throws when the decoded header is not of the final version.
   */
  def decodeWithExtractedVersion(version: Version, buffer: ReadableBBuffer): ObjectHeader =
    // Nothing is upgraded here, so passing any version older than the newest fails.
    version.decode(buffer) match {
      case decoded: ObjectHeader => decoded
      case migrating: Intermediate => fail(s"Object header version ${migrating.version} was not upgraded to last version on startup")
    }

  /**
    * Creates decoding context based on magic number stored at the beginning of buffer.
    */
  def decodeVersion(buffer: ReadableBBuffer): Version = {
    // Consumes four bytes, so a following version.decode starts right after the magic.
    val magic = buffer.getInt()
    // An unknown magic fails with ObjectVersionNotSupported instead of guessing a format.
    versions.getOrElse(magic, {
      fail(s"Object header version [$magic] is not supported, maybe old jar is used after new ObjectHeader version was released",
              ObjectVersionNotSupported)
    })
  }

  /**
   * Matches ObjectHeader before Intermediate because every ObjectHeader is also an Intermediate.
   * The recursion ends only when some bump yields an ObjectHeader.
   */
  @tailrec
  private def upgrade(header: Intermediate): ObjectHeader =
    header match {
      case x: ObjectHeader => x
      case x: Intermediate => upgrade(x.bump)
    }

  /**
    * The oldest, original form of object header.
    */
  trait Original {
    def id: String

    def created: Instant

    def updated: Instant

    def objectSize: Long

    def dedupSize: Long
  }

  /**
    * Intermediate form of object header.
    *
    * Instances should be promoted via bump method until leading to final object header instance.
   */
  trait Intermediate {
    /* Version of header format; internal */
    def version: Int

    /* Bump to next version of header */
    def bump: Intermediate

    /* Encode header into proper buffer for persistence */
    def encode: BBuffer

    def linksOffset: Int
    def keyValueOffsetPosition: Int

    def isLegacy: Boolean
  }

  /**
    * Object header version describes format for encoding/decoding headers.
    */
  trait Version {
    type Current <: Intermediate

    /** Returns how many bytes are required for storing header. */
    def headerBytes(id: String, replSource: Option[String]): Int

    /** Magic number identifying this version of [[ObjectHeader]]. */
    def magic: Int

    /** Version number of this header format. */
    def version: Byte

    /** Return offset at which links count is stored in a serialized object. */
    def linksOffset(id: String, replSource: Option[String]): Int = keyValueOffsetPosition(id, replSource) + 4 + 4

    /** Return position at which the key-value offset is stored in a serialized object. */
    def keyValueOffsetPosition(id: String, replSource: Option[String]): Int = 4 + headerBytes(id, replSource) + 8 + 4

    /** Decode [[ObjectHeader.Intermediate]] header from its on-disk serialized form. */
    def decode(buffer: ReadableBBuffer): Current

    /**
     * Reads fields in exactly the order beginEncodingOrigin writes them after the magic. The magic
     * itself must already be consumed, as decodeVersion does.
     */
    protected def decodeOrigin(buffer: ReadableBBuffer): Origin = {
      // The id is prefixed by a short byte length and decoded with the default charset, matching
      // getBytes when encoding.
      val id = new String(buffer.get(buffer.getShort().toInt))
      val created = Instant.ofEpochMilli(buffer.getLong())
      val updated = Instant.ofEpochMilli(buffer.getLong())
      val objectSize = buffer.getLong()
      val dedupSize = buffer.getLong()
      Origin(id = id, created = created, updated = updated, objectSize = objectSize, dedupSize = dedupSize)
    }

    /** Prepares [[BBuffer]] for serializing an [[ObjectHeader]]. */
    protected def beginEncodingOrigin(origin: Origin, replSource: Option[String]): BBuffer =
      // The buffer is sized by headerBytes and the magic is written first, so decodeVersion can
      // pick the format from the first four bytes.
      BBuffer(headerBytes(origin.id, replSource))
        .putInt(magic)
        .putShort(origin.id.getBytes.length.toShort)
        .put(origin.id.getBytes)
        .putLong(origin.created.toEpochMilli)
        .putLong(origin.updated.toEpochMilli)
        .putLong(origin.objectSize)
        .putLong(origin.dedupSize)

    /*
     * Base for header implementations of this version, backed by an Origin.
     * */
    trait BaseHeader extends Original with Intermediate {
      def origin: Origin

      override def id: String = origin.id

      override def created: Instant = origin.created

      override def updated: Instant = origin.updated

      override def objectSize: Long = origin.objectSize

      override def dedupSize: Long = origin.dedupSize

      /**
       * Compares magics, so it is true only for headers decoded as ObjectHeaderVersionLegacy.
       */
      override def isLegacy: Boolean = magic == ObjectHeaderVersionLegacy.magic

      override def toString: String = s"obj-v${this.version}[$id]"

      // We only care for uniqueness of IDs of this header.
      override def hashCode(): Int = id.hashCode

      /**
       * Any ObjectHeader with the same id is equal, whatever its sizes, dates or flags.
       */
      override def equals(obj: Any): Boolean = obj match {
        case header: ObjectHeader => header.id == this.id
        case _ => false
      }
    }
  }

  /* Lists all available/supported versions of object headers. */
  private val versions = List(
    ObjectHeaderVersion4,
    ObjectHeaderVersion3,
    ObjectHeaderVersion2,
    ObjectHeaderVersion1,
    ObjectHeaderVersionLegacy).map(c => c.magic -> c).toMap

  /**
    * Case class for [[Original]] contents.
    */
  private[obj] case class Origin(id: String, created: Instant, updated: Instant, objectSize: Long, dedupSize: Long)
}
