/*
 * Bundles an index's size, its two page limits, and optional reindex and utilization text into one
 * immutable value.
 */
package de.dorrora.si3.server.api

case class IndexStatus(size: Long,
                       indexMaxPages: Int,
                       indexConfMaxPages: Int,
                       reindex: Option[String],
                       utilization: Option[String]
                      )
