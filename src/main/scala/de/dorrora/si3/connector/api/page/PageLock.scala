package de.dorrora.si3.connector.api.page

import java.util.concurrent.ConcurrentHashMap

import scala.annotation.tailrec

/**
 * Lets readers wait while a page is being modified (ObjectLock is the object-side twin).
 */
trait PageLock {

  /**
   * Blocks while the page is locked for modification, then returns the page id.
   */
  def waitForPage(pageId: Int): Int
}

object PageLock {

  /**
   * A modifier locks a page while it replaces the page files and unlocks it afterwards; locking
   * twice keeps a single entry, so one unlock releases it.
   */
  class Impl extends PageLock {

    protected val locked = new ConcurrentHashMap[Int, Unit]

    def lock(pageId: Int): Unit = locked.putIfAbsent(pageId, ())

    def unlock(pageId: Int): Unit = locked.remove(pageId)

    /**
     * Polls every 50 ms with no timeout.
     */
    @tailrec final def waitForPage(pageId: Int): Int = {
      if (locked.containsKey(pageId)) {
        Thread.sleep(50)
        waitForPage(pageId)
      } else {
        pageId
      }
    }
  }
}
