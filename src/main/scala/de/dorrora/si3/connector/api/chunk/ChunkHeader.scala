package de.dorrora.si3.connector.api.chunk

import de.dorrora.si3.common.{BBuffer, Hash}

import java.util.Objects

/**
 * defines the header of a chunk, which defines it's id, compressed/uncompressed size, type of compression and fastHash
 *
 * @param id          chunkId
 * @param hash        fastHash value
 * @param offset      offset of chunk in segments
 * @param bytesInData size of uncompressed data (bytes)
 * @param flags       [[ChunkFlags]] of data (encoded info about compression and encryption)
 */
class ChunkHeader(val id: Short,
                  val hash: Hash,
                  val offset: Int,
                  val bytesInData: Int,
                  val flags: ChunkFlags) {

  /**
   * encodes the [[ChunkHeader]] into the given [[BBuffer]]
   *
   * @param buffer the [[BBuffer]] to write the data to
   * @return the passed [[BBuffer]] instance with encoded ChunkHeader
   */
  def encode(buffer: BBuffer): BBuffer = buffer.putShort(id).put(hash).putInt(offset).putShort(bytesInData.toShort).put(flags.encode.array)

  /**
   * creates a new [[ChunkHeader]] with the given params overwritten
   *
   * @param newId          chunkId
   * @param newHash        fastHash of the (raw) data
   * @param newOffset      offset of chunk in segment
   * @param newBytesInData bytes in raw data
   * @param newFlags       [[ChunkFlags]]
   * @return a new [[ChunkHeader]] with the given params overwritten
   */
  def copy(newId: Short = this.id,
           newHash: Hash = this.hash,
           newOffset: Int = this.offset,
           newBytesInData: Int = this.bytesInData,
           newFlags: ChunkFlags = this.flags) = new ChunkHeader(newId, newHash, newOffset, newBytesInData, newFlags)

  /**
   * check two instances of ChunkHeaders for equality
   *
   * @param other instance to check on equality
   * @return if the two instances are equal
   */
  override def equals(other: Any): Boolean = other match {
    case that: ChunkHeader =>
      // Flags are compared by compression, cipher and size on page, not as objects. bytesOnPage is
      // computed with this header's bytesInData, which must already match the other header's.
      // hashCode uses only id, which equal headers always share.
      id == that.id && hash.equalsTo(that.hash) &&
        offset == that.offset && bytesInData == that.bytesInData &&
        flags.compression == that.flags.compression && flags.cipher == that.flags.cipher &&
        flags.bytesOnPage(bytesInData) == that.flags.bytesOnPage(bytesInData)
    case _ => false
  }

  /**
   * hashCode uses id as discriminator
   *
   * @return hash of the chunk id
   */
  override def hashCode(): Int = Objects.hash(Short.box(id))
}

/**
 * Helper so you can create a [[ChunkHeader]] with `new` / resp. without `new`
 */
object ChunkHeader {
  /**
   * The raw, uncompressed size is stored as bytesInData.
   */
  def apply(id: Short, hash: Hash, offset: Int, bytesInDataRaw: Int, flags: ChunkFlags): ChunkHeader =
    new ChunkHeader(id, hash, offset, bytesInDataRaw, flags)

  /**
   * Extracts only id and hash, so a pattern ChunkHeader(id, hash) ignores offset, size and flags.
   */
  def unapply(arg: ChunkHeader): Option[(Short, Hash)] = Some(arg.id, arg.hash)
}
