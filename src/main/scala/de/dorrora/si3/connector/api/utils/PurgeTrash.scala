/*
 * Declares two purge operations, for pages and for objects, each taking an instant and returning a
 * Long, and either may throw IOException.
 */
package de.dorrora.si3.connector.api.utils

import java.io.IOException

trait PurgeTrash {
  @throws[IOException]
  def pages(timestamp: java.time.Instant): Long
  @throws[IOException]
  def objects(timestamp: java.time.Instant): Long
}
