/*
 * Rewrites a page's body (.pg) and content (.pgc) files by copying the requested chunks into
 * timestamped temporary files and re-encrypting them under the current key when the page's key
 * differs. It then swaps the temporary files into the pages directory while holding the page lock.
 * update and updateAndRemove each build a one-shot RewritePage, run it with or without a
 * post-modification test, and close it in a finally block so leftover temporaries are removed.
 * Replaced files are either moved to trash or, in repair mode, deleted, and PagesDirTracker is
 * adjusted by minus/plus to follow the bytes removed and added. delete, deleteWithoutMovingToTrash
 * and touch act on both files of a page through the trash service, loader and channel factory.
 */
package de.dorrora.si3.connector.disk.page

import de.dorrora.si3.common.Errors.{CompletionExceptionAfter1stMove, PageCopyExceptionDuringUpdate}
import de.dorrora.si3.common.PagesDirTracker.{minus, plus}
import de.dorrora.si3.common.{BBuffer, CloseableResources, Execs, Hash, Logging, PagesDirTracker, fail, require}
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.chunk.ChunkReader.PostReadProcessor
import de.dorrora.si3.connector.api.chunk.{AppendChunk, ChunkFlags, ChunkHeader}
import de.dorrora.si3.connector.api.encryption.{AesCipher, ChunkCipher, Encryption, NoCipher}
import de.dorrora.si3.connector.api.page.PageAppenders.ContentSummary
import de.dorrora.si3.connector.api.page.PageMetaInfoVersion1.{PageBodyMeta, PageContentMeta, PageMetaInfoV1}
import de.dorrora.si3.connector.api.page.PagePostModificationTest.ModificationTest
import de.dorrora.si3.connector.api.page.{PageAppenders, PageBodyAppender, PageBodyChannel, PageContent, PageContentAppender, PageContentLoader, PageLock, PageModifier, PagePostModificationTest, PageTrack}
import de.dorrora.si3.connector.api.utils.TrashService
import de.dorrora.si3.connector.api.page.PageBodyHeaderAndFlagsSize

import java.nio.file.Files.{delete, deleteIfExists, exists, move}
import java.nio.file.{Files, Path, StandardCopyOption}
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.CompletionException
import scala.annotation.tailrec
import scala.collection.immutable.Seq
import scala.collection.mutable.ListBuffer
import scala.collection.mutable.{Map => MMap}
import scala.concurrent.Future
import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

/**
 * Each instance rewrites, deletes and touches pages for the RepoConfig in scope; pageLock defaults
 * to a new PageLock.Impl unless one is passed in.
 */
