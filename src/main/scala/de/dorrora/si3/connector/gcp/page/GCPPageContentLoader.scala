/*
 * Loads page content, preferring a copy on local disk and otherwise downloading the object from a
 * Google Cloud Storage bucket and parsing it with the disk loader's parser. A factory asks an
 * actor for a GCP handle and hands out the plain disk loader when none comes back. Existence
 * checks look on disk first and then ask the actor. Trash iteration lists blobs by key prefix and
 * parses each one. The future-returning methods run the load at once and wrap the finished result.
 */
package de.dorrora.si3.connector.gcp.page

import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.CompletableFuture
import java.util.function.Consumer

import scala.collection.mutable.ListBuffer
import scala.concurrent.Future
import scala.util.Try

import org.apache.pekko.actor.ActorRef

import com.google.cloud.storage.Blob
import com.google.cloud.storage.BlobId
import com.google.cloud.storage.Storage.BlobListOption
import de.dorrora.si3.common.BBuffer
import de.dorrora.si3.common.Hash
import de.dorrora.si3.common.Logging
import de.dorrora.si3.common.require
import de.dorrora.si3.common.richerShortWrapper
import de.dorrora.si3.connector.api.chunk.ChunkFlags
import de.dorrora.si3.connector.api.chunk.ChunkHeader
import de.dorrora.si3.connector.api.page.ChunkHashSize
import de.dorrora.si3.connector.api.page.PageContent
import de.dorrora.si3.connector.api.page.PageContentChunkSize
import de.dorrora.si3.connector.api.page.PageContentHeaderSize
import de.dorrora.si3.connector.api.page.PageContentLoader
import de.dorrora.si3.connector.api.page.checkPageContentMagic
import de.dorrora.si3.connector.disk.page.DiskPageContentLoader
import de.dorrora.si3.connector.gcp.CreatePageContentLoader
import de.dorrora.si3.connector.gcp.GCP
import de.dorrora.si3.connector.gcp.IsPageContentExist
import de.dorrora.si3.server.actors.RichActorRefs

object GCPPageContentLoader {
  class Factory(ref: ActorRef, disk: DiskPageContentLoader) {
    def create(): PageContentLoader = {
      // The ask goes through RichActorRefs with retries. A None answer means there is no GCP
      // handle, so callers get the disk loader itself rather than a wrapper around it.
      RichActorRefs(ref).askWithRetries[Option[GCP]](CreatePageContentLoader()) match {
        case Some(gcp) => return new GCPPageContentLoader(ref, gcp, disk)
        case None      => disk
      }
    }
  }
}

class GCPPageContentLoader(ref: ActorRef, gcp: GCP, disk: DiskPageContentLoader)
    extends PageContentLoader
    with Logging {
  override def load(pageId: Int, getLocal: Boolean): PageContent = {
    // A page on local disk wins over the bucket copy, so the network is used only for pages
    // missing locally.
    if (disk.hasPage(pageId)) return disk.load(pageId)

    val key = gcp.pageContentKey(pageId)
    getPageContent(pageId, key)
  }

  /**
   * Only an existing regular file is parsed from disk. Anything else, including an empty path, is
   * used as an object key in the bucket.
   */
  override def loadWithPath(pageId: Int, path: String): PageContent = if (path.nonEmpty && Files.isRegularFile(Paths.get(path))) {
    disk.loadWithPath(pageId, path)
  } else {
    getPageContent(pageId, path)
  }

  /**
   * The whole object is read into memory before parsing. Any failure is logged with the page id
   * and rethrown unchanged.
   */
  private def getPageContent(pageId: Int, path: String): PageContent = try {
    val blob = gcp.client.get(BlobId.of(gcp.opts.bucket, path))
    readPageContent(pageId, BBuffer(blob.getContent()))
  } catch {
    case t: Throwable => {
      logger.error("Unexpected error during page p:{} content loading. Error {}", pageId, t.toString)
      throw t
    }
  }

  /**
   * The content file format is parsed by the disk loader, the one copy of the parser.
   */
  private def readPageContent(pageId: Int, buffer: BBuffer): PageContent =
    DiskPageContentLoader.readPageContent(pageId, buffer)

  override def hasPage(id: Int, local: Boolean, remote: Boolean): Boolean = {
    // The actor is asked only when the page is not on disk. Try turns any failure of the ask into
    // false, so an unreachable actor reads as a missing page.
    disk.hasPage(id) || Try(RichActorRefs(ref).askWithRetries[Boolean](IsPageContentExist(id))).getOrElse(false)
  }

  override def iterPagesFor(pageId: Int, isTrashIterating: Boolean): de.dorrora.si3.common.FixedIterator[(PageContent, String)] = {
    try {
      // For trash the key is the trash prefix plus the id, so page 42 gives prefix + "42.pgc".
      // Used as a list prefix, it also matches longer names that begin with it.
      val key = if (isTrashIterating) { gcp.pageTrashPrefix + pageId.toString + ".pgc" } else { gcp.pageContentKey(pageId) }
      val blobs = gcp.client.list(gcp.bucket, BlobListOption.prefix(key)).iterateAll()
      var ls: List[(PageContent, String)] = List.empty
      // The count is kept alongside the list so FixedIterator gets its length without walking the
      // list again.
      var size = 0
      blobs.forEach(new Consumer[Blob] {
        // Names containing ".tmp." are skipped, and each remaining match is downloaded and parsed
        // in full inside the listing loop.
        override def accept(x: Blob): Unit = if (!x.getName.contains(".tmp.")) {
          logger.warn("Page in trash found: {}", x.getName())

          val blob = gcp.client.get(BlobId.of(gcp.opts.bucket, x.getName))
          val content = readPageContent(pageId, BBuffer(blob.getContent()))
          size += 1
          // Prepending puts the list in reverse listing order. Every "pgc" in the name becomes
          // "pg", so "...42.pgc" is returned as "...42.pg".
          ls = (content, x.getName.replace("pgc", "pg")) :: ls
        }
      })
      if (size == 0) {
        de.dorrora.si3.common.FixedIterator.empty
      } else {
        de.dorrora.si3.common.FixedIterator.of(ls.iterator, size)
      }
    } catch {
      case t: Throwable => {
        logger.error("Unexpected error during page p:{} content loading. Error {}", pageId, t.toString)
        throw t
      }
    }
  }

  /**
   * The result is a local file path when the page is on disk and a bucket key otherwise, so
   * callers get a different kind of string depending on where the page lives.
   */
  override def getPageBodyPath(pageId: Int): String = if (disk.hasPage(pageId)) {
    disk.getPageBodyPath(pageId)
  } else {
    gcp.pageBodyKey(pageId)
  }

  override def touch(pageId: Int): Unit = {}

  /**
   * The load runs on the calling thread before the future exists, so errors are thrown here
   * instead of failing the future.
   */
  override def getFuturePageContent(pageId: Int): Future[PageContent] = Future.successful(load(pageId))

  override def getCompletableFuturePageContent(pageId: Int): CompletableFuture[PageContent] =
    CompletableFuture.completedFuture(load(pageId))

  /**
   * The result is always Some, replace has no effect, and a failed load throws rather than
   * yielding None.
   */
  override def download(pageId: Int, replace: Boolean): Option[PageContent] = Some(load(pageId))
}
