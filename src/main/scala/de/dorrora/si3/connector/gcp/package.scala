package de.dorrora.si3.connector

import com.typesafe.scalalogging.Logger

package object gcp {
  val logger: Logger = de.dorrora.si3.common.Logging.newLogger("GCP")

  /**
   * Part size for multi part uploads is 5MB.
   */
  val PartSize = 5 * 1024 * 1024

  def pageKey(pageId: Int)(implicit conf: GCPConfig): String = {
    // With prefix "p" and page 7 this gives "p/pages/7.pgc".
    s"${conf.opts.prefix}/pages/$pageId.pgc"
  }
}
