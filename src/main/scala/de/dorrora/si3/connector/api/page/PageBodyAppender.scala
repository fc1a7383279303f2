package de.dorrora.si3.connector.api.page

import de.dorrora.si3.connector.api.chunk.{AppendChunk, ChunkHeader}

/**
 * Writes chunk bodies into a page body file.
 */
trait PageBodyAppender {

  /** Appends the chunk under the given chunk id and returns its header in the page. */
  def appendWithId(id: Short, c: AppendChunk): ChunkHeader

  def close(flush: Boolean): PageAppenders.Summary
}
