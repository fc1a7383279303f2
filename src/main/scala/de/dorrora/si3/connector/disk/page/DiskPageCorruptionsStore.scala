/*
 * Keeps the ids of corrupted pages in a concurrent map from page id to a recoverable flag, plus a
 * separate in-memory set of pages worth checking, and persists only the corrupted ids to a file in
 * the configured corrupts directory. Loading reads that file and tells the status consumer whether
 * the list is empty. Later changes report to the same consumer. persistSingle only updates memory,
 * so callers must call flushBrokenItemsList to write the file, while remove flushes by itself.
 */
package de.dorrora.si3
package connector.disk.page

import common._
import connector.api.RepoConfig

import de.dorrora.si3.connector.api.page.PageCorruptionsStore

import java.nio.channels.FileChannel
import java.nio.file.{Files, StandardOpenOption}
import java.util.concurrent.ConcurrentHashMap
import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal

object DiskPageCorruptionsStore extends Logging {

  private val corruptsFileName = "corrupted-pages.si3"
  /**
   * First int of the file; loading fails through require with an IllegalArgumentException when it
   * differs.
   */
  val Magic = 12501447
  /**
   * Sentinel written after the last id; reading stops at the first -1.
   */
  val eof = -1

  /**
   * Lädt die Liste der defekten Seiten aus dem Dateisystem.
   * @param statusConsumer erhält den Status nach dem Laden
   * @param conf Konfiguration
   * @return Store mit den defekten Seiten
   */
  def loadCorruptionPagesStore(statusConsumer: java.util.function.Consumer[(Boolean, Boolean)])(implicit conf: RepoConfig) = {
    val p = conf.pageDataCorruptsDir.resolve(corruptsFileName)

    // The value is the recoverable flag; the file stores only ids, so every loaded entry is marked
    // true.
    val corruptsSet = new ConcurrentHashMap[Int, Boolean]()

    val started = System.currentTimeMillis()
    logger.info("Loading corrupted pages list...")

    if (Files.exists(p)) {
      val bb = BBuffer(Files.readAllBytes(p))
      val mgc = bb.getInt()
      require(mgc == Magic, s"corrupted-pages.si3 file contains wrong magic: $mgc")

      // The loop ends at the eof sentinel, which flushBrokenItemsList always writes.
      var hasRemaining = bb.hasRemaining()
      while (hasRemaining) {
        val pageId = bb.getInt()
        if (pageId == eof) hasRemaining = false // wenn eof, ist Ende der Liste
        else corruptsSet.put(pageId, true)
      }
    }
    val took = (System.currentTimeMillis() - started).humanDuration
    logger.info("Loaded corrupts store. Took {}. Total pages: {}", took, corruptsSet.size())

    // The consumer gets (true, true) for an empty list after loading, otherwise (false, true).
    if (corruptsSet.size() == 0)
      statusConsumer.accept((true, true))
    else
      statusConsumer.accept((false, true))

    new Impl(corruptsSet, statusConsumer)
  }

  class Impl(
      brokenPages: ConcurrentHashMap[Int, Boolean],
      statusConsumer: java.util.function.Consumer[(Boolean, Boolean)])(implicit conf: RepoConfig)
    extends PageCorruptionsStore {

    import conf._

    /**
     * Held only in memory: it is never written to the file and starts empty on each load.
     */
    private val betterToCheckPages = ConcurrentHashMap.newKeySet[Int]().asScala

    /**
     * The page moves from the check set into the broken map and the consumer gets (false, false);
     * nothing is written to disk here.
     */
    def persistSingle(pageId: Int, isRecoverable: Boolean): Unit = {
      // putIfAbsent macht nur sinn, wenn der Wert der Selbe bleibt (z.B. false für irrepairable).
      // eine page kann nicht wieder recoverable werden
      brokenPages.putIfAbsent(pageId, isRecoverable)
      if (betterToCheckPages.contains(pageId)) {
        betterToCheckPages.remove(pageId)
      }
      statusConsumer.accept(false, false)
    }

    def persistSingleBetterToCheckPage(pageId: Int): Unit = {
      betterToCheckPages.addOne(pageId)
    }

    def flushBrokenItemsList(): Unit = {
      val p = pageDataCorruptsDir.resolve(corruptsFileName)

      // With an empty map the file is deleted, a non-empty map rewrites it, and an empty map with
      // no file does nothing.
      if (brokenPages.isEmpty && Files.exists(p)) {
        logger.debug("Broken pages list is empty. Deleting corrupted-pages.si3 file")
        Files.deleteIfExists(p)
      } else if (!brokenPages.isEmpty || Files.exists(p)) {
        val c = FileChannel.open(p, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)
        val ids = pages()
        // For three ids the buffer is 4 + 12 + 4 = 20 bytes.
        val bb = BBuffer(4 + 4 * ids.size + 4) // magic = 4, pro Eintrag 4 (pageId), eof = 4
        try {
          bb.putInt(Magic)
          ids.foreach(page => bb.putInt(page))
          bb.putInt(eof)
          bb.flip().write(c)
        } catch {
          // Deletes the partly written file and rethrows the original error.
          case NonFatal(any) =>
            // Im Fehlerfall wird die Datei gelöscht.
            Files.delete(p)
            throw any
        } finally {
          c.close()
        }
      }
    }

    override def corruptedOrBetterToCheckContains(id: Int): Boolean = {
      brokenPages.containsKey(id) || betterToCheckPages.contains(id)
    }

    override def corruptedContains(id: Int): Boolean = {
      brokenPages.containsKey(id)
    }

    /**
     * A snapshot in key-set iteration order, not sorted.
     */
    override def pages(): Seq[Int] = {
      val listBuffer = collection.mutable.ListBuffer.empty[Int]
      brokenPages.keySet().forEach(x => listBuffer.addOne(x))
      listBuffer.toList
    }

    override def betterToCheckPagesList = betterToCheckPages.toSeq

    /**
     * An absent id gives false. A stored flag of false without force keeps the entry and also
     * gives false. Otherwise the entry is removed only if its flag still matches, and the file is
     * rewritten. The check set is cleared of the id on its own, and the result is true if either
     * removal happened.
     */
    override def remove(id: Int, force: Boolean): Boolean = {
      val isRecoverable = brokenPages.get(id)

      val brokenPagesRes = if (!brokenPages.containsKey(id)) {
        false // Key war gar nicht in der Liste enthalten, deshalb false.
      } else if (!isRecoverable && !force) {
        false // Wiederherstellung ist nicht gestattet, deshalb kann auch das Ergebnis, dass diese Seite wieder hergestellt ist, nicht zurückgegeben werden.
      } else {
        val removed = brokenPages.remove(id, isRecoverable)
        flushBrokenItemsList()
        removed
      }

      // Sends (true, false) whenever the map is empty after the call, even when nothing was
      // removed.
      if (brokenPages.isEmpty) {
        statusConsumer.accept((true, false))
      }

      val betterToCheckPagesRes = if (betterToCheckPages.contains(id)) {
        betterToCheckPages.remove(id)
      } else {
        false
      }

      brokenPagesRes || betterToCheckPagesRes
    }

    /**
     * Does nothing, because no temporary list is kept.
     */
    override def clearTmpBrokenItemsList(): Unit = {
    }

    override def clearBetterToCheckList(): Unit = {
      betterToCheckPages.clear()
    }

    override def getCorruptionMessages: List[String] = {
      val list = collection.mutable.ListBuffer.empty[String]
      // One line per corrupted id, e.g. "17: corruption found".
      pages().foreach(pageId => list.addOne(s"$pageId: corruption found"))
      list.toList
    }
  }
}
