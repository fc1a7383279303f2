/*
 * Connects an object consistency check to the generic Fsck actor. props builds a Bundler that
 * decides which object names to check, runs the check on each one, and saves progress. The names
 * can be all objects, objects modified since an instant plus those already recorded as corrupted,
 * a given list, or a set resumed from a saved stopping point. The stopping point is held both in a
 * volatile field and in the object store. OcckRunState counts results by kind and writes error
 * messages into the corruption store, which also answers whether any corruptions exist.
 */
package de.dorrora.si3.server.actors.fsck

import de.dorrora.si3.common.util.NumericState
import de.dorrora.si3.common.{EventBus, FixedIterator}
import de.dorrora.si3.connector.api.dump.Dump
import de.dorrora.si3.connector.api.obj.{ObjectCorruptionsStore, ObjectStore, ObjectsTrack}
import de.dorrora.si3.connector.api.page.PageLock
import de.dorrora.si3.dedup.fsck.ObjectConsistencyCheck
import de.dorrora.si3.dedup.fsck.AsyncObjectConsistencyCheck.OCCKMode
import de.dorrora.si3.dedup.fsck.ObjectConsistencyCheck.Result
import de.dorrora.si3.server.actors.ServerConfig
import org.apache.pekko.actor.Props

import java.time.Instant
import java.util.concurrent.Executor
import scala.collection.mutable.ListBuffer