class DiskAsyncPageModifier(loader: PageContentLoader, factory: PageAppenders.Factory, trashService: TrashService,
                       pageBodyChannelFactory: PageBodyChannel.Factory, encryption: Encryption.Factory, pageTrack: PageTrack,
                       pageLock: PageLock.Impl = new PageLock.Impl)
                      (implicit conf: RepoConfig) extends PageModifier with Logging {

  /**
   * rewriteBodyAsync reads chunks in groups of maxGroupSize / 2, so this value must be at least 2,
   * because grouped(0) throws IllegalArgumentException.
   */
  val maxGroupSize: Int = conf.maxAsyncRequests

  /**
   * Every chunk is paired with an empty path, which makes rewriteBody read the default page files,
   * and repairFlag is false, so the old files are first copied to trash and later moved there. The
   * check variant runs only when a test is given and is active on creation and GC. The result
   * pairs the new metadata with (test outcome, bytes reclaimed).
   */
  override def update(id: Int, chunks: Seq[ChunkHeader], ppp: PostReadProcessor, postModificationTest: PagePostModificationTest,
                      rewriteContent: Boolean): (PageMetaInfoV1, (Option[Boolean], Option[Long])) = {
    val rewriter = new RewritePage(id, chunks.map((_, "")), false, false, rewriteContent, ppp, postModificationTest)
    try {
      if (postModificationTest != null && postModificationTest.isActiveOnCreationAndGC) {
        rewriter.runWithCheck()
      } else {
        rewriter.run()
      }
    } finally {
      // Closing in finally releases the appenders and channels and deletes the temporary files,
      // even when the rewrite throws.
      rewriter.close()
    }
  }

  /**
   * With repairFlag true, nothing is copied to trash, the replaced files are deleted outright, and
   * each chunk may name its own source body file. Only the metadata and the test outcome are
   * returned, because repair mode never computes reclaimed bytes.
   */
  def updateAndRemove(id: Int, chunks: Seq[(ChunkHeader, String)], ppp: PostReadProcessor,
                      postModificationTest: PagePostModificationTest, oldPagesFix: Boolean = false): (PageMetaInfoV1, Option[Boolean]) = {
    val rewriter = new RewritePage(id, chunks, true, oldPagesFix, true, ppp, postModificationTest)
    try {
      if (postModificationTest != null && postModificationTest.isActiveOnCreationAndGC) {
        val res = rewriter.runWithCheck()
        (res._1, res._2._1)
      } else {
        val res = rewriter.run()
        (res._1, res._2._1)
      }
    } finally {
      rewriter.close()
    }
  }

  /**
   * Both files share one timestamp in the trash, and the result is the sum of what movePageToTrash
   * returns for .pgc and .pg.
   */
  override def delete(id: Int): Long = {
    val now = System.currentTimeMillis()
    trashService.movePageToTrash(id, "pgc", now) + trashService.movePageToTrash(id, "pg", now)
  }

  /**
   * Like delete but bypasses the trash; it sums the two values the trash service returns.
   */
  override def deleteWithoutMovingToTrash(id: Int): Long = {
    trashService.deletePageWithoutMovingToTrash(id, "pgc") + trashService.deletePageWithoutMovingToTrash(id, "pg")
  }

  override def touch(id: Int): Unit = {
    loader.touch(id)
    pageBodyChannelFactory.touch(id)
  }

  override def isPageRetentionPeriodExpired(id: Int): Boolean = pageBodyChannelFactory.isPageRetentionPeriodExpired(id)

  /**
   * Returns the number of bytes removed and lowers PagesDirTracker by the same amount only once
   * the file is confirmed gone. A missing file, or one still present after delete, gives 0; for
   * example, a 4096-byte file that is removed gives minus(4096) and returns 4096.
   */
  private def deleteFile(id: Int, suffix: String): Long = {
    val origin = conf.pageDir.resolve(s"$id.$suffix")
    if (exists(origin)) {
      val size = Files.size(origin)
      Files.delete(origin)
      if (exists(origin)) {
        logger.warn("Page p:{} is still exist in /pages after deletion try", id)
        0
      } else {
        minus(size)
        size
      }
    } else 0
  }

  /**
   * Holds the state of one rewrite: a single timestamp used for the temporary file names, the
   * trash entries and lastModified, plus per-source caches. A RewritePage is meant for one run or
   * runWithCheck call, followed by close.
   */
  private class RewritePage(pageId: Int, chunks: Seq[(ChunkHeader, String)], repairFlag: Boolean, oldPagesFix: Boolean, rewriteContent: Boolean,
                            ppp: PostReadProcessor, postModificationTest: PagePostModificationTest) {
    /**
     * Splits the input into runs whose ids rise by exactly one and come from the same body file.
     * For example, ids 3, 4 and 6 from "" plus 7 from a .tmp.pg file give [3,4], [6] and [7]. The
     * Int result is the largest run size.
     */
    private def splitChunks(chunks: Seq[(ChunkHeader, String)]): (Int, List[(ListBuffer[ChunkHeader], String)]) = {
      var maxSize = 0
      val list = ListBuffer.empty[(ListBuffer[ChunkHeader], String)]
      var cur: ListBuffer[ChunkHeader] = ListBuffer.empty
      var currentPath: String = null
      def checkCur(): Unit = {
        if (cur.size > maxSize)
          maxSize = cur.size
        list.addOne(cur -> currentPath)
      }
      /*
        chunks can have updates from different page body files (.pg and .tmp.pg)
        so we need to split them to separate groups before processing
       */
      chunks.foreach {
        case (chunk, pageBodyPath) => {
          if (currentPath == null) {
            currentPath = pageBodyPath
            cur.addOne(chunk)
          } else if (cur.nonEmpty) {
            if (cur.last.id + 1 == chunk.id && pageBodyPath == currentPath) {
              cur.addOne(chunk)
            } else {
              checkCur()
              cur = ListBuffer.empty
              currentPath = pageBodyPath
              cur.addOne(chunk)
            }
          } else {
            cur.addOne(chunk)
          }
        }
      }
      checkCur()
      (maxSize, list.toList)
    }

    /**
     * now appears in both temporary names, so two rewrites of the same page started in different
     * milliseconds do not share files.
     */
    val now: Long = System.currentTimeMillis()
    val bodyTmp: Path = conf.tmpPagesDir.resolve(s"$pageId.pg.tmp.$now")
    val contTmp: Path = conf.tmpPagesDir.resolve(s"$pageId.pgc.tmp.$now")
    /**
     * These three maps are keyed by source body path, with "" for the default files, so that each
     * source file is opened, loaded and given one ReEncrypt only once per rewrite.
     */
    val pages = MMap.empty[String, PageBodyChannel]
    val reEncr = MMap.empty[String, ReEncrypt]
    val pageContents = MMap.empty[String, PageContent]

    /**
     * Collects the appenders and channels so that close() can release them whether the run
     * succeeded or failed.
     */
    val res: CloseableResources = new CloseableResources()

    /**
     * Readers waiting for the page wait while its files are swapped.
     */
    private def swapping[T](swap: => T): T = {
      // The lock is taken before the by-name block is evaluated and is released in finally, even
      // when a move inside the block throws.
      pageLock.lock(pageId)
      try swap finally pageLock.unlock(pageId)
    }

    /**
     * Resources are closed before the temporary files are deleted. After a successful swap the
     * temporary paths no longer exist, so deleteIfExists does nothing.
     */
    def close(): Unit = {
      res.close()
      deleteIfExists(bodyTmp)
      deleteIfExists(contTmp)
    }

    /**
     * Order: copy the old files to trash, write the temporary files, check the chunk count, then,
     * unless the page is tracked, swap the files under the lock and notify the consumers.
     */
    def run(): (PageMetaInfoV1, (Option[Boolean], Option[Long])) = {
      val size = chunks.size
      // The trash copy happens before anything is written, so the old version survives a failed
      // rewrite. A CompletionException is rethrown as is; any other error is wrapped with
      // PageCopyExceptionDuringUpdate.
      try {
        if (!repairFlag) {
          trashService.copyPageToTrash(pageId, "pg", now)
          trashService.copyPageToTrash(pageId, "pgc", now)
        }
      } catch {
        case e: CompletionException => throw e
        case ex: Throwable => fail(s"Copying to trash for p:$pageId is failed",
          PageCopyExceptionDuringUpdate, ex)
      }

      // The NoopConsumers keep the factory's consumers from firing while only temporary files
      // exist; the real consumers are called after both moves.
      val appenders: PageAppenders = factory.createForModifying(pageId, bodyTmp, contTmp, NoopConsumer, NoopConsumer)
      res.append(appenders.body)((x: PageBodyAppender) => x.close(true))
      res.append(appenders.content)((x: PageContentAppender) => x.close(true))

      // When the body file is absent from the pages directory outside repair mode, chunks are read
      // concurrently; otherwise they are read sequentially, per source file.
      val updated =
        if (!repairFlag && !exists(conf.pageBodyPath(pageId))) {
          rewriteBodyAsync(appenders.body)
        } else {
          rewriteBody(appenders.body)
        }

      // rewriteCont fails unless the content file ends up with exactly as many chunks as were
      // requested.
      val contentSum = rewriteCont(updated, size, appenders.content)
      val bodySum = appenders.body.close(flush = true)
      // A page that pageTrack contains is not swapped: its temporary files are dropped by close(),
      // and the result is (Some(false), None).
      if (!pageTrack.contains(pageId)) swapping {
        val sizeOfDeletedPg =
          if (repairFlag) {
            deleteFile(pageId, "pg")
          } else {
            trashService.movePageToTrash(pageId, "pg", now)
          }
        val sizeOfDeletedPgc =
          if (repairFlag) {
            deleteFile(pageId, "pgc")
          } else {
            try {
              trashService.movePageToTrash(pageId, "pgc", now)
            } catch {
              // A CompletionException here arrives after the .pg file was already moved, so it is
              // reported as CompletionExceptionAfter1stMove.
              case ex: CompletionException => fail(ex.toString, CompletionExceptionAfter1stMove)
            }
          }
        val newPgPath: Path = try {
          // REPLACE_EXISTING with ATOMIC_MOVE puts the new file in place in one step. If the move
          // fails, the removed old size is added back to the tracker before the error is rethrown.
          val res = move(bodyTmp, conf.pageBodyPath(pageId), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
          PagesDirTracker.plus(bodySum.size)
          res
        } catch {
          case t: Throwable =>
            logger.error("Unexpected error during tmp page p:{}.pg move to /pages. Error: {}", pageId, t.toString)
            plus(sizeOfDeletedPg)
            throw t
        }
        val newPgcPath: Path = try {
          val res = move(contTmp, conf.pageContentPath(pageId), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
          plus(contentSum.writtenBytes)
          res
        } catch {
          case t: Throwable =>
            logger.error("Unexpected error during tmp page p:{}.pgc move to /pages. Error: {}", pageId, t.toString)
            plus(sizeOfDeletedPgc)
            throw t
        }

        // Reclaimed bytes are old minus new sizes. For example, old 10000 + 500 and new 8000 + 400
        // give Some(2100), and a page that grew gives a negative value.
        val sizeOfDeletedData = if (!repairFlag) {
          val oldSum = sizeOfDeletedPg + sizeOfDeletedPgc
          val newSum = Files.size(newPgPath) + Files.size(newPgcPath)
          Some(oldSum - newSum)
        } else {
          None
        }
        // The consumers are told only after both new files are in /pages.
        factory.pageBodyConsumer.accept(pageId)
        factory.pageContentConsumer.accept(pageId)
        (PageMetaInfoV1(
          pageId = pageId,
          None,
          PageContentMeta(
            id = pageId,
            passHash = contentSum.currentPassHash,
            chunks = Some(contentSum.chunks),
            size = contentSum.writtenBytes,
            lastModified = Instant.ofEpochMilli(now)
          ),
          PageBodyMeta(
            id = pageId,
            size = bodySum.size,
            lastModified = Instant.ofEpochMilli(now)
          )
        ), (None, sizeOfDeletedData))
      } else {
        (PageMetaInfoV1(
          pageId = pageId,
          None,
          PageContentMeta(
            id = pageId,
            passHash = contentSum.currentPassHash,
            chunks = Some(contentSum.chunks),
            size = contentSum.writtenBytes,
            lastModified = Instant.ofEpochMilli(now)
          ),
          PageBodyMeta(
            id = pageId,
            size = bodySum.size,
            lastModified = Instant.ofEpochMilli(now)
          )
        ), (Some(false), None))
      }
    }

    /**
     * Same steps as run, except the swap also requires postModificationTest to pass on the
     * temporary files. A passing swap records Some(Instant.now()) in the metadata and returns
     * Some(true); a failed test or a tracked page returns Some(false) without touching /pages.
     */
    def runWithCheck(): (PageMetaInfoV1, (Option[Boolean], Option[Long])) = {
      val size = chunks.size
      try {
        if (!repairFlag) {
          trashService.copyPageToTrash(pageId, "pg", now)
          trashService.copyPageToTrash(pageId, "pgc", now)
        }
      } catch {
        case e: CompletionException => throw e
        case ex: Throwable => fail(s"Copying to trash for p:$pageId is failed",
          PageCopyExceptionDuringUpdate, ex)
      }

      val appenders: PageAppenders = factory.createForModifying(pageId, bodyTmp, contTmp, NoopConsumer, NoopConsumer)
      res.append(appenders.body)((x: PageBodyAppender) => x.close(true))
      res.append(appenders.content)((x: PageContentAppender) => x.close(true))

      val updated =
        if (!repairFlag && !exists(conf.pageBodyPath(pageId))) {
          rewriteBodyAsync(appenders.body)
        }
        else {
          rewriteBody(appenders.body)
        }
      val contentSum = rewriteCont(updated, size, appenders.content)
      val bodySum = appenders.body.close(flush = true)
      if (!pageTrack.contains(pageId) &&
        postModificationTest.run(pageId, ModificationTest, false, contTmp.toString, bodyTmp.toString)) swapping {
        val sizeOfDeletedPg =
          if (repairFlag) {
            deleteFile(pageId, "pg")
          } else {
            trashService.movePageToTrash(pageId, "pg", now)
          }
        val sizeOfDeletedPgc =
          if (repairFlag) {
            deleteFile(pageId, "pgc")
          } else {
            try {
              trashService.movePageToTrash(pageId, "pgc", now)
            } catch {
              case ex: CompletionException => fail(ex.toString, CompletionExceptionAfter1stMove)
            }
          }
        val newPgPath = try {
          val res = move(bodyTmp, conf.pageBodyPath(pageId), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
          plus(bodySum.size)
          res
        } catch {
          case t: Throwable =>
            logger.error("Unexpected error during tmp page p:{}.pg move to /pages. Error: {}", pageId, t.toString)
            plus(sizeOfDeletedPg)
            throw t
        }
        val newPgcPath = try {
          val res = move(contTmp, conf.pageContentPath(pageId), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
          plus(contentSum.writtenBytes)
          res
        } catch {
          case t: Throwable =>
            logger.error("Unexpected error during tmp page p:{}.pgc move to /pages. Error: {}", pageId, t.toString)
            plus(sizeOfDeletedPgc)
            throw t
        }
        val sizeOfDeletedData = if (!repairFlag) {
          val oldSum = sizeOfDeletedPg + sizeOfDeletedPgc
          val newSum = Files.size(newPgPath) + Files.size(newPgcPath)
          Some(oldSum - newSum)
        } else {
          None
        }
        factory.pageBodyConsumer.accept(pageId)
        factory.pageContentConsumer.accept(pageId)
        (PageMetaInfoV1(
          pageId = pageId,
          Some(Instant.now()),
          PageContentMeta(
            id = pageId,
            passHash = contentSum.currentPassHash,
            chunks = Some(contentSum.chunks),
            size = contentSum.writtenBytes,
            lastModified = Instant.ofEpochMilli(now)
          ),
          PageBodyMeta(
            id = pageId,
            size = bodySum.size,
            lastModified = Instant.ofEpochMilli(now)
          )
        ), (Some(true), sizeOfDeletedData))
      } else {
        (PageMetaInfoV1(
          pageId = pageId,
          None,
          PageContentMeta(
            id = pageId,
            passHash = contentSum.currentPassHash,
            chunks = Some(contentSum.chunks),
            size = contentSum.writtenBytes,
            lastModified = Instant.ofEpochMilli(now)
          ),
          PageBodyMeta(
            id = pageId,
            size = bodySum.size,
            lastModified = Instant.ofEpochMilli(now)
          )
        ), (Some(false), None))
      }
    }

    /**
     * Walks the runs from splitChunks in order and appends each chunk to the new body. It returns
     * the headers the appender produced, in input order, which rewriteCont then writes to the
     * content file.
     */
    private def rewriteBody(bodyAppender: PageBodyAppender): ListBuffer[ChunkHeader] = {

      val (_, groupedChunks) = splitChunks(chunks)

      var page: PageBodyChannel = null
      var reEncrypt: ReEncrypt = null
      var content: PageContent = null

      val updated = ListBuffer.empty[ChunkHeader]
      
      for ((chunks, path) <- groupedChunks) {
        var estimated = chunks.size
        if (pages.contains(path)) {
          page = pages(path)
          reEncrypt = reEncr(path)
          content = pageContents(path)
        }
        else {
          // An empty path means the page's default files; any other path names a specific body
          // file, such as a .tmp.pg one.
          page = if (path.isEmpty) {
            pageBodyChannelFactory.open(pageId)
          } else {
            pageBodyChannelFactory.openWithPath(pageId, path)
          }

          // The content file path is derived from the body file path:
          // .pg maps to .pgc and .tmp.pg maps to .tmp.pgc
          val contentPath = path.replace(".pg", ".pgc")
          content = if (path.isEmpty) {
            loader.load(pageId)
          } else {
            loader.loadWithPath(pageId, contentPath)
          }
          // The ReEncrypt is built from the content of the same source, so chunks are decrypted
          // with the pass hash that file was written under.
          reEncrypt = new ReEncrypt(content)
          pages.put(path, page)
          reEncr.put(path, reEncrypt)
          pageContents.put(path, content)
          res.append(page)
        }

        // Returns the chunk ready to append. When the reader lacks the bytes for the flags or the
        // body, the reader is released and the call recurses, which gives a fresh reader sized for
        // this chunk on the next pass.
        @tailrec
        def readChunk(chunk: ChunkHeader, estimated: Int, reencrypt: ReEncrypt, content: PageContent): AppendChunk =
          // A missing reader is created for exactly one chunk, e.g. 4096 bytes on the page give a
          // length of 4096 + PageBodyHeaderAndFlagsSize, and the call is retried.
          if (page.reader == null) {
            page.updateReader(chunk, expectedAmount = 0,
              customLength = Some(chunk.flags.bytesOnPage(chunk.bytesInData) + PageBodyHeaderAndFlagsSize))
            readChunk(chunk, estimated, reencrypt, content)
          } else if (oldPagesFix) {
            if (!page.reader.prepareFlags(chunk)) {
              page.releaseReader()
              readChunk(chunk, estimated, reencrypt, content)
            } else {
              val flags = page.reader.flags(chunk)
              if (!page.reader.prepareBody(chunk, flags)) {
                page.releaseReader()
                readChunk(chunk, estimated, reencrypt, content)
              } else {
                // The new flags keep the compression and on-page size but switch the cipher to
                // whatever the current key calls for.
                val updatedFlags = ChunkFlags.create(flags.compression, newestCipher(), flags.bytesOnPage(chunk.bytesInData))
                require(page.reader.prepareBody(chunk, flags), s"Not sufficient bytes for chunk body $pageId:${chunk.id}")
                val body = page.reader.body(chunk, updatedFlags)
                if (ppp != null) {
                  // The processed bytes of body.duplicate() must number exactly bytesInData
                  // and hash under SHA-1 to chunk.hash, otherwise require aborts the rewrite. This
                  // runs before re-encryption.
                  val b = ppp.process(pageId, chunk, chunk.bytesInData, body.duplicate(), content.passHash, true)
                  require(b.remaining == chunk.bytesInData, s"Chunk p:$pageId c:${chunk.id} - wrong body size ${b.remaining}/${chunk.bytesInData}")
                  val md = MessageDigest.getInstance("SHA-1")
                  md.update(b)
                  val hash = Hash(md.digest())
                  require(chunk.hash equalsTo hash, s"Chunk p:$pageId c:${chunk.id} - illegal hash found for append operation. "
                    + s"Expected ${chunk.hash.string()}, found ${hash.string()}")
                  b.clear()
                }
                // The body is re-encrypted under the chunk's hash before it is appended.
                AppendChunk(chunk.hash, updatedFlags, chunk.bytesInData, reencrypt(body, chunk.hash))
              }
            }
          } else {
            // The normal path trusts the header's flags for reading the body.
            if (!page.reader.prepareBody(chunk, chunk.flags)) {
              page.releaseReader()
              readChunk(chunk, estimated, reencrypt, content)
            } else {
              val updatedFlags = ChunkFlags.create(chunk.flags.compression, newestCipher(), chunk.flags.bytesOnPage(chunk.bytesInData))
              val body = page.reader.body(chunk, chunk.flags)
              if (ppp != null) {
                val b = ppp.process(pageId, chunk, chunk.bytesInData, body.duplicate(), content.passHash, true)
                require(b.remaining == chunk.bytesInData, s"Chunk p:$pageId c:${chunk.id} - wrong body size ${b.remaining}/${chunk.bytesInData}")
                val md = MessageDigest.getInstance("SHA-1")
                md.update(b)
                val hash = Hash(md.digest())
                require(chunk.hash equalsTo hash, s"Chunk p:$pageId c:${chunk.id} - illegal hash found for append operation. "
                  + s"Expected ${chunk.hash.string()}, found ${hash.string()}")
                b.clear()
              }
              AppendChunk(chunk.hash, updatedFlags, chunk.bytesInData, reencrypt(body, chunk.hash))
            }
          }

       // Each chunk starts with no reader, so readChunk builds one sized for that chunk, and the
       // reader is released again after the append. estimated only counts down and is passed along
       // unchanged.
       for (c <- chunks) {
          if (page.reader != null){
            page.releaseReader()
          }
          val app = readChunk(c, estimated, reEncrypt, content)
          updated.addOne(bodyAppender.appendWithId(c.id, app))
          estimated-=1
          page.releaseReader()
        }
        page.releaseReader()
      }
      // All source channels are closed once every run has been appended, and the cache is cleared.
      page = null
      pages.foreach(x => x._2.close())
      pages.clear()

      updated
    }

    /**
     * Reads every chunk from the default body file through futures. Groups of maxGroupSize / 2
     * chunks run one after another, and within a group the results are sorted by id before being
     * appended.
     */
    private def rewriteBodyAsync(bodyAppender: PageBodyAppender): ListBuffer[ChunkHeader] = {
      val page = pageBodyChannelFactory.open(pageId)
      
      pages.put("", page)
      res.append(page)

      val updated = ListBuffer.empty[ChunkHeader]

      val content = loader.load(pageId)
      val reEncrypt = new ReEncrypt(content)

      def readAsync(
                     chunk: ChunkHeader,
                     reencrypt: ReEncrypt,
                     passHash: Option[Hash]
                   ): Future[(Short, AppendChunk)] = {
        // One reader per chunk, sized to its header, flags and bytes on the page.
        val readerFuture = page.getReader(chunk, 0, Some(chunk.flags.bytesOnPage(chunk.bytesInData) + PageBodyHeaderAndFlagsSize))

        // The mapping runs on Execs.syncEc once the reader future completes.
        readerFuture.map { reader =>
          if (oldPagesFix) {
            if (!reader.prepareFlags(chunk)) {
              // There is no retry here: the reader was sized for exactly this chunk, so missing
              // flags or body bytes abort the rewrite.
              fail("Flags of the chunk should be already prepared?")
            }
            val flags = reader.flags(chunk)
            if (!reader.prepareBody(chunk, flags)) {
              fail("Body of the chunk should be already prepared?")
            }
            val updatedFlags = ChunkFlags.create(flags.compression, newestCipher(), flags.bytesOnPage(chunk.bytesInData))
            require(reader.prepareBody(chunk, flags), s"Not sufficient bytes for chunk body $pageId:${chunk.id}")
            val body = reader.body(chunk, updatedFlags)
            (chunk.id, AppendChunk(chunk.hash, updatedFlags, chunk.bytesInData, reencrypt(body, chunk.hash)))
          } else {
            if (!reader.prepareBody(chunk, chunk.flags)) {
              fail(s"Body of the chunk should be already prepared? Reader: chunk: ${chunk.bytesInData} reader limit ${reader.buffer.limit()}, ${reader.size} ")
            } else {
              val updatedFlags = ChunkFlags.create(chunk.flags.compression, newestCipher(), chunk.flags.bytesOnPage(chunk.bytesInData))
              val body = reader.body(chunk, chunk.flags)
              if (ppp != null) {
                val b = ppp.process(pageId, chunk, chunk.bytesInData, body.duplicate(), passHash, true)
                require(b.remaining == chunk.bytesInData, s"Chunk p:$pageId c:${chunk.id} - wrong body size ${b.remaining}/${chunk.bytesInData}")
                val md = MessageDigest.getInstance("SHA-1")
                md.update(b)
                val hash = Hash(md.digest())
                b.clear()
                require(chunk.hash equalsTo hash, s"Chunk p:$pageId c:${chunk.id} - illegal hash found for append operation. "
                  + s"Expected ${chunk.hash.string()}, found ${hash.string()}")
              }
              (chunk.id, AppendChunk(chunk.hash, updatedFlags, chunk.bytesInData, reencrypt(body, chunk.hash)))
            }
          }
        }(Execs.syncEc)
      }

      // The Int is always 0, so the fold's error count stays 0; a failed read instead fails the
      // sequenced future.
      def processChunks(chunks: Seq[(ChunkHeader, String)]): Future[Int] = {
        val futures = chunks.map { case (chunk, _) =>
          readAsync(chunk, reEncrypt, content.passHash)
        }

        // The sort restores ascending id order within the group, whatever order the reads finished
        // in.
        Future.sequence(futures)(implicitly, Execs.syncEc).map { resultList =>
          resultList.sortWith(_._1 < _._1).foreach { app =>
            updated.addOne(bodyAppender.appendWithId(app._1, app._2))
          }
          0
        }(Execs.syncEc)
      }

      // Each group starts only after the previous one has appended. For example, maxGroupSize 8
      // and 10 chunks give groups of 4, 4 and 2.
      val errorsFuture = chunks.grouped(maxGroupSize / 2).foldLeft(Future.successful(0)) { (previousFuture, chunkGroup) =>
        previousFuture.flatMap { previousErrors =>
        processChunks(chunkGroup).map { newErrors =>
          previousErrors + newErrors
        }(Execs.syncEc)
      }(Execs.syncEc)
      }
      // Blocks until every group is done; a failed read is rethrown here, and exceeding 30 minutes
      // throws a TimeoutException.
      Await.result(errorsFuture, 30.minutes)

      pages.foreach(x => x._2.close())
      pages.clear()
      updated
    }

    /**
     * Appends the headers in the given order and closes the appender with a flush. It fails unless
     * the summary's chunk count equals size, for example 5 requested and 5 written.
     */
    private def rewriteCont(chunks: Iterable[ChunkHeader], size: Int, pageContentAppender: PageContentAppender): ContentSummary = {
      chunks.foreach(chunk =>
        pageContentAppender.append(chunk)
      )
      val summary = pageContentAppender.close(flush = true)
      val n = summary.chunks
      require(n == size, s"Rewrite $pageId content: expected $size, found $n")
      summary
    }

    /**
     * AES is chosen whenever a current pass hash exists; otherwise no cipher is used.
     */
    private def newestCipher(): ChunkCipher = encryption.currentPassHash match {
      case Some(_) => AesCipher
      case None => NoCipher
    }
  }

  /**
   * The lazy fields mean no encryption or decryption instance is created unless a chunk actually
   * needs re-encrypting.
   */
  private class ReEncrypt(content: PageContent) {
    private lazy val noCipher = Encryption.decryptionInstance(Array[Byte](), NoCipher)
    private lazy val encrypt = encryption.createEncryption()
    private lazy val reEncryptionNeeded = isReEncryptionNeeded

    /**
     * Returns the body unchanged when both keys match. Otherwise it decrypts with the content's
     * pass hash, or with the no-cipher instance when the page has none, then encrypts under the
     * current key.
     */
    def apply(body: BBuffer, chunkHash: Hash): BBuffer = {
      if (!reEncryptionNeeded) return body
      val decrypt = content.passHash match {
        case Some(h) => encryption.createDecryption(h, AesCipher)
        case None => noCipher
      }
      encrypt(decrypt(body, chunkHash), chunkHash)
    }

    /**
     * Two equal hashes, or no hash on either side, need nothing. A new key, a removed key or
     * differing keys all force re-encryption.
     */
    private def isReEncryptionNeeded: Boolean = {
      (encryption.currentPassHash, content.passHash) match {
        case (Some(h1), Some(h2)) if h1 equalsTo h2 => false
        case (None, None) => false
        case _ => true
      }
    }
  }

}
