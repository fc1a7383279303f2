/*
 * Declares how page writers are obtained and described: a Factory builds a PageAppenders for a
 * page id, which pairs a content appender with a body appender, and Summary and ContentSummary are
 * plain records of per-page chunk counts and byte sizes.
 */
package de.dorrora.si3.connector.api.page

import de.dorrora.si3.common.Hash

import java.nio.file.Path
import java.util.function.Consumer

object PageAppenders {
  trait Factory {
    def create(pageId: Int): PageAppenders
    /**
     * Unlike create, this variant also takes temporary body and content file paths and one Int
     * consumer for each appender kind.
     */
    def createForModifying(pageId: Int, tmpBody: Path, tmpContent: Path,
                           contentModifyingConsumer: Consumer[Int],
                           bodyModifyingConsumer: Consumer[Int]): PageAppenders
    def pageBodyConsumer: Consumer[Int]
    def pageContentConsumer: Consumer[Int]
  }

  case class Summary(id: Int,
                     chunks: Short,
                     bytesInData: Long,
                     bytesOnPage: Long,
                     size: Long)

  case class ContentSummary(id: Int,
                            currentPassHash: Option[Hash],
                            chunks: Short,
                            writtenBytes: Long)
}

trait PageAppenders {
  def content: PageContentAppender
  def body: PageBodyAppender
}
