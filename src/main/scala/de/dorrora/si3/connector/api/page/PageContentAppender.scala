package de.dorrora.si3.connector.api.page

import de.dorrora.si3.connector.api.chunk.ChunkHeader

/**
 * Writes chunk headers into a page content file.
 */
trait PageContentAppender {

  def append(chunk: ChunkHeader): Unit

  def close(flush: Boolean): PageAppenders.ContentSummary
}
