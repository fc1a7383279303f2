/*
 * Records object ids with the time each was first consumed, and keeps the set of currently enabled
 * task names. Consume records ids whatever the task state, and contains checks whether an id is
 * recorded. Disabling a task so that none stay enabled purges ids older than 1,000,000 ms.
 */
package de.dorrora.si3.connector.api.obj

import java.util.concurrent.ConcurrentHashMap
import scala.collection.mutable

trait Task {

  def description: String

}

case class FSCKTask() extends Task {
  override val description: String = ElementsTracker.FSCK_TASK
}

case class GCTask() extends Task {
  override val description: String = ElementsTracker.GC_TASK
}

trait ElementsTracker {

  def enable(task: Task): Unit

  def disable(task: Task): Unit

  def getTrackHolders: List[String]

  def getStats: Stats

}

object ElementsTracker {
  val FSCK_TASK = "FSCK"
  val GC_TASK = "GC"
}

case class Stats(lockedElements:Long, holders:List[String] )

class ObjectsTrack extends ElementsTracker{

  protected val deletedObjects: ConcurrentHashMap[String, Long] = new ConcurrentHashMap[String, Long]() //ObjectId->LockTimeMillis

  protected val tasks: ConcurrentHashMap[String, Boolean] = new ConcurrentHashMap[String, Boolean]() //TaskDescription->Enabled

  def consume(objectId: String): Unit =
    // Only the first timestamp is kept, so consuming the same id again does not extend its
    // lifetime.
    deletedObjects.putIfAbsent(objectId, System.currentTimeMillis)

  def contains(objectId: String): Boolean = deletedObjects.containsKey(objectId)

  override def enable(task: Task): Unit =
    // Enabling the same task twice leaves one entry, so a single disable removes it.
    tasks.put(task.description, true)

  override def disable(task: Task): Unit = {
      tasks.remove(task.description)
      // Example: an id locked at t=0 survives a last disable at t=999,999 ms but is dropped at
      // t=1,000,001 ms.
      if (tasks.isEmpty) deletedObjects.entrySet().removeIf(x=>System.currentTimeMillis() - x.getValue > 1000000 ) //expire old entries once no task is tracking
  }

  override def getTrackHolders: List[String] = {
    val ls = mutable.ListBuffer.empty[String]
    tasks.keySet().forEach(x=>ls.append(x))
    ls.toList
  }

  override def getStats: Stats = {
    Stats(deletedObjects.size(), getTrackHolders)
  }

}
