package de.dorrora.si3.connector.api.page

import de.dorrora.si3.connector.api.chunk.ChunkHeader

import java.util.function.Consumer
import scala.concurrent.Future

object PageBodyChannel {
  trait Factory {
    /**
     * When omitted, onCloseConsumer is null rather than a no-op consumer.
     */
    def open(id: Int, onCloseConsumer: Consumer[Int] = null): PageBodyChannel
    /**
     * This should only be called by MobileDevice implementations
     * or when it is guaranteed that the page being accessed is globally write-locked
     * and thus not modified right now.
     * @param id     id of the page to open the channel for
     * @param pathToFile path to the file location of the page of the passed [[id]]
     * @return PageBodyChannel instance
     */
    def openWithPath(id: Int, pathToFile: String = ""): PageBodyChannel
    def hasPage(id: Int): Boolean
    /**
     * Updates the last access timestamp of the file underlying the channel for the given [[id]].
     * @param id GDM page id
     */
    def touch(id: Int): Unit
    /**
     * Checks if the file accessed by this channel has its last modified
     * timestamp set before the page retention period
     *
     * @param id GDM page id
     * @return true if the page retention period is over
     *         for that page.
     */
    def isPageRetentionPeriodExpired(id: Int): Boolean
  }
}

/**
 * Being AutoCloseable, a channel can be managed with try-with-resources or scala.util.Using.
 */
trait PageBodyChannel extends AutoCloseable {
  def id: Int
  def size: Long
  /**
   * Valid only after updateReader or a completed getReader for the range needed; a later
   * updateReader makes it invalid.
   */
  def reader: PageBodyReader

  /**
   * Informs the channel that the last [[PageBodyReader]] is not needed anymore and hence could be closed
   * or re-used otherwise
   */
  def releaseReader(): Unit

  /**
   * Updates the mapped byte buffer to hold information for the given parameters.
   * Attention! This makes any [[PageBodyReader]] invalid that was returned before by [[open()]]
   * @param start          chunk header to start reading at
   * @param expectedAmount expected amount of chunks to read
   * @param customLength   custom length to read
   */
  def updateReader(start: ChunkHeader, expectedAmount: Int, customLength: Option[Int]): Unit

  /**
   * Prepares the channel for the demand at least. Reads from the file if necessary.
   * Calling [[reader()]] then should give a valid [[PageBodyReader]]
   * @param start          chunk header to start reading at
   * @param expectedAmount expected amount of chunks to read
   * @param customLength   custom length to read
   * @return Future for a PageBodyReader
   */
  def getReader(start: ChunkHeader, expectedAmount: Int, customLength: Option[Int]): Future[PageBodyReader]
  override def close(): Unit
}
