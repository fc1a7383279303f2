/*
 * Defines three versions of a chunk's flags descriptor and how older ones upgrade. In each
 * version, a case class writes itself into a buffer of `bytes` length, starting with the version
 * byte, and a decode method reads the fields that follow. Version 1 stores only a compression id.
 * Versions 2 and 3 pack compression and cipher into one byte as compression id times ten plus
 * cipher id. `bump` moves V1 to V2 and V2 to V3, and V3 returns a V3 again.
 */
package de.dorrora.si3.connector.api.chunk

import de.dorrora.si3.common.*
import de.dorrora.si3.connector.api.compress.{ChunkCompression, EmptyCompression}
import de.dorrora.si3.connector.api.encryption.{ChunkCipher, NoCipher}

/**
 * if you're going to introduce a new version of the chunk flags descriptor do the following
 * 1. make the intermediate an actual case class to bump to the next version
 * 2. make the current the intermediate of the next version
 * 3. create a new version
 * 4. make the new version the current
 */

object ChunkFlagsVersion3 extends ChunkFlags.Version:

  override val version: Byte = 0x3
  type Current = ChunkFlagsV3
  /**
   * `bytesOnPageRaw` is always stored, so `bytesOnPage` ignores the data length that the older
   * versions fall back to.
   */
  case class ChunkFlagsV3(override val compression: ChunkCompression, override val cipher: ChunkCipher, val bytesOnPageRaw: Int, override val bytes: Int) extends ChunkFlags:
    override def bytesOnPage(bytesInData: Int): Int = bytesOnPageRaw
    override def version: Byte = ChunkFlagsVersion3.version
    override def bump(oldBytes: Int, bytesInData: Int): ChunkFlags.Intermediate =
      // Keeps every field and only takes `oldBytes` as the size of the buffer that `encode`
      // allocates.
      ChunkFlagsV3(compression, cipher, bytesOnPageRaw, oldBytes)
    override def encode: BBuffer =
      val bf = BBuffer(bytes)
        .put(version)
        .put((compression.id * 10 + cipher.id).toByte)
      bf.putShort(bytesOnPageRaw.toShort)
      bf.rewind()

  def create(comp: ChunkCompression, cip: ChunkCipher, bytesOnPage: Int, bytes: Int = MaxSize): ChunkFlagsV3 =
    ChunkFlagsV3(comp, cip, bytesOnPage, bytes)

  /**
   * minimum size of this descriptor
   */
  val MinSize = 2

  /**
   * overhead for compression
   */
  val CompressionOverhead = 2

  /**
   * maximum size of this descriptor
   */
  val MaxSize = 4

  /**
   * Starts past the version byte, so the first byte read is the packed one: 12 splits back into
   * compression 1 (12 / 10) and cipher 2 (12 % 10).
   */
  def decode(buffer: BBuffer): ChunkFlagsV3 =
    val mgc   = buffer.get()
    val comp  = ChunkCompression(mgc / 10)
    val cip   = ChunkCipher(mgc % 10)
    val bytesOnPage = buffer.getShort().toChunkSize
    ChunkFlagsV3(comp, cip, bytesOnPage, MaxSize)

object ChunkFlagsVersion2 extends ChunkFlags.Version:

  override val version: Byte = 0x2
  type Current = ChunkFlagsV2
  case class ChunkFlagsV2(val compression: ChunkCompression, val cipher: ChunkCipher, val bytesOnPageOpt: Option[Int], override val bytes: Int) extends ChunkFlags.Intermediate:
    /**
     * Falls back to the data length when no count is stored, which happens only for empty
     * compression with a cipher that has no overhead.
     */
    def bytesOnPage(bytesInData: Int): Int = bytesOnPageOpt.getOrElse(bytesInData)
    override def version: Byte = ChunkFlagsVersion2.version
    override def bump(oldBytes: Int, bytesInData: Int): ChunkFlags.Intermediate =
      // Fills a missing page count with `bytesInData`, because V3 always stores one.
      ChunkFlagsVersion3.create(compression, cipher, bytesOnPageOpt.getOrElse(bytesInData), oldBytes)
    override def encode: BBuffer =
      val bf = BBuffer(bytes)
        .put(version)
        .put((compression.id * 10 + cipher.id).toByte)
      bytesOnPageOpt.map(_.toShort).foreach(bf.putShort)
      bf.rewind()

  def create(comp: ChunkCompression, cip: ChunkCipher, bytesOnPage: Int): ChunkFlagsV2 =
    // Without compression or cipher overhead, the page count is dropped and the descriptor is two
    // bytes. Otherwise it takes four.
    if comp == EmptyCompression && !cip.hasOverhead then
      ChunkFlagsV2(comp, cip, None, MinSize)
    else
      ChunkFlagsV2(comp, cip, Some(bytesOnPage), MaxSize)

  /**
   * minimum size of this descriptor
   */
  val MinSize = 2

  /**
   * overhead for compression
   */
  val CompressionOverhead = 2

  /**
   * maximum size of this descriptor
   */
  val MaxSize = MinSize + CompressionOverhead

  def decode(buffer: BBuffer): ChunkFlagsV2 =
    val mgc   = buffer.get()
    val comp  = ChunkCompression(mgc / 10)
    val cip   = ChunkCipher(mgc % 10)
    // Must mirror the condition in `create`, or the reader would consume a short that `encode`
    // never wrote, or skip one that it did.
    if comp == EmptyCompression && !cip.hasOverhead then
      ChunkFlagsV2(comp, cip, None, MinSize)
    else
      val bytesOnPage = buffer.getShort().toChunkSize
      ChunkFlagsV2(comp, cip, Some(bytesOnPage), MaxSize)



object ChunkFlagsVersion1 extends ChunkFlags.Version:

  override val version: Byte = 0x1
  type Current = ChunkFlagsV1
  case class ChunkFlagsV1(val compression: ChunkCompression, val bytesOnPageOpt: Option[Int], override val bytes: Int) extends ChunkFlags.Intermediate:
    def bytesOnPage(bytesInData: Int): Int = bytesOnPageOpt.getOrElse(bytesInData)
    override def version: Byte = ChunkFlagsVersion1.version
    override def bump(oldBytes: Int, bytesInData: Int): ChunkFlags.Intermediate =
      // Version 1 has no cipher field, so an upgraded descriptor gets `NoCipher`.
      ChunkFlagsVersion2.ChunkFlagsV2(compression, NoCipher, bytesOnPageOpt, oldBytes)
    override def encode: BBuffer =
      val bf = BBuffer(bytes)
        .put(version)
        .put(compression.id)
      // The short is written only for non-empty compression with a count present. Decode reads it
      // under the same compression check.
      if compression != EmptyCompression then
        bytesOnPageOpt.foreach(b => bf.putShort(b.toShort))
      bf.rewind()

  /**
   * minimum size of this descriptor
   */
  val MinSize = 2

  /**
   * overhead for compression
   */
  val CompressionOverhead = 2

  /**
   * maximum size of this descriptor
   */
  val MaxSize = MinSize + CompressionOverhead

  def decode(buffer: BBuffer): ChunkFlagsV1 =
    // In this version the byte holds the compression id alone, with no cipher packed into it.
    val compression = ChunkCompression(buffer.get())
    if EmptyCompression == compression then
      ChunkFlagsV1(EmptyCompression, None, MinSize)
    else
      val bytesOnPage = buffer.getShort().toChunkSize
      ChunkFlagsV1(compression, Some(bytesOnPage), MaxSize)
