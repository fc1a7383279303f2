/*
 * Removal work item holding an id, a (String, Long) consumer, a path and two flags; isRaw defaults
 * to false.
 */
package de.dorrora.si3.connector.azureblob

import java.nio.file.Path
import java.util.function.Consumer

case class RemoveObject(oid: String, consumer: Consumer[(String, Long)], updateTrackers: Boolean, tmpObjectPath: Path, isRaw: Boolean = false) extends WorkType
