package de.dorrora.si3.connector.api.page

import de.dorrora.si3.connector.api.chunk.{ChunkHeader, ChunkReader}
import de.dorrora.si3.connector.api.page.PageMetaInfoVersion1.PageMetaInfoV1

/**
 * Rewrites and deletes stored pages.
 */
trait PageModifier {

  /**
   * Rewrites the page with the given chunks; the old files go to the trash. The result holds the
   * new meta info, whether the post modification test passed and the bytes freed.
   */
  def update(id: Int,
             chunks: Seq[ChunkHeader],
             ppp: ChunkReader.PostReadProcessor,
             postModificationTest: PagePostModificationTest,
             rewriteContent: Boolean): (PageMetaInfoV1, (Option[Boolean], Option[Long]))

  /**
   * Rewrites the page from the given chunks, each read from the body file at its path; the old
   * files are deleted, not moved to the trash.
   */
  def updateAndRemove(id: Int,
                      chunks: Seq[(ChunkHeader, String)],
                      ppp: ChunkReader.PostReadProcessor,
                      postModificationTest: PagePostModificationTest,
                      oldPagesFix: Boolean = false): (PageMetaInfoV1, Option[Boolean])

  /** Moves the page files to the trash and returns their size. */
  def delete(id: Int): Long

  def deleteWithoutMovingToTrash(id: Int): Long

  def touch(id: Int): Unit

  def isPageRetentionPeriodExpired(id: Int): Boolean
}
