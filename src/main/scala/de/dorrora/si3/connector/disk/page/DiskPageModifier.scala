/*
 * Rewrites one page on disk from a list of chunk headers, optionally taken from other body files,
 * and can delete or touch pages. A RewritePage reads each chunk through a PageBodyChannel,
 * re-encrypts it for the current pass hash when needed, and appends it to temporary body and
 * content files. It then swaps those temp files in for the live ones under the page lock, moving
 * the old files to trash or deleting them. In both cases PagesDirTracker is kept in step with the
 * sizes removed and added. update copies the old files to trash first. updateAndRemove is the
 * repair path and deletes the old files instead. When the post-modification test is active,
 * runWithCheck also validates the temp files before the swap.
 */
package de.dorrora.si3.connector.disk.page

import de.dorrora.si3.common.Errors.PageCopyExceptionDuringUpdate
import de.dorrora.si3.common._
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.chunk._
import de.dorrora.si3.connector.api.encryption._
import de.dorrora.si3.connector.api.page.PageAppenders.{ ContentSummary, Summary }
import de.dorrora.si3.connector.api.page.PageMetaInfoVersion1._
import de.dorrora.si3.connector.api.page._
import de.dorrora.si3.connector.api.utils.TrashService

import java.nio.file.StandardCopyOption.{ ATOMIC_MOVE, REPLACE_EXISTING }
import java.nio.file.{ Files, Path }
import java.security.MessageDigest
import java.time.Instant
import scala.collection.mutable.ListBuffer
import scala.concurrent.Await
import scala.concurrent.duration.DurationInt
import scala.concurrent.{ ExecutionContext, Future }
import scala.util.{ Failure, Success, Try }

/**
 * A DiskPageModifier built without an explicit pageLock gets its own PageLock.Impl, so it shares
 * locking only with code handed the same instance.
 */
