/*
 * Shared S3 package members: two named loggers and the page key builder, e.g. label l, prefix p,
 * page 7 give l/p/pages/7.pgc.
 */
package de.dorrora.si3.connector

import com.typesafe.scalalogging.Logger
import de.dorrora.si3.common.Logging

package object s3 {
  val logger: Logger = Logging.newLogger("S3")
  val apiStatsLogger: Logger = Logging.newLogger("S3ApiStats")

  def pageKey(pageId: Int)(implicit s3c: S3Config): String =
    s"${s3c.opts.label}/${s3c.opts.prefix}/pages/$pageId.pgc"

  val PartSize: Int = 5242880
}
