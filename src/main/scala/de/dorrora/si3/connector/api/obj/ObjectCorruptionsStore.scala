package de.dorrora.si3.connector.api.obj

import de.dorrora.si3.connector.api.chunk.LinkageConsumer

/**
 * Records objects whose data is missing or links to corrupted pages: the missing links, the
 * corrupted pages and the messages of the checks.
 */
trait ObjectCorruptionsStore extends CorruptionStore {

  /** true if corruption data of the object is stored */
  def contains(id: String): Boolean

  /** Deletes the stored corruption data (missing links) of the object. */
  def deleteFile(id: String): Unit

  /** Records that the object links to the corrupted page. */
  def markCorrupted(id: String, pageId: Int): Unit

  /** Stores the links of the object that point to missing chunks. */
  def persist(id: String, corrupts: LinkageConsumer): Unit

  /** The stored links of the object that point to missing chunks. */
  def load(id: String): LinkageConsumer

  def isObjectLinksToCorruptedPages(id: String): Boolean

  def getCorruptedPagesList(id: String): List[Int]

  def getCorruptedObjects: Set[String]

  def isObjectCorrupted(id: String): Boolean

  /** Forgets everything recorded for the object. */
  def remove(id: String): Unit

  /** Adds a corruption message for the object. */
  def append(id: String, msg: String): Unit

  def hasCorruptions: Boolean

  /** true if an object links to the page and that page was marked corrupted for it */
  def isPageCorruptedInObjStore(pageId: Int): Boolean
}
