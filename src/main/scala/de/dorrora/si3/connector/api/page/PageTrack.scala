/*
 * Reference-counts pages per (page, task) pair so callers can ask whether any enabled task still
 * touches a page, and also keeps sets of deleted, updated and in-process pages. Tasks are
 * registered by description; counts, deletion marks and update marks are recorded only while at
 * least one task is enabled. Disabling the last task clears everything except deletion marks
 * younger than a day.
 */
package de.dorrora.si3.connector.api.page

import de.dorrora.si3.connector.api.obj.{ElementsTracker, GCTask, Stats, Task}

import java.util.concurrent.ConcurrentHashMap
import scala.collection.mutable.ListBuffer

/**
 * Tracks pages accessed by tasks. If a page is being accessed by at least one of them it's
 * not safe to delete it.
 * Enable a task before it accesses pages! And make sure you disable it at its end!
 */
class PageTrack extends ElementsTracker:

  protected val map =
    new ConcurrentHashMap[(Int, PageTrackTask.Value), Int]()

  /**
   * One day in milliseconds (86,400,000), the age after which deletion marks are dropped.
   */
  private val ONE_DAY = 24 * 60 * 60 * 1000

  protected val deletedPages =
    new ConcurrentHashMap[Int, Long]()

  protected val inProcessPages =
    new ConcurrentHashMap[Int, Unit]()

  protected val updatedPages =
    new ConcurrentHashMap[Int, Unit]()

  protected val tasks =
    new ConcurrentHashMap[String, Boolean]()

  /**
   * Keyed by description, so two tasks with the same description share one entry.
   */
  override def enable(task: Task): Unit =
    tasks.putIfAbsent(task.description, true)

  override def disable(task: Task): Unit =
    tasks.remove(task.description)
    // A GC task clears all counts even while other tasks stay enabled.
    if task.isInstanceOf[GCTask] then
      map.clear()
    if tasks.isEmpty then
      clearDeletedItems()
      updatedPages.clear()
      inProcessPages.clear()
      map.clear()

  private def clearDeletedItems(): Unit =
    val now = System.currentTimeMillis()
    deletedPages.forEach((page, time) =>
      if (now - time)>ONE_DAY then deletedPages.remove(page)
    )

  def consume(pageId: Int, task: PageTrackTask.Value): Unit =
    if !tasks.isEmpty then
      val mapV = (pageId, task)
      // The first call stores 1 and each later call adds 1, so two consumes give 2.
      map.merge(mapV, 1, (a: Int, b: Int) => a + b)

  def unlockPage(pageId: Int, task: PageTrackTask.Value): Unit =
    val mapV = (pageId, task)
    var done = false
    // Compare-and-set loop: replace or remove fails if another thread changed the count meanwhile,
    // so it retries. A count of 2 becomes 1, a count of 1 removes the entry, and a missing key
    // returns at once.
    while !done do
      if !map.containsKey(mapV) then done = true
      else
        val cur = map.get(mapV)
        if cur > 1 then done = map.replace(mapV, cur, cur - 1)
        else done = map.remove(mapV, cur)

  def contains(pageId: Int): Boolean =
    import scala.jdk.CollectionConverters._
    // Scans every entry across all tasks.
    map.entrySet().asScala.exists(x => x.getKey()._1 == pageId)

  def markDeleted(pageId: Int): Unit =
    if !tasks.isEmpty then
      deletedPages.putIfAbsent(pageId, System.currentTimeMillis())

  def markUpdated(pageId: Int): Unit =
    if !tasks.isEmpty then
      updatedPages.putIfAbsent(pageId, ())

  def isDeleted(pageId: Int): Boolean =
    // With no tasks enabled, deletion marks kept from earlier runs are hidden.
    if tasks.isEmpty then return false
    deletedPages.containsKey(pageId)

  def markRepaired(pageId: Int): Unit =
    deletedPages.remove(pageId)

  def newPage(pageId: Int): Unit = inProcessPages.putIfAbsent(pageId, ())

  def stillWriting(pageId: Int): Boolean = inProcessPages.containsKey(pageId)

  def pageFinished(pageId: Int): Unit = inProcessPages.remove(pageId)

  def isUpdated(pageId: Int): Boolean =
    if tasks.isEmpty then return false
    updatedPages.containsKey(pageId)

  def getTrackHolders: List[String] =
    val ls = ListBuffer.empty[String]
    tasks.keySet().forEach(x => ls.append(x))
    ls.toList

  override def getStats: Stats =
    import scala.jdk.CollectionConverters._
    // Counts distinct page ids, so one page held by two tasks counts once.
    new Stats(map.entrySet().asScala.map(x => x.getKey()._1).toSet.size, getTrackHolders)


object PageTrackTask extends Enumeration:
  val Restore, Backup, PCCK, OCCK, Replication = Value
