package de.dorrora.si3.connector.api.obj

import java.util.concurrent._

/**
  * Utility methods to track deleted objects
  */
class DeletedObjectsTrack extends ElementsTracker {

  protected val deletedObjects = new ConcurrentHashMap[String, Boolean]()
  /**
   * Each enable() adds one element and each disable() removes one, so tracking stays on while any
   * enable is unmatched.
   */
  protected val users          = new ConcurrentLinkedQueue[Int]

  /**
    * Starts tracking deleted objects
    */
  def enable(): Unit = users.add(1)

  /**
    * Stops tracking deleted objects. Clears the tracking map when no users of deleted objects tracking were left
    */
  def disable(): Unit = {
    if(!users.isEmpty) users.poll()
    // The map is cleared only once the last user has disabled tracking.
    if(users.isEmpty) deletedObjects.clear()
  }

  /**
    * Consume the information that the object was deleted
    * @param objectId the object id
    */
  def consume(objectId: String): Unit = {
    // Ids consumed while no user has tracking enabled are dropped, not kept for later.
    if(!users.isEmpty) deletedObjects.putIfAbsent(objectId, true)
  }

  /**
    * Returns true if the given object Id was deleted and the deleted elements tracking was on. Otherwise, returns false
    * @param objectId the object id
    * @return if the given object Id was deleted and the deleted elements tracking was on
    */
  def contains(objectId: String): Boolean = !users.isEmpty && deletedObjects.containsKey(objectId)

}
