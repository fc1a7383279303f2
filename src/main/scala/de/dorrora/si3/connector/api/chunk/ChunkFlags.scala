package de.dorrora.si3.connector.api.chunk

import de.dorrora.si3.common.Errors.ChunkVersionNotSupported
import de.dorrora.si3.common.{BBuffer, fail}
import de.dorrora.si3.connector.api.compress.ChunkCompression
import de.dorrora.si3.connector.api.encryption.ChunkCipher

import scala.annotation.tailrec

/**
 * Only flags of the latest version implement ChunkFlags. Older decoded versions are plain
 * Intermediate and are bumped until they do.
 */
trait ChunkFlags extends ChunkFlags.Intermediate {
  def compression: ChunkCompression
  def cipher: ChunkCipher

  def bytesOnPage(bytesInData: Int): Int
}

object ChunkFlags {
  val Latest: ChunkFlagsVersion3.type = ChunkFlagsVersion3
  val NOT_COMPRESSED: Int = 0

  /** maximum size for encoded ChunkFlags for the latest ChunkFlags-Version */
  @inline def MaxSize: Int = Latest.MaxSize

  /** fixed compression benefit to ensure that decompression does not take too long */
  @inline def CompressionOverhead: Int = Latest.CompressionOverhead

  /**
   * create new ChunkFlags of latest version with given properties
   *
   * @param compression compression-type
   * @param cipher      encryption-type
   * @param bytesOnPage size of chunk on page
   * @return instance of [[ChunkFlags]] with latest [[ChunkFlagsVersion]]
   */
  @inline def create(compression: ChunkCompression, cipher: ChunkCipher, bytesOnPage: Int): ChunkFlags = Latest.create(compression, cipher, bytesOnPage)

  /**
   * decodes [[ChunkFlags]] from [[BBuffer]] and updates flags to current version
   *
   * @param buffer      [[BBuffer]] to read from
   * @param bytesInData bytes of chunk-data // TODO: check if really required
   * @return instance of [[ChunkFlags]] with current [[ChunkFlagsVersion]]
   */
  def decode(buffer: BBuffer, bytesInData: Int): ChunkFlags = {
    // Callers always get flags of the latest version, whatever version was stored.
    decodeAndUpgrade(buffer, bytesInData)
  }

  /**
   * basis trait for [[ChunkFlags]] that contains the version-number and size of flags
   */
  trait Intermediate {
    /** version of the Flags */
    def version: Byte

    /** byte-size of the encoded flags */
    def bytes: Int

    /** increase version by 1 (updating the [[Intermediate]] in the progress) */
    def bump(oldBytes: Int, bytesInData: Int): Intermediate

    /** encodes the Flags into a [[BBuffer]] */
    def encode: BBuffer
  }

  /**
   * defines a trait for a chunkflag-version
   */
  trait Version {
    type Current <: Intermediate

    /** version as byte */
    def version: Byte
    /** minimum encoded size of Flags in this version */
    def MinSize: Int
    /** maximum encoded size of Flags in this version */
    def MaxSize: Int

    /**
     * decode flags from [[BBuffer]]
     *
     * @param buffer the buffer to read from
     * @return the decoded flags
     */
    def decode(buffer: BBuffer): Current
  }

  /**
   * Every readable version must be listed here, otherwise its version byte fails decoding.
   */
  private val versions: Map[Byte, Version] =
    Seq(ChunkFlagsVersion1, ChunkFlagsVersion2, ChunkFlagsVersion3).map(c => c.version -> c).toMap

  private def decodeAndUpgrade(buffer: BBuffer, bytesInData: Int): ChunkFlags = {
    // The first byte is the version and is consumed here, so each Version.decode starts right
    // after it.
    val version = buffer.get()
    val decoded = versions.get(version)
      .map(_.decode(buffer))
      .getOrElse(fail(version.toString, ChunkVersionNotSupported))
    upgrade(decoded, bytesInData)
  }

  /**
   * Each bump raises the version by one. The recursion ends only once the result is a ChunkFlags,
   * so every older version must eventually bump into one.
   */
  @tailrec
  private def upgrade(flags: Intermediate, bytesInData: Int): ChunkFlags = flags match {
    case x: ChunkFlags => x
    case x => upgrade(x.bump(x.bytes, bytesInData), bytesInData)
  }
}