object Occk:

  def props(occk: ObjectConsistencyCheck, objects: ObjectStore, dump: Dump[FsckDump], objectTrack: ObjectsTrack, corruptionStore: ObjectCorruptionsStore, pageLock: PageLock)(implicit c: ServerConfig, bus: EventBus, ioec: Executor): Props =
    // The number of workers comes from the server config's occkWorkers.
    Fsck.props(new Bundler(occk, objects, dump, c.occkWorkers, corruptionStore), bus, ioec, objectTrack, corruptionStore, pageLock, c)

  class Bundler(occk: ObjectConsistencyCheck, objects: ObjectStore, dump: Dump[FsckDump], override val defaultWorkers: Int, corruptionStore: ObjectCorruptionsStore) extends Fsck.Bundler {

    @volatile
    private var lastCheckedItem: String = objects.getLastCheckedObject

    override type Item = String
    override type Result = ObjectConsistencyCheck.Result

    override val name: String = "OCCK"
    override val item: String = "objects"

    override def iter(): FixedIterator[String] = objects.names(true)

    override def iterSince(tm: Instant): FixedIterator[String] =
      val iterator = objects.modifiedSince(tm)
      val corruptedObjects = corruptionStore.getCorruptedObjects
      if corruptedObjects.isEmpty then
        iterator
      else
        // The modified names are buffered so that recorded corrupted ids can be appended without
        // duplicates. For example, modified [a, b] and corrupted [b, c] give [a, b, c]. contains
        // is a linear search, so this grows with both list sizes.
        val iter = ListBuffer[String]().addAll(iterator)
        corruptedObjects.foreach { oid =>
          if !iter.contains(oid) then iter.addOne(oid)
        }
        FixedIterator.of(iter.iterator, iter.size)

    override def iterWhere(ls: List[String]): FixedIterator[String] = FixedIterator.of(ls.iterator, ls.size)

    override def iterStopped(tm: Instant): FixedIterator[String] = {
      val stoppingPoint = lastCheckedItem
      // With no stopping point, resuming behaves like an incremental run since tm.
      if (stoppingPoint == null || stoppingPoint.isEmpty) {
        iterSince(tm)
      } else {
        val iterator = objects.names(true)
        val buffer = ListBuffer.empty[String]

        val corruptedObjects = corruptionStore.getCorruptedObjects

        // Names are compared as strings. With a stopping point "m", a name "k" is skipped unless
        // it is recorded as corrupted, while "m" itself is kept and checked again.
        iterator.foreach(id =>
          if (id >= stoppingPoint || corruptedObjects.contains(id))
          then buffer.addOne(id)
        )
        // The stopping point is used up here, so it is cleared in memory and in the store.
        lastCheckedItem = null
        objects.setLastCheckedObject(lastCheckedItem)
        FixedIterator.of(buffer.iterator, buffer.size)
      }
    }

    override def run(item: String, isDeep: Boolean, isRegular: Boolean, isSelective: Boolean, lastSuccessful: Instant, retried: Boolean, occkMode: OCCKMode): Result =
      occk.run(item, retried, isSelective, occkMode)

    override def newRunState(total: Int, mode: String, isDeep: Boolean): OcckRunState =
      OcckRunState(total, mode)

    override def loadMainState(in: Fsck.MainState): Unit =
      dump.read().foreach(_.into(in))

    override def persistMainState(s: Fsck.MainState): Unit =
      dump.write(FsckDump(s))

    override def persistStoppingPoint(item: String): Unit =
      // The stopping point only moves forward. If "d" is saved and "b" finishes later, "d" stays,
      // so the point is the greatest name reported.
      if (lastCheckedItem == null || lastCheckedItem.isEmpty || lastCheckedItem < item) {
        lastCheckedItem = item
        objects.setLastCheckedObject(item)
      }

    /**
     * The run counts as stopped whenever a non-empty stopping point exists.
     */
    override def isStopped: Boolean = lastCheckedItem != null && lastCheckedItem.nonEmpty

    override def clearStoppingPoint(): Unit = { lastCheckedItem = null; objects.setLastCheckedObject(lastCheckedItem) }

    override def onFinishFlush(): Unit = {}

    override def turnOffEconomyMode(): Unit = {}

    class OcckRunState(total: Int, val mode: String) extends RunState with NumericState {

      var ok: Int = 0
      var missing: Int = 0
      var notEnoughData: Int = 0
      var tooManyData: Int = 0
      var unexpectedError: Int = 0
      var missingData: Int = 0

      @ignore
      var done: Int = 0

      override def toString(): String =
        // When every checked object is OK, done is 3 and ok is 3 for example, this prints "Checked
        // 3/10. All objects are OK". Otherwise it lists only the non-zero counters as name/value
        // pairs.
        s"Checked $done/$total"
          + (if (done == ok) ". All objects are OK"
          else " " + List(
            "ok" -> ok,
            "missing" -> missing,
            "notEnoughData" -> notEnoughData,
            "tooManyData" -> tooManyData,
            "unexpectedError" -> unexpectedError,
            "missingData" -> missingData
          ).collect { case kv@(_, v) if v != 0 => kv._1 + connector + kv._2 }.mkString(prefix, separator, suffix))

      /**
       * Update the counters and return false if there is a corruption
       *
       * @param id the id
       * @param r  the result of the occk action
       * @return if there is no corruption
       */
      def update(id: String, r: ObjectConsistencyCheck.Result): Boolean = {
        done += 1
        r match
          // An object that assembles correctly but links to corrupted pages still counts as an
          // unexpected error.
          case Result.OK =>
            // if object was added to corruptionStore (links to corrupted pages) but was assembled successfully
            if corruptionStore.isObjectLinksToCorruptedPages(id) then
              appendErrorMessage(id, "")
              unexpectedError += 1
              false
            else
              // Clears a stale corruption record once the object assembles correctly.
              if corruptionStore.isObjectCorrupted(id) then corruptionStore.remove(id)
              ok += 1
              true
          // A missing object is not treated as corrupt, so any record of it is dropped.
          case Result.Missing => {
            if (corruptionStore.isObjectCorrupted(id)) corruptionStore.remove(id)
            missing += 1
            true
          }
          case Result.NotEnoughData(b) =>
            appendErrorMessage(id, s"$id: didn't restore $b bytes more")
            notEnoughData += 1
            false
          case Result.TooManyData(b) =>
            appendErrorMessage(id, s"$id: restored excessive $b bytes")
            tooManyData += 1
            false
          case Result.MissingData(pages, chunks) =>
            appendErrorMessage(id, s"$id: missing $chunks chunk among $pages pages")
            missingData += 1
            false
          // Undoes the increment made at the top of update, so done counts only objects whose
          // check completed.
          case _: Result.ObjectCompletionException =>
            // not counted as a checked object
            done -= 1
            true
          case _: Result.LinkingToCorruptedPage =>
            appendErrorMessage(id, "")
            unexpectedError += 1
            false
          case Result.UnexpectedError(b) =>
            appendErrorMessage(id, s"$id: error ${b.getClass}[${b.getMessage}]")
            unexpectedError += 1
            false
      }

      private def appendErrorMessage(oid: String, initialError: String): Unit =
        // If the object links to corrupted pages, the page list is added to the message. With oid
        // "x" and pages 4 and 7, an empty initial error gives "x: links to broken pages: p:4 p:7".
        // A non-empty initial error gets ", links to broken pages: p:4 p:7" appended instead.
        val error = if corruptionStore.isObjectLinksToCorruptedPages(oid) then
          val stringBuilder = new StringBuilder(initialError)
          val brokenPagesMessage =
            if initialError.isEmpty
            then s"${oid}: links to broken pages:"
            else ", links to broken pages:"
          stringBuilder.append(brokenPagesMessage)
          appendPagesList(stringBuilder, corruptionStore.getCorruptedPagesList(oid))
        else
          initialError

        corruptionStore.append(oid, error)

      /**
       * Appends each page as " p:<id>" and returns the builder's full text.
       */
      private def appendPagesList(stringBuilder: StringBuilder, pages: Seq[Int]): String =
        pages.foreach(pageId => stringBuilder.append(s" p:$pageId"))
        stringBuilder.toString()

      /**
       * Reflects the whole corruption store, not just this run's counters, so corruptions from
       * earlier runs still count.
       */
      override def hasCorruption: Boolean = corruptionStore.hasCorruptions

      override def corruptions(): List[String] = corruptionStore.getCorruptionMessages
    }
  }
