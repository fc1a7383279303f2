package de.dorrora.si3.connector.api.obj

import de.dorrora.si3.common.{BBuffer, ReadableBBuffer}
import de.dorrora.si3.connector.api.obj.ObjectHeader.{Intermediate, Origin, Version}

/** Initial version. */
object ObjectHeaderVersion1 extends InitObjectHeaderVersion {
  val magic: Int = -1309929471
  val version: Byte = 1

  /** Creates a new header in the current version. */
  def create(origin: Origin) = new ObjectHeaderV1(origin)
}

/** Legacy version 0, sharing the header layout of version 1. */
object ObjectHeaderVersionLegacy extends InitObjectHeaderVersion {
  /**
   * Each version's magic is one above the previous one, so version 0 sits directly below version
   * 1.
   */
  val magic: Int = -1309929472
  val version: Byte = 0
}

/**
 * Versions 0 and 1 share this layout and both decode to ObjectHeaderV1.
 */
trait InitObjectHeaderVersion extends Version {

  /** The type of the header decoded by this version. */
  type Current = ObjectHeaderV1

  /** The size in bytes this header occupies when encoded.
    *
    * @param id the ID of the object whose header size to calculate.
    * @return the size in bytes this header will occupy in the file system.
    */
  override def headerBytes(id: String,
                          replSource: Option[String] = None) =
    // The sizes count encoded bytes, not characters. With id "abc" this gives 6 + 3 + 32 = 41.
    6 +
      id.getBytes.length +
      8 + 8 + 8 + 8 // 4 x Long(8)

  /** @param buffer a [[ReadableBBuffer]] to read data from.
    * @return a new [[ObjectHeaderV1]] object read from the buffer.
    */
  def decode(buffer: ReadableBBuffer) =
    new ObjectHeaderV1(decodeOrigin(buffer))

  private[obj] class ObjectHeaderV1(val origin: ObjectHeader.Origin) extends BaseHeader {
    /**
     * This reports 1 even for a header decoded through the legacy version 0.
     */
    def version: Int = 1
    def linksOffset: Int = InitObjectHeaderVersion.this.linksOffset(origin.id, None)

    /**
     * Upgrading computes linkedSize from the sizes already in the header, because version 1 does
     * not store it.
     */
    def bump: Intermediate =
      new ObjectHeaderVersion2.ObjectHeaderV2(
        origin,
        linkedSize = objectSize - dedupSize,
        linksOffset = linksOffset,
        isRaw = false
      )

    def encode: BBuffer = beginEncodingOrigin(origin, None).rewind()

    def keyValueOffsetPosition: Int = InitObjectHeaderVersion.this.keyValueOffsetPosition(origin.id, None)
  }
}

object ObjectHeaderVersion2 extends Version {
  val magic: Int = -1309929470
  val version: Byte = 2

  /** The type of the header decoded by this version. */
  type Current = ObjectHeaderVersion2.ObjectHeaderV2

  /** Creates a new header in the current version. */
  def create(origin: Origin, linkedSize: Long, isRaw: Boolean) =
    new ObjectHeaderV2(origin, linkedSize, linksOffset(origin.id, None), isRaw)

  /** The size in bytes this header occupies when encoded.
    *
    * @param id the ID of the object whose header size to calculate.
    * @return the size in bytes this header will occupy in the file system.
    */
  def headerBytes(id: String,
                  replSource: Option[String] = None) =
    // This ignores replSource and adds one Long to the version 1 size. With id "abc" the size is
    // 41 + 8 = 49.
    ObjectHeaderVersion1.headerBytes(id) +
      8 // + 1 x Long(8)

  /** This version stores the linked size in the header.
    *
    * @param buffer a [[ReadableBBuffer]] to read data from.
    * @return a new [[ObjectHeaderVersion2.ObjectHeaderV2]] object read from the buffer.
    */
  def decode(buffer: ReadableBBuffer) = {
    val origin = decodeOrigin(buffer)
    // Fields are read in the same order encode writes them: origin first, then linkedSize.
    val linkedSize = buffer.getLong()

    // isRaw is never stored in this layout, so a decoded header always has isRaw = false.
    new ObjectHeaderV2(
      origin,
      linkedSize,
      linksOffset = linksOffset(origin.id, None),
      isRaw = false
    )
  }

  class ObjectHeaderV2(val origin: ObjectHeader.Origin,
                       val linkedSize: Long,
                       val linksOffset: Int,
                       val isRaw: Boolean) extends BaseHeader with ObjectHeader {
    val isSynthetic: Boolean = false
    /**
     * Without a replication source, offsets are computed exactly as in versions 1 and 2.
     */
    val replSource: None.type = None
    def version: Int = ObjectHeaderVersion2.version
    /**
     * This is already the intermediate form, so no conversion is needed.
     */
    def bump: Intermediate = this

    /** @return a [[BBuffer]] with all data from this object written to it. */
    def encode: BBuffer =
      // This write order is the stored layout, and decode must read it back in the same order.
      beginEncodingOrigin(origin, replSource)
        .putLong(linkedSize)
        .rewind()

    /** Position in the header at which the offset of the key/value pairs is stored. */
    def keyValueOffsetPosition: Int = ObjectHeaderVersion2.keyValueOffsetPosition(origin.id, replSource)

  }
}

object ObjectHeaderVersion3 extends Version {
  val magic: Int = -1309929469
  val version: Byte = 3

