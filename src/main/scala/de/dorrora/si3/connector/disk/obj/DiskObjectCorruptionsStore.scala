package de.dorrora.si3
package connector.disk.obj

import common._
import connector.api.RepoConfig
import connector.api.chunk.{LinkageConsumer, MissingChunks}
import connector.api.obj.{ObjectCorruptionsStore, ObjectDataLinkage, ObjectLinksEofMagic}

import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Consumer
import scala.jdk.CollectionConverters._
import scala.util.Using

object DiskObjectCorruptionsStore {

  /**
   * The missing links of an object are kept in objectDataCorruptsDir/<id>: its links to the
   * missing chunks, one after another, ended by the end-of-links marker. The corrupted pages an
   * object links to and the messages of the last check are kept in memory.
   *
   * @param statusConsumer told true when no object is recorded as corrupted, false otherwise:
   *                       once loaded and after each flush
   */
  class Impl(statusConsumer: Consumer[Boolean] = (_: Boolean) => ())(implicit conf: RepoConfig) extends ObjectCorruptionsStore {

    private val corruptedPages = new ConcurrentHashMap[String, java.util.Set[Int]]()
    private val messages = new ConcurrentHashMap[String, String]()

    statusConsumer.accept(getCorruptedObjects.isEmpty)

    private def path(id: String) = conf.objectDataCorruptsDir.resolve(id)

    override def contains(id: String): Boolean = Files.exists(path(id))

    override def deleteFile(id: String): Unit = Files.deleteIfExists(path(id))

    override def markCorrupted(id: String, pageId: Int): Unit =
      corruptedPages.computeIfAbsent(id, _ => ConcurrentHashMap.newKeySet[Int]()).add(pageId)

    override def persist(id: String, corrupts: LinkageConsumer): Unit = {
      // Chunk ids are stored as bits one below the id.
      val links = corrupts.map.toList.flatMap { case (pageId, chunks) =>
        MissingChunks(chunks.iterator.map(_ + 1)).toLinkages(pageId).map(_.encode)
      }
      val b = BBuffer(links.map(_.remaining).sum + 1)
      links.foreach(l => b.put(l))
      Files.write(path(id), b.put(ObjectLinksEofMagic).array)
    }

    override def load(id: String): LinkageConsumer = {
      val consumer = LinkageConsumer.empty
      val b = BBuffer(Files.readAllBytes(path(id)))
      var lm = if (b.hasRemaining()) b.get() else ObjectLinksEofMagic
      while (lm != ObjectLinksEofMagic) {
        consumer.consume(ObjectDataLinkage(b, lm))
        lm = if (b.hasRemaining()) b.get() else ObjectLinksEofMagic
      }
      consumer
    }

    override def isObjectLinksToCorruptedPages(id: String): Boolean = corruptedPages.containsKey(id)

    override def getCorruptedPagesList(id: String): List[Int] =
      Option(corruptedPages.get(id)).map(_.asScala.toList.sorted).getOrElse(Nil)

    /** Objects with stored missing links, with corrupted pages or with a message. */
    override def getCorruptedObjects: Set[String] = {
      val stored = Using.resource(Files.list(conf.objectDataCorruptsDir))(_.iterator().asScala.map(_.getFileName.toString).toSet)
      stored ++ corruptedPages.keySet().asScala ++ messages.keySet().asScala
    }

    override def isObjectCorrupted(id: String): Boolean =
      contains(id) || corruptedPages.containsKey(id) || messages.containsKey(id)

    override def remove(id: String): Unit = {
      corruptedPages.remove(id)
      messages.remove(id)
      deleteFile(id)
    }

    override def append(id: String, msg: String): Unit = messages.put(id, msg)

    override def hasCorruptions: Boolean = !messages.isEmpty

    override def isPageCorruptedInObjStore(pageId: Int): Boolean =
      corruptedPages.values().asScala.exists(_.contains(pageId))

    override def flushBrokenItemsList(): Unit = statusConsumer.accept(getCorruptedObjects.isEmpty)

    /** The messages belong to one check run; a new run starts without them. */
    override def clearTmpBrokenItemsList(): Unit = messages.clear()

    override def getCorruptionMessages: List[String] = messages.values().asScala.toList

    override def clearBetterToCheckList(): Unit = {}
  }
}
