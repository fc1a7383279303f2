/*
 * Tracks which lockers hold which object ids as a concurrent set of (id, locker) pairs, so threads
 * can poll until blocking lockers release an id. lock and unlock add and remove single pairs.
 * waitForObjectDeletion waits on the TrashService locker alone, and waitForObjectReading waits on
 * the five lockers checked by isLockedForReading.
 */
package de.dorrora.si3.connector.api.obj

import java.util.concurrent.ConcurrentHashMap

import scala.annotation.tailrec

class ObjectLock {

  import ObjectLock._
  import ObjectLock.Lockers._
  @volatile protected var locked: Int = -1
  /**
   * Values are Unit, so the map acts as a set, and one id can be held by several lockers at once.
   */
  protected val map = new ConcurrentHashMap[(String, Locker), Unit]

  /**
   * Polls every 50 ms with no timeout, and tailrec makes the recursion a loop.
   */
  @tailrec final def waitForObjectDeletion(id: String): String = {
    if (map.containsKey((id, TrashService))) {
      Thread.sleep(50)
      waitForObjectDeletion(id)
    } else {
      id
    }
  }

  @tailrec final def waitForObjectReading(id: String): String = {
    if (isLockedForReading(id)) {
      Thread.sleep(50)
      waitForObjectReading(id)
    } else {
      id
    }
  }

  /**
   * putIfAbsent makes a repeat lock a no-op, so one unlock releases it.
   */
  def lock(id: String, locker: Locker): Unit = {
    map.putIfAbsent((id, locker), ())
  }

  /**
   * TrashService is absent here, so pending deletion never blocks reading.
   */
  def isLockedForReading(id: String) = {
    map.containsKey((id, OCCK)) ||
      map.containsKey((id, Synthetic)) ||
      map.containsKey((id, Restore)) ||
      map.containsKey((id, Replicate)) ||
      map.containsKey((id, GC))
  }

  /**
   * Both held gives " by OCCK and Synthetic backup", while Restore, Replicate or GC alone give "".
   */
  def getLocker(id: String) = {
    val lockedByOcck = map.containsKey((id, OCCK))
    val lockedBySynthetic = map.containsKey((id, Synthetic))

    if (lockedByOcck && lockedBySynthetic) {
      " by OCCK and Synthetic backup"
    } else if (lockedByOcck) {
      " by OCCK"
    }
    else if (lockedBySynthetic) {
      " by Synthetic backup"
    } else {
      ""
    }
  }

  def unlock(id: String, locker: Locker): Unit = {
    map remove ((id, locker))
  }

}

object ObjectLock {
  trait Locker

  object Lockers {
    case object OCCK extends Locker
    case object Synthetic extends Locker
    case object TrashService extends Locker
    case object Restore extends Locker
    case object Replicate extends Locker
    case object GC extends Locker
  }
}
