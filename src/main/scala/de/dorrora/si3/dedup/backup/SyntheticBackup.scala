package de.dorrora.si3.dedup.backup

import de.dorrora.si3.connector.api.obj.ObjectHeader
import de.dorrora.si3.connector.api.obj.SyntheticHelpfulClasses.SyntheticData
import de.dorrora.si3.connector.api.page.PageTrack
import de.dorrora.si3.dedup.backup.Backup._

/***
 * interface so the actor can process the backups
 */
trait SyntheticBackup extends Backup {
  /***
   *
   * @param links
   * the links to archive
   * @param hasNextWork
   * tells the backup whether more links will be appended later.
   *
   * This matters when it comes to either call #finish or #abort: if there are open
   * work packages or more work is announced, #finish will fail.
   *
   * So the caller must tell if there will be more work incoming.
   */
  def append(links: List[SyntheticData],
             hasNextWork: Boolean): Unit
}

object SyntheticBackup {
  class Impl(override val objectId: String,
             pages: PageResources,
             deps: BackupDeps,
             pageTrack: PageTrack)
    extends AbstractBackup(deps, pages, pageTrack) with SyntheticBackup {

    private var isFurtherWorkNeeded = false

    private val work = scala.collection.mutable.Queue.empty[SyntheticData]

    override def append(links: List[SyntheticData], hasNextWork: Boolean): Unit = {
      syntheticLogger.info("Appending next {} links...", links.length)
      // Each call replaces the flag, so only the latest call's hasNextWork decides whether finish
      // can succeed.
      this.isFurtherWorkNeeded = hasNextWork
      links.foreach(elem => {
        work.enqueue(elem)
      })

      appendLink()
    }

    @scala.annotation.tailrec
    private def appendLink(): Unit = {
      // The link is dequeued only after appendSynthetic returns, so an append that throws leaves
      // it queued and a later finish fails.
      work.headOption match {
        case Some(link) =>
          appendSynthetic(link.link, link.size)
          work.dequeue()
          if (work.nonEmpty)
            appendLink()

        case None => /* terminate*/
      }
    }

    override def finish(isActorStopping: Boolean): ObjectHeader = {

      // Once finished is set, later calls return that header instead of finishing again.
      if (this.finished != null) {
        return this.finished
      }

      // Queued links or announced further work turn this into a failure finish.
      if (work.nonEmpty || isFurtherWorkNeeded) {
        syntheticLogger.error("{} - Finishing synthetic object {} but there's pending work{}", objectId, objectId, if (work.nonEmpty) ":" + pendingWork else ".")
        return super.finishOnFailure(isActorStopping)
      }

      super.finish(isActorStopping)
    }

    override def abort(): ObjectHeader = {
      if (this.finished != null) {
        return this.finished
      }

      syntheticLogger.error("{} - Aborting synthetic backup session for object {} due to error occurred or client request", objectId, objectId)
      // Unlike finish, abort goes ahead even with pending work, which is only logged.
      if (work.nonEmpty || isFurtherWorkNeeded) {
        syntheticLogger.error("{} - Aborting object {} but there's pending work{}", objectId, objectId, if (work.nonEmpty) ":" + pendingWork else ".")
      }
      super.abort()
    }

    // lists the first five queued links and how many more remain
    private def pendingWork: String = {
      // With 8 queued links, this lists the first 5 and adds "and 3 more...".
      val size = work.size
      var str = work.take(5).mkString("\n- ", "\n- ", "")
      if (size > 5) {
        str += s"\nand ${size - 5} more..."
      }
      str
    }
  }
}
