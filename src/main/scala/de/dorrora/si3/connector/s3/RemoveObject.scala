/*
 * A work item carrying an object id, a consumer of string-long pairs, two flags and a path.
 */
package de.dorrora.si3.connector.s3

import java.nio.file.Path
import java.util.function.Consumer

/**
 * isRaw defaults to false when callers omit it.
 */
case class RemoveObject(
  oid: String,
  consumer: Consumer[(String,Long)],
  updateTrackers: Boolean,
  tmpObjectPath: Path,
  isRaw: Boolean = false)
    extends WorkType
