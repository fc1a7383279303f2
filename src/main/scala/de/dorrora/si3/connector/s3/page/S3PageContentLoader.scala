/*
 * Loads page content from an S3 bucket, using a local disk loader for pages already on disk and
 * its parser for the downloaded bytes. The Factory asks the actor for the S3 settings and hands
 * back the plain disk loader when there are none. Blocking loads wait on an asynchronous object
 * fetch that retries with shrinking sleeps, and a timeout gets one more full run. Existence
 * checks, touches and downloads are asks to the same actor.
 */
package de.dorrora.si3.connector.s3.page

import de.dorrora.si3.common.richerShortWrapper
import de.dorrora.si3.common.*
import de.dorrora.si3.connector.api.chunk.{ChunkFlags, ChunkHeader}
import de.dorrora.si3.connector.api.page.*
import de.dorrora.si3.connector.disk.page.DiskPageContentLoader
import de.dorrora.si3.connector.s3.{S3, DownloadPageContent, GetS3Config, IsPageContentExist, TouchPageContent}
import de.dorrora.si3.server.actors.RichActorRefs
import org.apache.pekko.actor.ActorRef
import software.amazon.awssdk.core.async.AsyncResponseTransformer
import software.amazon.awssdk.services.s3.model.{GetObjectRequest, ListObjectsRequest}

import java.nio.file.{Files, Paths}
import java.util.concurrent.{CompletableFuture, TimeoutException}
import scala.annotation.tailrec
import scala.collection.mutable
import scala.concurrent.duration.{Duration, DurationInt}
import scala.concurrent.{Await, Future}

object S3PageContentLoader {

  class Factory(ref: ActorRef, disk: DiskPageContentLoader) {

    def create(): PageContentLoader = {
      // The ask waits with no time limit; None means S3 is not configured, so all work goes to
      // disk.
      RichActorRefs(ref).askWithRetries[Option[S3]](GetS3Config(), Duration.Inf) match
        case Some(s3) => new S3PageContentLoader(ref, s3, disk)
        case None     => disk
    }

  }

}

class S3PageContentLoader(ref: ActorRef, s3: S3, disk: DiskPageContentLoader) extends PageContentLoader with Logging {

  def load(pageId: Int, getLocal: Boolean): PageContent = {
    // getLocal only prefers disk when the page is there; otherwise the page comes from S3 even
    // with getLocal set.
    if(getLocal && disk.hasPage(pageId)){
      disk.load(pageId);
    }else {
      val key = s3.pageContentKey(pageId)
      loadPageContent(pageId, key)
    }
  }

  def loadWithPath(pageId: Int, path: String): PageContent = {
    // A path naming an existing regular file is read from disk; any other path, including an empty
    // one, is used as the S3 key itself.
    if (path.nonEmpty && Files.isRegularFile(Paths.get(path)))
      disk.loadWithPath(pageId, path)
    else
      loadPageContent(pageId, path)
  }

  @tailrec
  private def loadPageContent(pageId: Int, key: String, retried: Boolean = false): PageContent = {
    try {
      val f = loadPageContentWithRetries(pageId, key, retry = 5)
      // Only a first timeout is retried; a second timeout and every other error reach the caller.
      Await.result(f, 5.minutes)
    } catch {
      // a timeout is retried once
      case t: TimeoutException if !retried => loadPageContent(pageId, key, retried = true)
    }
  }

  /**
   * Each failure sleeps 200 + retry * 200 ms before retrying with retry - 1. With retry = 5 the
   * sleeps are 1200, 1000, 800, 600, 400, then 200 before the sixth failure is thrown, so six
   * fetches in all.
   */
  private def loadPageContentWithRetries(pageId: Int, key: String, retry: Int): Future[PageContent] = {
    try {
      val req = GetObjectRequest.builder().bucket(s3.bucket).key(key).build()
      s3.client.getObject(req, AsyncResponseTransformer.toBytes())
        .asScala
        .map{ r =>
          val bytes = r.asByteArray()
          readPageContent(pageId, BBuffer(bytes))
        }(Execs.syncEc)
        .recoverWith {
          case t: Throwable =>
            // A message mentioning NoSuchKeyException goes to fail before any sleep.
            if (t.getMessage.contains("NoSuchKeyException")) fail(t.getMessage)

            // The sleep blocks the thread that runs the recovery, since it runs on Execs.syncEc.
            Thread.sleep((200 + (retry * 200)))

            if (retry <= 0){
              logger.warn("Unexpected error on page content loading p:{} after 5 retry attempts. Error: {}", pageId, t.toString)
              throw t
            } else
              loadPageContentWithRetries(pageId, key, retry = retry - 1)
        }(Execs.syncEc)
    } catch {
      // Only errors raised while building or starting the request land here; failures of the fetch
      // itself go through recoverWith.
      case t: Throwable =>
        logger.error(
          "Unexpected error during page p:{} content loading. Key: {} Error: {}",
          pageId,
          key,
          t.toString
        )
        throw t
    }
  }