class DiskPageModifier(
    loader: PageContentLoader, factory: PageAppenders.Factory, trashService: TrashService
  , pageBodyChannelFactory: PageBodyChannel.Factory, encryption: Encryption.Factory, pageTrack: PageTrack
  , pageLock: PageLock.Impl = new PageLock.Impl)(
    implicit conf: RepoConfig, ex: ExecutionContext) extends PageModifier with Logging {

  /**
   * Pairs every chunk with an empty path, which makes rewriteBody read from the page's own files.
   * The result pairs the new meta with (test outcome, bytes freed compared with the old files).
   */
  override def update(
      id: Int,
      chunks: Seq[ChunkHeader],
      ppp: ChunkReader.PostReadProcessor,
      postModificationTest: PagePostModificationTest,
      rewriteContent: Boolean
  ): (PageMetaInfoV1, (Option[Boolean], Option[Long])) = {
    val rewriter = new RewritePage(
      id,
      chunks.map(x => (x,"")),
      repairFlag = false,
      oldPagesFix = false,
      rewriteContent,
      ppp,
      postModificationTest
    )
    // postModificationTest may be null; it is dereferenced only after the null check, and
    // runWithCheck is chosen only when the test exists and is active.
    try if (postModificationTest != null && postModificationTest.isActiveOnCreationAndGC) rewriter.runWithCheck() else rewriter.run()
    finally {
      // Runs even when the rewrite throws, so appenders and channels are closed and the temp files
      // removed.
      rewriter.close()
    }
  }

  /**
   * Repair mode: the old files are deleted rather than trashed and no trash copy is made. The
   * freed-bytes value is then always None, so only the test outcome is returned.
   */
  def updateAndRemove(
    id: Int
  , chunks: Seq[(ChunkHeader,String)]
  , ppp: ChunkReader.PostReadProcessor
  , postModificationTest: PagePostModificationTest
  , oldPagesFix: Boolean = false
  ): (PageMetaInfoV1, Option[Boolean]) = {
    val rewriter = new RewritePage(
      id,
      chunks,
      repairFlag = true,
      oldPagesFix,
      rewriteContent = true,
      ppp,
      postModificationTest
    )
    try {
      // Uses the same choice between runWithCheck and run as update.
      val res = if (postModificationTest != null && postModificationTest.isActiveOnCreationAndGC) rewriter.runWithCheck() else rewriter.run()
      (res._1, res._2._1)
    } finally
      rewriter.close()
  }

  /**
   * Both files get the same trash timestamp; the result is the sum of what movePageToTrash reports
   * for body and content.
   */
  override def delete(id: Int): Long = {
    val now = System.currentTimeMillis()
    trashService.movePageToTrash(id, "pgc", now) +
      trashService.movePageToTrash(id, "pg", now)

  }

  /**
   * Sum of what deletePageWithoutMovingToTrash reports for the content and body files.
   */
  override def deleteWithoutMovingToTrash(id: Int): Long = {
    trashService.deletePageWithoutMovingToTrash(id, "pgc") +
      trashService.deletePageWithoutMovingToTrash(id, "pg")
  }

  /**
   * Touches the page through the content loader and the body channel factory.
   */
  override def touch(id: Int): Unit = {
    loader.touch(id)
    pageBodyChannelFactory.touch(id)
  }

  /**
   * Always true, for every id.
   */
  override def isPageRetentionPeriodExpired(id: Int): Boolean = true

  /**
   * Returns the bytes removed and lowers PagesDirTracker by them. A missing file, or one still
   * present after delete, yields 0 and leaves the tracker unchanged.
   */
  private def deleteFile(id: Int, suffix: String): Long = {
    val origin = conf.pageDir.resolve(s"$id.$suffix")
    if (Files.exists(origin)) {
      val size = Files.size(origin)
      Files.delete(origin)

      // Rechecks existence so the tracker is only reduced when the file is really gone.
      if (Files.exists(origin)){
        logger.warn("Page p:{} is still exist in /pages after deletion try", id)
        0
      }else {
        PagesDirTracker.minus(size)
        size
      }
    } else {
      0
    }
  }

  /**
   * Single-use worker: build it, call run or runWithCheck once, then close. The three maps are
   * keyed by source body path, where "" means the page's own files.
   */
  private class RewritePage(
    pageId: Int, chunks: Seq[(ChunkHeader,String)]
  , repairFlag: Boolean, oldPagesFix: Boolean, rewriteContent: Boolean, ppp: ChunkReader.PostReadProcessor, postModificationTest: PagePostModificationTest
  ) {

    /**
     * One digest per rewrite; digest() resets it, so consecutive hashOf calls are independent.
     */
    val md: MessageDigest = MessageDigest.getInstance("SHA-1") // only content hashes within loops.
    def hashOf(buffer: BBuffer): Hash = { md.update(buffer); Hash(md.digest) }

    /**
     * Shared by the temp file names, the trash timestamps and the meta times, so every file of one
     * rewrite carries the same stamp.
     */
    val now: Long = System.currentTimeMillis()
    val bodyTmp: Path = conf.tmpPagesDir.resolve(s"$pageId.pg.tmp.$now")
    val contTmp: Path = conf.tmpPagesDir.resolve(s"$pageId.pgc.tmp.$now")
    /**
     * Caches let chunk groups from the same source file reuse one channel, content and ReEncrypt.
     */
    val pages = scala.collection.mutable.Map.empty[String,PageBodyChannel]
    val reEncr = scala.collection.mutable.Map.empty[String,ReEncrypt]
    val pageContents = scala.collection.mutable.Map.empty[String,PageContent]

    /**
     * Collects appenders and channels so close() releases them even after a failure.
     */
    val res = new CloseableResources()

    /**
     * Readers waiting for the page wait while its files are swapped.
     */
    private def swapping[T](swap: => T): T = {
      // Unlocks in finally so an exception during the swap cannot leave the page locked.
      pageLock.lock(pageId)
      try swap finally pageLock.unlock(pageId)
    }

    /**
     * Errors are only logged. After a successful swap the temp files have already moved, so the
     * deleteIfExists calls find nothing.
     */
    def close(): Unit = {
      try {
        res.close()
        Files.deleteIfExists(bodyTmp)
        Files.deleteIfExists(contTmp)
      } catch {
        case t: Throwable =>
          logger.warn("Error during resource closing and tmp page files clean up. Page p: {}. Error: {}", pageId, t.toString)
      }
    }

    /**
     * Steps: start the trash copy, rewrite body then content into temp files, wait for the copy,
     * then swap under the lock.
     */
    def run(): (PageMetaInfoV1, (Option[Boolean], Option[Long])) = {
      val size = chunks.size
      // The trash copy runs on the execution context in parallel with the rewrite; repair mode
      // skips it with an already-completed future.
      val copyingFuture = if (!repairFlag) {
        //Copying to trash
        Future.sequence(Seq(
          Future(trashService.copyPageToTrash(pageId, "pg", now)),
          Future(trashService.copyPageToTrash(pageId, "pgc", now))
        ))
      } else {
        Future.successful(Seq.empty)
      }

      // No-op consumers here; the factory's real consumers are notified only after the swap in
      // handleTmpMove.
      val appenders = factory.createForModifying(pageId, bodyTmp, contTmp, NoopConsumer, NoopConsumer)
      // Registered so that a failure before the explicit close still flushes and closes both
      // appenders.
      res.append(appenders.body)({ (x: PageBodyAppender) => x.close(true) })
      res.append(appenders.content)({ (x: PageContentAppender) => x.close(true) })

      // Returns the headers produced by the body appender, which carry the new flags and
      // positions.
      val updated = rewriteBody(appenders.body)

      val contentSum = rewriteCont(updated, size, appenders.content)
      val bodySum = appenders.body.close(flush = true)

      // Removes the old file first, then moves the temp file atomically and adds the new size to
      // the tracker. If the move throws, the removed size is added back before rethrowing.
      def tmpMove(source: Path, target: Path, isPgc: Boolean): (Path, Long) = {
        val suffix = if (isPgc) "pgc" else "pg"
        val deletedSize = if (repairFlag) deleteFile(pageId, suffix) else trashService.movePageToTrash(pageId, suffix, now)
        try {
          val res = (Files.move(source, target, ATOMIC_MOVE, REPLACE_EXISTING), deletedSize)
          if (isPgc) {
            PagesDirTracker.plus(contentSum.writtenBytes)
          } else {
            PagesDirTracker.plus(bodySum.size)
          }
          res
        } catch {
          case t: Throwable =>
            logger.error("Unexpected error during tmp page p:{}.{} move to /pages. Error: {}", pageId, suffix, t.toString)
            PagesDirTracker.plus(deletedSize)
            throw t
        }
      }

      // Swaps body before content. Freed bytes = old minus new; for example an old pg of 1000 and
      // pgc of 200 replaced by 700 and 150 gives Some(350). It is negative when the page grew.
      def handleTmpMove(): (PageMetaInfoV1, (Option[Boolean], Option[Long])) = {
        val (newPgPath, sizeOfDeletedPg) = tmpMove(bodyTmp, conf.pageBodyPath(pageId), isPgc = false)
        val (newPgcPath, sizeOfDeletedPgc) = tmpMove(contTmp, conf.pageContentPath(pageId), isPgc = true)
        val sizeOfDeletedData = if (!repairFlag) {
          val oldSum = sizeOfDeletedPg + sizeOfDeletedPgc
          val newSum = Files.size(newPgPath) + Files.size(newPgcPath)
          Some(oldSum - newSum)
        } else None
        factory.pageBodyConsumer.accept(pageId)
        factory.pageContentConsumer.accept(pageId)
        (PageMetaInfoV1(pageId, None, PageContentMeta(pageId, contentSum.currentPassHash, Some(contentSum.chunks), contentSum.writtenBytes, Instant.ofEpochMilli(now)), PageBodyMeta(pageId, bodySum.size, Instant.ofEpochMilli(now))), (None, sizeOfDeletedData))
      }

      // If pageTrack holds the page, nothing is swapped and Some(false) is returned; close() then
      // discards the temp files. Otherwise the trash copy is awaited for up to gcPageCopyTimeout
      // seconds, and a timeout or failure ends in fail with PageCopyExceptionDuringUpdate.
      if (!pageTrack.contains(pageId)) {
        Try(Await.result(copyingFuture, conf.gcPageCopyTimeout.seconds)) match {
          case Failure(ex) => fail(s"Copying to trash for p:$pageId is failed", PageCopyExceptionDuringUpdate, ex)
          case Success(_) => swapping(handleTmpMove())
        }
      } else (PageMetaInfoV1(pageId, None, PageContentMeta(pageId, contentSum.currentPassHash, Some(contentSum.chunks), contentSum.writtenBytes, Instant.ofEpochMilli(now)), PageBodyMeta(pageId, bodySum.size, Instant.ofEpochMilli(now))), (Some(false), None))

    }

    /**
     * Same flow as run, except the swap also requires the post-modification test to pass. A
     * successful swap reports Some(true) and a check time of Instant.now.
     */
    def runWithCheck(): (PageMetaInfoV1, (Option[Boolean], Option[Long])) = {
      val size = chunks.size
      val copyingFuture = if (!repairFlag) {
        //Copying to trash
        Future.sequence(Seq(
          Future(trashService.copyPageToTrash(pageId, "pg", now)),
          Future(trashService.copyPageToTrash(pageId, "pgc", now))
        ))
      } else {
        Future.successful(Seq.empty)
      }

      val appenders = factory.createForModifying(pageId, bodyTmp, contTmp, NoopConsumer, NoopConsumer)
      res.append(appenders.body)({ (x: PageBodyAppender) => x.close(true) })
      res.append(appenders.content)({ (x: PageContentAppender) => x.close(true) })

      val updated = rewriteBody(appenders.body)

      val contentSum = rewriteCont(updated, size, appenders.content)
      val bodySum = appenders.body.close(flush = true)

      def tmpMove(source: Path, target: Path, isPgc: Boolean): (Path, Long) = {
        val suffix = if (isPgc) "pgc" else "pg"
        val deletedSize = if (repairFlag) deleteFile(pageId, suffix) else trashService.movePageToTrash(pageId, suffix, now)
        try {
          val res = (Files.move(source, target, ATOMIC_MOVE, REPLACE_EXISTING), deletedSize)
          if (isPgc) {
            PagesDirTracker.plus(contentSum.writtenBytes)
          } else {
            PagesDirTracker.plus(bodySum.size)
          }
          res
        } catch {
          case t: Throwable =>
            logger.error("Unexpected error during tmp page p:{}.{} move to /pages. Error: {}", pageId, suffix, t.toString)
            PagesDirTracker.plus(deletedSize)
            throw t
        }
      }

      def handleTmpMove(): (PageMetaInfoV1, (Option[Boolean], Option[Long])) = {
        val (newPgPath, sizeOfDeletedPg) = tmpMove(bodyTmp, conf.pageBodyPath(pageId), isPgc = false)
        val (newPgcPath, sizeOfDeletedPgc) = tmpMove(contTmp, conf.pageContentPath(pageId), isPgc = true)
        val sizeOfDeletedData = if (!repairFlag) {
          val oldSum = sizeOfDeletedPg + sizeOfDeletedPgc
          val newSum = Files.size(newPgPath) + Files.size(newPgcPath)
          Some(oldSum - newSum)
        } else None
        factory.pageBodyConsumer.accept(pageId)
        factory.pageContentConsumer.accept(pageId)
        (PageMetaInfoV1(pageId, Some(Instant.now), PageContentMeta(pageId, contentSum.currentPassHash, Some(contentSum.chunks), contentSum.writtenBytes, Instant.ofEpochMilli(now)), PageBodyMeta(pageId, bodySum.size, Instant.ofEpochMilli(now))), (Some(true), sizeOfDeletedData))
      }

      // The test sees the temp content and body paths. It runs only when the page is absent from
      // pageTrack, since && short-circuits.
      if (!pageTrack.contains(pageId)
        && postModificationTest.run(pageId, PagePostModificationTest.ModificationTest, doNotMarkAsCorrupted = false, contTmp.toString, bodyTmp.toString)) {
        Try(Await.result(copyingFuture, conf.gcPageCopyTimeout.seconds)) match {
          case Failure(ex) => fail(s"Copying to trash for p:$pageId is failed", PageCopyExceptionDuringUpdate, ex)
          case Success(_) => swapping(handleTmpMove())
        }
      } else (PageMetaInfoV1(pageId, None, PageContentMeta(pageId, contentSum.currentPassHash, Some(contentSum.chunks), contentSum.writtenBytes, Instant.ofEpochMilli(now)), PageBodyMeta(pageId, bodySum.size, Instant.ofEpochMilli(now))), (Some(false), None))
    }

    /**
     * Groups chunks into runs of consecutive ids from the same path and returns the largest run
     * size along with the runs. Example: ids 3,4,7 all with path "" give [3,4] and [7] with max 2;
     * ids 3,4 where 4 has another path give [3] and [4].
     */
    private def splitChunks(chunks: Seq[(ChunkHeader,String)]): (Int, List[(ListBuffer[ChunkHeader],String)]) = {
      var max = 0
      val list = ListBuffer.empty[(ListBuffer[ChunkHeader],String)]
      var cur = ListBuffer.empty[ChunkHeader]
      var currentPath: String = null

      @inline def checkCur(): Unit = {
        if (cur.size > max) max = cur.size
        list.addOne((cur,currentPath))
      }

      for { (chunk, pageBodyPath) <- chunks } {
        if (currentPath == null) {
          currentPath = pageBodyPath
          cur.addOne(chunk)
        } else if (!cur.isEmpty) {
          if (cur.last.id + 1 == chunk.id && pageBodyPath == currentPath) {
            cur.addOne(chunk)
          } else if (cur.nonEmpty){
            checkCur()
            cur = ListBuffer.empty[ChunkHeader]
            currentPath = pageBodyPath
            cur.addOne(chunk)
          }
        } else {
          cur.addOne(chunk)
        }
      }
      // Flushes the last open run, which the loop never closes itself.
      checkCur()
      (max, list.toList)
    }

    /**
     * Rewrites every chunk into the temp body file and returns the new headers in input order.
     */
    private def rewriteBody(bodyAppender: PageBodyAppender): ListBuffer[ChunkHeader] = {
      // reads one chunk, reloading the reader until its bytes are available
      def readChunk(chunk: ChunkHeader, estimated: Int, reencrypt: ReEncrypt, content: PageContent, page: PageBodyChannel): AppendChunk = {
        // Opens a reader sized to this chunk's bytes on the page plus header and flags, then retries.
        if (page.reader == null) {
          page.updateReader(chunk, 0, Some(chunk.flags.bytesOnPage(chunk.bytesInData) + PageBodyHeaderAndFlagsSize))
          return readChunk(chunk, estimated, reencrypt, content, page)
        }
        // Here the flags are read from the page bytes rather than taken from the header. Each
        // prepare step that lacks bytes releases the reader and retries from scratch.
        if (oldPagesFix) {
          if (!page.reader.prepareFlags(chunk)) {
            page.releaseReader()
            return readChunk(chunk, estimated, reencrypt, content, page)
          }
          val flags = page.reader.flags(chunk)
          if (!page.reader.prepareBody(chunk, flags)) {
            page.releaseReader()
            return readChunk(chunk, estimated, reencrypt, content, page)
          }
          // Keeps compression and on-page size, and switches the cipher to whatever newestCipher
          // selects now.
          val updatedFlags = ChunkFlags.create(flags.compression, newestCipher(), flags.bytesOnPage(chunk.bytesInData))

          require(page.reader.prepareBody(chunk, flags), s"Not sufficient bytes for chunk body $pageId:${chunk.id}")
          val body = page.reader.body(chunk, flags)
          // When ppp is set, the decoded body must match the header's size and SHA-1 hash. It
          // works on a duplicate so the original body's position is untouched for re-encryption.
          if (ppp != null) {
            val b = ppp.process(pageId, chunk, chunk.bytesInData, body.duplicate(), content.passHash, checkHash = true)
            require(b.remaining == chunk.bytesInData, s"Chunk p:$pageId c:${chunk.id} - wrong body size ${b.remaining}/${chunk.bytesInData}")
            val hash = hashOf(b)

            require(chunk.hash.equalsTo(hash), s"Chunk p:$pageId c:${chunk.id} - illegal hash found for append operation. Expected ${chunk.hash.string()}, found ${hash.string()}")
            b.clear()
          }
          AppendChunk(chunk.hash, updatedFlags, chunk.bytesInData, reencrypt(body, chunk.hash))
        } else {

          // Trusts the flags stored in the header.
          if (!page.reader.prepareBody(chunk, chunk.flags)) {
            page.releaseReader()
            return readChunk(chunk, estimated, reencrypt, content, page)
          }

          val updatedFlags = ChunkFlags.create(chunk.flags.compression, newestCipher(), chunk.flags.bytesOnPage(chunk.bytesInData))

          val body = page.reader.body(chunk, chunk.flags)
          if (ppp != null) {
            val b = ppp.process(pageId, chunk, chunk.bytesInData, body.duplicate(), content.passHash, checkHash = true)
            require(b.remaining == chunk.bytesInData, s"Chunk p:$pageId c:${chunk.id} - wrong body size ${b.remaining}/${chunk.bytesInData}")
            val hash = hashOf(b)

            require(chunk.hash.equalsTo(hash), s"Chunk p:$pageId c:${chunk.id} - illegal hash found for append operation. Expected ${chunk.hash.string()}, found ${hash.string()}")
            b.clear()
          }
          AppendChunk(chunk.hash, updatedFlags, chunk.bytesInData, reencrypt(body, chunk.hash))
        }

      }
      // The run sizes are not needed here.
      val (_, groupedChunks) = splitChunks(chunks)
      var page: PageBodyChannel = null
      var reEncrypt: ReEncrypt = null
      var content: PageContent = null
      val updated = ListBuffer.empty[ChunkHeader]
      // For each run, reuse the cached channel, content and ReEncrypt for its path, or open them
      // on first use.
      for { (groupChunks,path) <- groupedChunks } {
        var estimated = groupChunks.size
        if (pages.contains(path)) {
          page = pages(path)
          reEncrypt = reEncr(path)
          content = pageContents(path)
        } else {
          // An empty path uses the page's own files; otherwise the given body file and its content
          // sibling are used.
          page = if (path.isEmpty) pageBodyChannelFactory.open(pageId) else pageBodyChannelFactory.openWithPath(pageId, path)
          // For example "dir/5.pg" becomes "dir/5.pgc".
          val contentPath =  path.replace(".pg", ".pgc") // content file next to the given body file
          content = if (path.isEmpty) loader.load(pageId) else loader.loadWithPath(pageId, contentPath)
          reEncrypt = new ReEncrypt(content)
          pages.put(path, page)
          reEncr.put(path, reEncrypt)
          pageContents.put(path, content)
          // Registered so the channel is closed even if a later chunk fails.
          res.append(page)
        }

        for { c <- groupChunks } {
          // Releasing before and after each read gives every chunk a reader sized for that chunk
          // alone.
          if (page.reader != null) page.releaseReader()
          val app = readChunk(c, estimated, reEncrypt, content, page)
          // appendWithId keeps the chunk's original id in the rewritten page.
          updated.addOne(bodyAppender.appendWithId(c.id, app))
          estimated = estimated - 1
          page.releaseReader()
        }
        page.releaseReader()
      }

      page = null
      // All source channels are closed only once every run has been read, because later runs may
      // reuse a cached channel.
      pages.foreach(x => x._2.close())
      pages.clear()
      updated
    }

    /**
     * Appends the new headers and closes the content appender with a flush. A count other than the
     * number of requested chunks fails the require; for example 12 requested and 11 written throws
     * IllegalArgumentException.
     */
    private def rewriteCont(chunks: Iterable[ChunkHeader], size: Int, pageContentAppender: PageContentAppender): ContentSummary = {
      for { chunk <- chunks } pageContentAppender.append(chunk)
      val summary = pageContentAppender.close(flush = true)
      val n = summary.chunks
      require(n == size, s"Rewrite $pageId content: expected $size, found $n")
      summary
    }

    /**
     * AES when a current pass hash is configured; otherwise no cipher.
     */
    private def newestCipher(): ChunkCipher = encryption.currentPassHash match {
      case Some(_) => AesCipher
      case None => NoCipher
    }

  }

  /**
   * One instance per source content file. It decides once, lazily, whether that file's pass hash
   * differs from the current one.
   */
  private class ReEncrypt(content: PageContent) {

    /**
     * Re-encryption is skipped only when both hashes are equal or both are absent. A switch either
     * way, for example from Some(old) to None, requires it.
     */
    @inline private def isReEncryptionNeeded: Boolean = (encryption.currentPassHash, content.passHash) match {
      case (Some(h1), Some(h2)) if h1.equalsTo(h2) => false
      case (None, None) => false
      case _ => true
    }

    /**
     * Decryptor for sources written without a pass hash.
     */
    private lazy val noCipher = Encryption.decryptionInstance(Array.empty, NoCipher)
    private lazy val encrypt = encryption.createEncryption()
    private lazy val reEncryptionNeeded = isReEncryptionNeeded

    /**
     * Returns the same buffer when no change is needed. Otherwise it decrypts with the source's
     * pass hash, or with no cipher, then encrypts with the current encryption using the chunk
     * hash.
     */
    @inline def apply(body: BBuffer, chunkHash: Hash): BBuffer = {
      if (!reEncryptionNeeded) return body
      val decrypt = content.passHash match {
        case Some(h) => encryption.createDecryption(h, AesCipher)
        case None => noCipher
      }
      encrypt(decrypt(body, chunkHash), chunkHash)
    }

  }
}
