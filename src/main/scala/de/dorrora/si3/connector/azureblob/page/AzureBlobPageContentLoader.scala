/*
 * Loads a page's content from local disk when it is there, and otherwise downloads the page's blob
 * from Azure Blob Storage and parses the bytes with the disk loader's parser. Existence checks,
 * downloads to disk and the loader's own setup are requested from an actor using asks with
 * retries. The factory falls back to the disk loader alone when the actor returns no blob
 * configuration.
 */
package de.dorrora.si3.connector.azureblob.page

import de.dorrora.si3.common.*
import de.dorrora.si3.connector.api.chunk.*
import de.dorrora.si3.connector.api.page.{ChunkHashSize, PageContent, PageContentChunkSize, PageContentHeaderSize, PageContentLoader, checkPageContentMagic}
import de.dorrora.si3.connector.azureblob.{AzureBlob, CreatePageContentLoader, DownloadPageContent, IsPageContentExist}
import de.dorrora.si3.connector.disk.page.DiskPageContentLoader
import de.dorrora.si3.server.actors.RichActorRefs

import org.apache.pekko.actor.ActorRef
import reactor.core.publisher.Mono

import java.nio.ByteBuffer
import java.nio.file.{Files, Paths}
import java.util.concurrent.CompletableFuture
import scala.collection.mutable.ListBuffer
import scala.concurrent.duration.{Duration, DurationInt}
import scala.concurrent.Future
import scala.util.Try

class AzureBlobPageContentLoader(ref: ActorRef, azureblob: AzureBlob, disk: DiskPageContentLoader) extends PageContentLoader with Logging {

  /**
   * Disk is used only when getLocal is set and the page exists there. Otherwise the blob named by
   * pageContentKey is fetched, even if a local copy exists.
   */
  def load(pageId: Int, getLocal: Boolean): PageContent = {
    if (getLocal && disk.hasPage(pageId)) {
      disk.load(pageId)
    } else {
      val key = azureblob.pageContentKey(pageId)

      getPageContent(pageId, key)

    }
  }

  def loadWithPath(pageId: Int, path: String): PageContent = {
    // The same string is tried first as a local file path and then as a blob name. An empty path
    // always goes to the blob branch.
    if (path.nonEmpty && Files.isRegularFile(Paths.get(path))) {
      disk.loadWithPath(pageId, path)
    } else {
      getPageContent(pageId, path)
    }
  }

