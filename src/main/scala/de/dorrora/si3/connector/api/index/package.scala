package de.dorrora.si3.connector.api

import com.typesafe.scalalogging.Logger
import de.dorrora.si3.common.Logging

package object index {
  // logging
  lazy val logger: Logger = Logging.newLogger("INDEX")

  /**
   * Written first in every encoded header; decode rejects any other value.
   */
  lazy val IndexMagic: Int = 122500

  /** immutable part of the header */
  lazy val IndexHeaderImmuSize: Int = 12 // magic + maxPages + pageMaxChunks

  /** immutable part + indexed + lastPage */
  lazy val IndexHeaderSize: Int = IndexHeaderImmuSize + 8 + 4

  /** size of one entry in bytes: sign (2 bytes) + value (4 bytes) */
  lazy val IndexEntrySize: Int = 6
}