  /** The type of the header decoded by this version. */
  type Current = ObjectHeaderVersion3.ObjectHeaderV3

  /** Creates a new header in the current version. */
  def create(origin: Origin, linkedSize: Long, isRaw: Boolean, isSynthetic: Boolean): ObjectHeader =
    new ObjectHeaderV3(origin, linkedSize, linksOffset(origin.id, None), isRaw, isSynthetic)

  /** The size in bytes this header occupies when encoded.
    *
    * @param id the ID of the object whose header size to calculate.
    * @return the size in bytes this header will occupy in the file system.
    */
  def headerBytes(id: String,
                  replSource: Option[String] = None) =
    // With id "abc" the size is 49 + 2 = 51.
    ObjectHeaderVersion2.headerBytes(id) +
      2 // + 1 x Short(2)

  /** Decodes [[ReadableBBuffer]] into [[ObjectHeaderVersion3.ObjectHeaderV3]].
    *
    * @param buffer a [[ReadableBBuffer]] to read data from.
    * @return a new [[ObjectHeaderVersion3.ObjectHeaderV3]] object read from the buffer.
    */
  def decode(buffer: ReadableBBuffer) = {

    val origin = decodeOrigin(buffer)
    val linkedSize = buffer.getLong()

    val isSyntheticShort = buffer.getShort()
    // Only exactly 1 means synthetic, so any other stored value decodes as false.
    val isSynthetic = isSyntheticShort == 1

    new ObjectHeaderV3(
      origin,
      linkedSize,
      linksOffset = linksOffset(origin.id, None),
      isRaw = false,
      isSynthetic = isSynthetic
    )
  }

  class ObjectHeaderV3(val origin: ObjectHeader.Origin,
                       val linkedSize: Long,
                       val linksOffset: Int,
                       val isRaw: Boolean,
                       val isSynthetic: Boolean) extends BaseHeader with ObjectHeader {
    val replSource: None.type = None

    def version: Int = ObjectHeaderVersion3.version

    def bump: Intermediate = this

    /** @return a [[BBuffer]] with all data from this object written to it. */
    def encode: BBuffer = {
      val isSyntheticShort = if (isSynthetic) 1.toShort else 0.toShort

      beginEncodingOrigin(origin, replSource)
        .putLong(linkedSize)
        .putShort(isSyntheticShort)
        .rewind()
    }

    /** Position in the header at which the offset of the key/value pairs is stored. */
    def keyValueOffsetPosition: Int = ObjectHeaderVersion3.keyValueOffsetPosition(origin.id, replSource)
  }
}

object ObjectHeaderVersion4 extends Version {
  val magic: Int = -1309929468
  val version: Byte = 4

  /** The type of the header decoded by this version. */
  type Current = ObjectHeaderVersion4.ObjectHeaderV4

  /** Creates a new header in the current version. */
  def create(origin: Origin, linkedSize: Long, isRaw: Boolean, isSynthetic: Boolean, replSource: Option[String]): ObjectHeader =
    new ObjectHeaderV4(origin, linkedSize, linksOffset(origin.id, replSource), isRaw, isSynthetic, replSource)

  /** The size in bytes this header occupies when encoded.
    *
    * @param id the ID of the object whose header size to calculate.
    * @param replSource the replication source stored in the header.
    * @return the size in bytes this header will occupy in the file system.
    */
  override def headerBytes(id: String,
                           replSource: Option[String]) =
    // replSource must be Some here, because None throws on get. With id "abc" and source "src" the
    // size is 51 + 2 + 3 = 56.
    ObjectHeaderVersion3.headerBytes(id) +
      2 + // 1 x Short(2) - replSource length
      replSource.get.getBytes.length

  def decode(buffer: ReadableBBuffer) = {

    val origin = decodeOrigin(buffer)
    val linkedSize = buffer.getLong()

    val isSyntheticShort = buffer.getShort()
    val isSynthetic = isSyntheticShort == 1

    // The length is written as a Short before the bytes, and the bytes come from the default
    // charset on both sides. A source longer than 32767 bytes does not fit the length field.
    // Decoding always yields Some, even when the length is 0.
    val replSource = Some(new String(buffer.get(buffer.getShort())))

    new ObjectHeaderV4(
      origin,
      linkedSize,
      linksOffset = linksOffset(origin.id, replSource),
      isRaw = false,
      isSynthetic = isSynthetic,
      replSource = replSource
    )
  }

  class ObjectHeaderV4(val origin: ObjectHeader.Origin,
                       val linkedSize: Long,
                       val linksOffset: Int,
                       val isRaw: Boolean,
                       val isSynthetic: Boolean,
                       val replSource: Option[String]) extends BaseHeader with ObjectHeader {
    def version: Int = ObjectHeaderVersion4.version

    def bump: Intermediate = this

    def encode: BBuffer = {
      val isSyntheticShort = if (isSynthetic) 1.toShort else 0.toShort

      // replSource must be Some, because a header created with None fails here.
      beginEncodingOrigin(origin, replSource)
        .putLong(linkedSize)
        .putShort(isSyntheticShort)
        .putShort(replSource.get.getBytes.length.toShort) // V4
        .put(replSource.get.getBytes()) // V4
        .rewind()
    }

    def keyValueOffsetPosition: Int = ObjectHeaderVersion4.keyValueOffsetPosition(origin.id, replSource)
  }
}