  /**
   * block() holds the calling thread until the whole blob is downloaded. Any failure is logged and
   * rethrown unchanged.
   */
  private def getPageContent(pageId: Int, path: String) = {
    try {
      val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)
      val blobClient = blobContainerClient.getBlobAsyncClient(path)
      val result = blobClient.downloadContent.block()

      readPageContent(pageId, BBuffer(ByteBuffer.wrap(result.toBytes())))
    } catch {
      case t: Throwable => {
        logger.error("Unexpected error during page p:{} content loading. Error {}", pageId, t.toString())
        throw t
      }
    }
  }

  /**
   * The content file format is parsed by the disk loader, the one copy of the parser.
   */
  private def readPageContent(pageId: Int, buffer: BBuffer): PageContent =
    DiskPageContentLoader.readPageContent(pageId, buffer)

  /**
   * local takes priority over remote, and with neither flag the disk is checked before the actor.
   * A failed or timed-out ask yields false instead of an exception.
   */
  def hasPage(id: Int, local: Boolean, remote: Boolean): Boolean = {
    if (local) {
      disk.hasPage(id)
    } else if (remote) {
      Try(RichActorRefs(ref).askWithRetries[Boolean](IsPageContentExist(id), 2.minutes)).getOrElse(false)
    } else {
      disk.hasPage(id) || Try(RichActorRefs(ref).askWithRetries[Boolean](IsPageContentExist(id), 2.minutes)).getOrElse(false)
    }
  }

  /**
   * The blob listing matches by prefix, so every blob whose name starts with key is returned. Each
   * match is downloaded and parsed in turn on the calling thread.
   */
  override def iterPagesFor(pageId: Int, isTrashIterating: Boolean): FixedIterator[(PageContent, String)] = {
    try {
      var ls = List[(PageContent, String)]()
      var size = 0
      val key = if (isTrashIterating) {
        s"${azureblob.pageTrashPrefix}${pageId}.pgc"
      } else {
        azureblob.pageContentKey(pageId)
      }
      val containerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)
      val options = new com.azure.storage.blob.models.ListBlobsOptions().setPrefix(key)
      val blobList = containerClient.listBlobs(options, null).collectList().block()
      blobList.forEach(x => {
        // Blobs with ".tmp." in their name are skipped and not counted.
        if (!x.getName.contains(".tmp.")) {
          logger.warn("Page in trash found: {}", x.getName)

          val blobClient = containerClient.getBlobAsyncClient(x.getName)
          val result = blobClient.downloadContent.block()
          val content = readPageContent(pageId, BBuffer(ByteBuffer.wrap(result.toBytes())))
          size += 1
          // Every "pgc" in the name becomes "pg", so a name ending "5.pgc" is paired with "5.pg".
          val key = x.getName.replace("pgc", "pg")
          // Each pair is prepended, so the iterator yields pairs in reverse listing order.
          ls = (content, key) :: ls
        }
      })
      if (size == 0) {
        FixedIterator.empty
      } else {
        FixedIterator.of(ls.iterator, size)
      }
    } catch {
      case t: Throwable => {
        logger.error("Unexpected error during page p:{} content loading. Error {}", pageId, t.toString())
        throw t
      }
    }
  }

  def getPageBodyPath(pageId: Int): String = {
    if (disk.hasPage(pageId)) {
      disk.getPageBodyPath(pageId)
    } else {
      azureblob.pageBodyKey(pageId)
    }
  }

  def touch(pageId: Int): Unit = {
  }

  override def getFuturePageContent(pageId: Int): Future[PageContent] = {
    // Future.successful evaluates load before returning. The download therefore runs on the
    // caller's thread, and its errors are thrown here instead of failing the Future.
    Future.successful(load(pageId))
  }

  override def getCompletableFuturePageContent(pageId: Int): CompletableFuture[PageContent] = {

    if (disk.hasPage(pageId)) {
      disk.getCompletableFuturePageContent(pageId)
    } else {
      val key = azureblob.pageContentKey(pageId)
      loadCompletableFuturePageContentWithRetries(pageId, key, 2)
    }
  }

  private def loadCompletableFuturePageContentWithRetries(pageId: Int, key: String, retry: Int): CompletableFuture[PageContent] = {
    try {
      val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)
      val blobClient = blobContainerClient.getBlobAsyncClient(key)
      // The Mono is lazy and nothing is fetched until toFuture subscribes. retry(2) resubscribes
      // after an error, allowing up to three download-and-parse attempts. A parse failure triggers
      // a retry as well.
      val result: Mono[PageContent] = blobClient.downloadContent.map(res => {
        readPageContent(pageId, BBuffer(ByteBuffer.wrap(res.toBytes())))
      }).retry(retry)
      result.toFuture
    } catch {
      case t: Throwable => {
        logger.error("Unexpected error during page p:{} content loading. Error {}", pageId, t.toString())
        throw t
      }
    }
  }

  override def download(pageId: Int, replace: Boolean): Option[PageContent] = {
    // Duration.Inf waits with no time limit. The result is Some only if the actor reports true and
    // the page is then found on disk.
    if (RichActorRefs(ref).askWithRetries[Boolean](DownloadPageContent(pageId, replace), Duration.Inf)
      && disk.hasPage(pageId)) Some(disk.load(pageId))
    else
      None
  }
}

object AzureBlobPageContentLoader {

  class Factory(ref: ActorRef, disk: DiskPageContentLoader) {

    def create(): PageContentLoader = {
      // This blocks on the actor. A None answer makes the factory return the disk loader itself,
      // giving local-only behaviour.
      val azureblob = RichActorRefs(ref).askWithRetries[Option[AzureBlob]](CreatePageContentLoader())
      azureblob match {
        case Some(azureblob) => new AzureBlobPageContentLoader(ref, azureblob, disk)
        case None            => disk
      }
    }

  }

}
