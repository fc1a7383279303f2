/*
 * Declares operations to list object ids, load an object's ObjectHeader, and get, set, list or
 * clear its string key-value pairs, plus store a last-checked object id.
 */
package de.dorrora.si3.connector.api.obj

import de.dorrora.si3.common.FixedIterator

import java.time.Instant

trait ObjectLoader {
  /**
   * Takes a set of names and an instant, and returns the matching ids as a FixedIterator.
   */
  def modifiedSince(names: collection.Set[String], tm: Instant): FixedIterator[String]
  def iterAll(updateTrackers: Boolean = false, isRaw: Boolean = false): FixedIterator[String]
  /**
   * Returns the header paired with a Long; isRaw defaults to false.
   */
  def load(objectId: String, isRaw: Boolean = false): (ObjectHeader, Long)
  def getValue(objectId: String, key: String): Option[String]
  def listValues(objectId: String): List[(String, String)]
  def setValue(objectId: String, key: String, value: String, isMoveToTrashNeeded: Boolean = true): Option[(String,  String)]
  def clearValue(objectId: String, key: String, isMoveToTrashNeeded: Boolean = true): Option[(String, String)]
  def getLastCheckedObject: String
  def setLastCheckedObject(lastCheckedObject: String): Unit
}
