/*
 * Package-wide loggers and a 5 MiB part size of 5,242,880 bytes. pageKey turns prefix "p" and page
 * 7 into "p/pages/7.pgc".
 */
package de.dorrora.si3.connector

import de.dorrora.si3.common.Logging

package object azureblob {

  val logger = Logging.newLogger("BLOB")
  val apiStatsLogger = Logging.newLogger("BLOBAPI")

  val PartSize: Int = 5 * 1024 * 1024 // 5 MiB

  def pageKey(pageId: Int)(implicit conf: AzureBlobConfig): String = s"${conf.opts.prefix}/pages/$pageId.pgc"
}
