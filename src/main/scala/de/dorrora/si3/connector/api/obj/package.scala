package de.dorrora.si3.connector.api

/**
 * Every constant here is lazy, so each is set on first access; ObjectLinkageMaxBufferSize only
 * touches ObjectDataLinkage when first read.
 */
package object obj {
  /**
   * Magic number to identify GDM object meta page
   */
  lazy final val ObjectMetaMagic = 0xb1ec1
  /**
   * Magic number to identify ObjectLinks EOF
   */
  lazy final val ObjectLinksEofMagic = 0x00.toByte
  /**
   * Marker for empty post-meta-data
   */
  lazy final val ObjectPostMetaDataSeparatorMagic = 0xffffffff
  /**
   * Size of a buffer which might hold the whole [[ObjectHeader]], the [[ObjectPreMetaData]] and the complete [[ObjectMetaData]].
   * Have never seen more than 256 bytes in any object meta page.
   * But if exceeded, no problem. Then the methods have to do an additional round-trip to read all data..
   */
  lazy final val CurrentObjectHeaderBufferSize = 256

  lazy final val ObjectLinkageMaxBufferSize = ObjectDataLinkage.LinkageMeta.SegmentInt.size
}