  /**
   * The content file format is parsed by the disk loader, the one copy of the parser.
   */
  private def readPageContent(pageId: Int, buffer: BBuffer): PageContent =
    DiskPageContentLoader.readPageContent(pageId, buffer)

  def hasPage(id: Int, local: Boolean, remote: Boolean): Boolean =
    // local checks disk only, remote checks the actor only, and neither flag checks disk first and
    // asks the actor only when the page is missing there.
    if (local) disk.hasPage(id)
    else {
      if(!remote)
        disk.hasPage(id) || RichActorRefs(ref).askWithRetries(IsPageContentExist(id), 2.minutes, retries = 5)
      else
        RichActorRefs(ref).askWithRetries(IsPageContentExist(id), 2.minutes, retries = 5)
    }

  override def iterPagesFor(pageId: Int, isTrashIterating: Boolean): FixedIterator[(PageContent, String)] = {
    try {
      // The key is a listing prefix, so page 12 in trash matches 12.pgc and anything that starts
      // with it, such as temporary copies.
      val key = if (isTrashIterating) s"${s3.pageTrashPrefix}$pageId.pgc" else s3.pageContentKey(pageId)
      val request = ListObjectsRequest.builder().bucket(s3.bucket).prefix(key).build()
      logger.info("Start ListObjectsRequest for {}", key)
      val response = s3.client.listObjects(request).join()
      var ls = List.empty[(PageContent, String)]
      var size = 0
      response.contents().forEach(x => {
        // Keys containing .tmp. are skipped and not counted in size.
        if(!x.key().contains(".tmp.")) {
          logger.warn("Page in trash found: {}", x.key())
          val req = GetObjectRequest.builder().bucket(s3.bucket).key(x.key()).build()
          val result = s3.client.getObject(req, AsyncResponseTransformer.toBytes()).join().asByteArray();
          val content = readPageContent(pageId, BBuffer(result))
          size = size + 1
          // Every pgc in the key becomes pg, for example 12.pgc becomes 12.pg.
          val key = x.key().replace("pgc", "pg")
          // Prepending returns the pages in reverse listing order.
          ls = (content, key) :: ls
        }
      })

      if(size == 0)
        FixedIterator.empty
      else
        FixedIterator.of(ls.iterator, size)
    } catch {
      case t: Throwable =>
        logger.error(
          "Unexpected error during page p:{} content loading. Error {}",
          pageId,
          t.toString
        )
        throw t
    }
  }

  def getPageBodyPath(pageId: Int): String =
    // The result is a local path when the page is on disk and an S3 key otherwise.
    if (disk.hasPage(pageId)) disk.getPageBodyPath(pageId)
    else s3.pageBodyKey(pageId)

  /**
   * Without a retention period touching does nothing.
   */
  def touch(id: Int): Unit = if (s3.opts.retentionPeriod.isDefined) {
    if (disk.hasPage(id)) disk.touch(id)
    else RichActorRefs(ref).askNow(TouchPageContent(id), 1.minutes)
  }

  override def getFuturePageContent(pageId: Int): Future[PageContent] =
    if (disk.hasPage(pageId)) disk.getFuturePageContent(pageId)  
    else  {     
      val key = s3.pageContentKey(pageId)
      // Two retries give three fetches with sleeps of 600, 400 and 200 ms.
      loadPageContentWithRetries(pageId, key, retry = 2)
    }

  override def getCompletableFuturePageContent(pageId: Int): CompletableFuture[PageContent] =
    if (disk.hasPage(pageId)) disk.getCompletableFuturePageContent(pageId)
    else  {     
      val key = s3.pageContentKey(pageId)
      loadCompletableFuturePageContentWithRetries(pageId, key, retry = 2)
    }

  private def loadCompletableFuturePageContentWithRetries(pageId: Int, key: String, retry: Int): CompletableFuture[PageContent] = {
    try {
      val req = GetObjectRequest.builder().bucket(s3.bucket).key(key).build()
      s3.client.getObject(req, AsyncResponseTransformer.toBytes())
            .thenApply(res => readPageContent(pageId, BBuffer(res.asByteArray())))
            .handle[PageContent]{ (res, err) => 
              if(err == null) 
                res
              else {
                if (err.getMessage.contains("NoSuchKeyException")) fail(err.getMessage)

                Thread.sleep((200 + (retry * 200)))

                if (retry <= 0){
                  logger.warn("Unexpected error on page content loading p:{} after 5 retry attempts. Error: {}", pageId, err.toString)
                  throw err
                } else
                  loadCompletableFuturePageContentWithRetries(pageId, key, retry = retry - 1).get()
              }
                  
            }
    } catch {
      case t: Throwable =>
        logger.error(
          "Unexpected error during page p:{} content loading. Key: {} Error: {}",
          pageId,
          key,
          t.toString
        )
        throw t
    }
    
  }

  def download(pageId: Int, replace: Boolean): Option[PageContent] =
    // Content is returned only when the actor reports success and the page is then found on disk.
    if(RichActorRefs(ref).askWithRetries[Boolean](DownloadPageContent(pageId, replace), Duration.Inf) && disk.hasPage(pageId)) Some(disk.load(pageId))
    else None
}
