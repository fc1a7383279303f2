package de.dorrora.si3.dedup.fsck

import com.typesafe.scalalogging.Logger
import de.dorrora.si3.common.Errors.RequirementsFailed
import de.dorrora.si3.common.{Hash, Logging, ServerException, fail, richerLongWrapper}
import de.dorrora.si3.common.Execs.syncEc
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.chunk.{ChunkHeader, ChunkReader}
import de.dorrora.si3.connector.api.page.PageBodyChannel.Factory
import de.dorrora.si3.connector.api.page._
import de.dorrora.si3.common.require
import de.dorrora.si3.dedup.fsck.AsyncPageConsistencyCheck.Result

import java.nio.file.Files
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.CompletionException
import scala.annotation.tailrec
import scala.collection.mutable.ListBuffer
import scala.concurrent.duration.DurationInt
import scala.concurrent.{Await, Future}
import scala.util.{Failure, Try}
import scala.util.control.NonFatal

trait AsyncPageConsistencyCheck {
  /**
   * check one page
   *
   * @param pageId         page working on
   * @param isDeep         should a deep page check be executed or may a shallow one be sufficient?
   * @param isRegular      is it a regular check ("can all pages be read?" without it's a thorough one, verifying checksums) ?
   * @param lastSuccessful last successful check execution
   * @return whether the page was intact or not
   */
  def run(pageId:Int, isDeep:Boolean=false, isRegular: Boolean, lastSuccessful: Instant, retryAttempt:Boolean ):Result
}

object AsyncPageConsistencyCheck {
  sealed trait Result

  object Result {
    case object OK extends Result {
      /**
       * Values are -1 before any run sets them, 0 after a fast check, 1 after a full check and 2
       * after a deep check. The object is shared, so it holds whatever the last run wrote.
       */
      var checkingMode: Short = -1
      var timeForPageProcessing: Long = 0L
    }
    case object CorruptedChunks extends Result {
      var checkingMode: Short = -1
      var timeForPageProcessing: Long = 0L
    }
    case object PageMissing extends Result
    case object PageContentMissing extends Result
    case object PageBodyMissing extends Result
    case object UnexpectedError extends Result
    case object S3PageCompletionException extends Result
  }

  class Impl
  (
    pageContentLoader: PageContentLoader,
    pageLock         : PageLock,
    pageTrack        : PageTrack,
    pageBodyReader   : Factory,
    pageUpdater      : PageUpdater,
    ppp              : ChunkReader.PostReadProcessor,
    pageCorruptionStore: PageCorruptionsStore,
    pageFilesTracker: PageFilesTracker,
    postModificationTest   : PagePostModificationTest
  )
  (implicit conf:RepoConfig) extends AsyncPageConsistencyCheck {

    private val logger: Logger = Logging.newLogger("PCCK")

    /**
     * check one page
     *
     * @param pageId     id of the page to work on
     * @param isDeep     should a deep page check be executed or may a shallow one be sufficient?
     * @param isRegular  is it a regular check ("can all pages be read?" without it's a thorough one, verifying checksums) ?
     * @param lastSuccessful last successful check execution
     * @return one out of OK, CorruptedChunks, PageMissing, PageContentMissing, PageBodyMissing, UnexpectedError, S3PageCompletionException
     */
    override def run(pageId: Int, isDeep:Boolean, isRegular: Boolean, lastSuccessful: Instant, retryAttempt:Boolean): Result = {
      val start = System.currentTimeMillis()

      // Paired with unlockPage in the outer finally, which runs on every return and exception
      // path.
      pageTrack.consume(pageId, PageTrackTask.PCCK) // we start our work on this page
      try {
        // The page is treated as intact when the GC deleted it or a backup session still writes
        // it, since its files may legitimately be absent or incomplete.
        if (pageTrack.isDeleted(pageLock.waitForPage(pageId))) {
          logger.warn("Check of page p:{} has not been ran. Page was deleted by GC after start of PCCK", pageId)
          Result.OK
        } else if(pageTrack.stillWriting(pageId)) {
          logger.info("Check of page p:{} has not been ran. Page is still opened during backup session", pageId)
          Result.OK
        }else {
          // Metadata is reloaded from the page files and compared below against the stored copy.
          val updatedMeta = pageFilesTracker.loadPageMetaData(pageLock.waitForPage(pageId))
          val hasContent = updatedMeta != null && updatedMeta.pgcMeta != null
          val hasBody = updatedMeta != null && updatedMeta.pgMeta != null
          if (!hasContent && !hasBody) {
            logger.warn("Check of page p:{} has not been ran. Page files do not exist.", pageId)
            if(pageTrack.isDeleted(pageId)) {
              logger.warn("Check of page p:{} has not been ran. Page was deleted by GC after start of PCCK", pageId)
              Result.OK
            } else
              Result.PageMissing
          } else if (!hasContent) {
            logger.warn("Check of page p:{} has not been ran. Page content file not found. Stored page meta: {}", pageId, updatedMeta)
            // The freshly loaded metadata is recorded even though the check cannot go on.
            pageFilesTracker.updatePageMeta(updatedMeta)
            if (pageTrack.isDeleted(pageId)) {
              logger.warn("Check of page p:{} has not been ran. Page was deleted by GC after start of PCCK", pageId)
              Result.OK
            } else
              Result.PageContentMissing
          }
          else if (!hasBody) {
            logger.error("Page body file for page p:{} not found, however page content is present! Stored page meta: {}", pageId, updatedMeta)
            pageFilesTracker.updatePageMeta(updatedMeta)
            if(pageTrack.isDeleted(pageId)) {
              logger.warn("Check of page p:{} has not been ran. Page was deleted by GC after start of PCCK", pageId)
              Result.OK
            }else
              Result.PageBodyMissing
          } else {
            val stored = pageFilesTracker.getPageMeta(pageId)
            /** we should first try to not open the page files:
             *  a fast check requests neither the page content file nor the page body
             *  */
            if (isFastCheckAllowed(isDeep, isRegular, pageId, stored, updatedMeta)) {
              logger.info(s"Fast check p:$pageId OK. Chunks: ${updatedMeta.pgcMeta.chunks.get}, Size: ${updatedMeta.pgMeta.size} bytes. ${dur(start)}")
              Result.OK.checkingMode = 0
              Result.OK.timeForPageProcessing = System.currentTimeMillis() - start
              Result.OK
            } else {
              /** reaching this block the fast check is not applicable */
              val body: PageBodyChannel = pageBodyReader.open(pageLock.waitForPage(pageId))
              try {
                val content: PageContent = getPageContentWithCloudConsistencyCheck(pageId, pageContentLoader)
                /** it's our first check ever, the old was not checked before, or the old store has to be checked fully */
                val storedMetaDataAbsence: Boolean =
                  // && binds tighter than ||, so an empty stored chunk list forces a deep check
                  // only while traffic economy mode is off.
                  stored == null || !stored.wasAlreadyCheckedBefore || !pageFilesTracker.isTrafficEconomyModeOn && stored.pgcMeta.chunks.isEmpty
                /** disk: the metadata of the old store differs from the new one;
                 *  otherwise: the stored page was not checked before its upload */
                val connectorBasedCheck: Boolean =
                  if (conf.connectorType == "disk") stored == null || !stored.isMetaDataEqual(updatedMeta)
                  else stored == null || !stored.isCheckedBeforeUpload(conf.maxUploadingDelay)
                /** this variable is checked if it's true, the deep check is applied */
                val isDeepRequired: Boolean = isDeep || storedMetaDataAbsence || connectorBasedCheck
                // A deep check is forced by the caller, by missing or unchecked stored metadata,
                // or when the stored metadata no longer matches.
                checkContent(start, content, body, isDeepRequired, updatedMeta)
              } finally {
                /** close each opened stream */
                body.close()
              }
            }
          }
        }
      } catch {
        // An old-format content file is converted first, and then the whole check is run again.
        // The nested run does its own consume and unlock before this call's finally unlocks once
        // more.
        case NonFatal(e) if e.getMessage != null && e.getMessage.contains(s"$PageContentMagicOld") =>
          logger.warn("Store contains not updated page p:{}. Updating...", pageId)
          pageUpdater.updateSingle(pageId)
          /** do the pcck check again */
          run(pageId, isDeep, isRegular, lastSuccessful, retryAttempt)
        // Case order matters. A ServerException on a deleted page is OK before the updated check
        // is tried, and non-server errors fall through to the generic cases below.
        case e: ServerException if pageTrack.isDeleted(pageId) =>
          /** this is the case if the page was deleted during the check */
          logger.error("Check p:{} has not been ran. Page was deleted by GC after start of PCCk", pageId)
          Result.OK
        case e: ServerException if pageTrack.isUpdated(pageId) =>
          /** this is the case if the page was updated during the check */
          logger.warn("Check of page p:{} has not been ran. Page is updating by GC...", pageId)
          Result.OK
        // The first attempt reports S3PageCompletionException, and only a retry attempt turns the
        // same error into UnexpectedError.
        case e:CompletionException =>
          logger.warn("Completion exception during check of page p:{}. Error: {}", pageId, e.getMessage)
          if (retryAttempt) Result.UnexpectedError
          else Result.S3PageCompletionException
        case e: Throwable =>
          /** the page may have been deleted by the GC meanwhile */
          if(pageTrack.isDeleted(pageId)) Result.OK
          else if(e.getMessage != null && e.getMessage.contains("Connection refused")) {
            logger.error(s"Unexpected error during check of page p:{}. {}. Connection to remote store refused!", pageId, dur(start))
            if (retryAttempt) Result.UnexpectedError
            else Result.S3PageCompletionException
          }else if(e.getMessage != null && e.getMessage.contains("CompletionException")) {
            logger.warn("Completion exception during check of page p:{}. Error: {}", pageId, e.getMessage)
            if (retryAttempt) Result.UnexpectedError
            else Result.S3PageCompletionException
          }else {
            logger.error(s"Unexpected error during check of page p:$pageId. ${dur(start)}", e)
            Result.UnexpectedError
          }
      } finally {
        pageTrack.unlockPage(pageId, PageTrackTask.PCCK)
      }
    }

    private def getPageContentWithCloudConsistencyCheck(pageId: Int, pageContentLoader: PageContentLoader) = {
      // Only s3 and azureblob keep a remote copy to compare against, and other connectors read
      // just the local file.
      if (conf.connectorType != "s3" && conf.connectorType != "azureblob")
        pageContentLoader.load(pageLock.waitForPage(pageId))
      else {
        val cloud = if(pageContentLoader.hasPage(pageId, remote = true)) pageContentLoader.load(pageLock.waitForPage(pageId), getLocal = false) else null
        val local = if(pageContentLoader.hasPage(pageId, true)) pageContentLoader.load(pageLock.waitForPage(pageId)) else null
        // Both copies exist and are equal, so no download is needed.
        if ((local != null && cloud != null) && (local == cloud)) {
          /** they both are fine and identical */
          local
        }else if(local == null && cloud != null) {
          /** download cloud to local and check if it was downloaded fine */
          logger.info("Local pgc file of page p:{} is missing. Downloading latest pgc file from remote to synchronize files...", pageId)
          // The download goes to the cache. If it is missing or differs from the remote copy, the
          // remote copy read with getLocal = false is used.
          val downloadedPgc = pageContentLoader.download(pageLock.waitForPage(pageId), replace = true)
          downloadedPgc match {
            case Some(value) =>
              if (cloud == value) {
                value
              }else {
                logger.warn("Local and remote pgc file of page p:{} are different. Remote file will be used for page consistency check!", pageId)
                cloud
              }
            case None =>
              logger.error("Unexpected error occurs during page p:{} content file downloading. Corresponding page is missing or cannot be downloaded now!", pageId)
              cloud
          }
        }else if (local != null && cloud != null && local != cloud) {
          /** download cloud page content file during page consistency check: content files are different */
          logger.warn("Local and remote pgc file of page p:{} are different. Downloading latest pgc file from remote to synchronize files...", pageId)
          val downloadedPgc = pageContentLoader.download(pageLock.waitForPage(pageId), replace = true)
          downloadedPgc match {
            case Some(value) =>
              if (cloud == value) value
              else {
                logger.warn("Local and remote pgc file of page p:{} are different. Remote file will be used for page consistency check!", pageId)
                cloud
              }
            case None =>
              logger.error("Unexpected error occurs during page p:{} content file downloading. Corresponding page is missing or cannot be downloaded now!", pageId)
              cloud
          }
        }else if(local == null || cloud != null) {
          /** both page's content files are missing */
          logger.error("Unexpected error during page p:{} contents synchronization check. Both local and remote files are missing!", pageId)
          fail("Page content files are missing")
        } else {
          logger.info("Remote pgc file of page p:{} is not uploaded yet. Check will be performed using local file...", pageId)
          local
        }
      }
    }

    /**
     * True only when the caller asked for neither a deep nor a regular check and the page is not
     * marked as corrupted or better-to-check. The stored metadata must also show a previous check
     * with a known chunk list.
     */
    private def isFastCheckAllowed(isDeep:Boolean, isRegular: Boolean, pageId: Int, stored: PageMetaInfoTrait, updatedMeta: PageMetaInfoTrait):Boolean = {
      /** stored values are matching with the new ones */
      val connectorBasedCheck =
        if (conf.connectorType == "disk"){
          stored != null && stored.isMetaDataEqual(updatedMeta)
        }else if (conf.connectorType == "s3" || conf.connectorType == "azureblob") {
          // Cloud connectors additionally require the local content file to exist with the size
          // recorded in the fresh metadata.
          stored != null && stored.isCheckedBeforeUpload(conf.maxUploadingDelay) &&
            Files.exists(conf.pageContentPath(pageId)) &&
            Files.size(conf.pageContentPath(pageId)) == updatedMeta.pgcMeta.size
        }else {
          stored != null && stored.isCheckedBeforeUpload(conf.maxUploadingDelay)
        }
      (!isDeep
        && !isRegular
        && !pageCorruptionStore.corruptedOrBetterToCheckContains(pageId)
        && stored != null /** the least check if the value is stored in the map, */
        && connectorBasedCheck
        && stored.wasAlreadyCheckedBefore /** the old was already checked before */
        && stored.pgcMeta != null
        && stored.pgcMeta.chunks.isDefined)
    }

    /**
     * @param start              start time -> for log statistics
     * @param content            a page content file object
     * @param pageBodyReader     opened page body file: already cut header
     * @param isDeepCheck        boolean which determines if the checkDeep was requested
     * @param pageMeta           meta data information of the current page
     */
    private def checkContent(start:Long, content: PageContent, pageBodyReader: PageBodyChannel, isDeepCheck:Boolean, pageMeta: PageMetaInfoTrait):Result = {
      // local function
      def readFlags(chunk: ChunkHeader) =
        // Reads only the header and flags, not the body. A flags mismatch yields a Failure inside
        // the future instead of throwing.
        pageBodyReader.getReader(chunk, 0, Some(PageBodyHeaderAndFlagsSize)) map { reader =>
          if(reader.prepareFlags(chunk)) {
            val flags = reader.flags(chunk)
            Try {
              require(chunk.flags == flags, s"Chunk ${content.id}:${chunk.id}. Illegal flags found")
            }
          }
          else fail("Flags of the chunk should be already prepared?")
        }

      @tailrec
      def readChunks(pageId: Int, chunk: ChunkHeader, expected:Int, customLength: Int, reader: PageBodyReader): Unit = reader match {
        // No reader is attached yet, so one is created for this chunk and the call is retried with
        // it.
        case null =>
          pageBodyReader.updateReader(chunk, expected, customLength = Some(customLength))
          readChunks(pageId, chunk, expected, customLength, pageBodyReader.reader)
        case reader if reader.prepareBody(chunk, chunk.flags) =>
          // buffer is already flipped
          val body = reader.body(chunk, chunk.flags)
          // Body bytes go through the post-read processor with verification on, using the page's
          // pass hash, before they are hashed.
          val b = ppp.process(pageId, chunk, chunk.bytesInData, body, content.passHash, checkHash = true)

          // hash it!
          require( b.remaining == chunk.bytesInData,
            s"Chunk p:$pageId c:${chunk.id} - wrong body size ${b.remaining}/${chunk.bytesInData}" )

          // A new digest per chunk, because chunks of different groups are hashed concurrently.
          val md = MessageDigest.getInstance("SHA-1")
          md.update(b)
          val hash = Hash(md.digest())
          // The buffer is cleared so it counts as consumed before the next chunk is read.
          b.clear() // mark as read

          require(chunk.hash equalsTo hash,
            s"Chunk p:$pageId c:${chunk.id} - illegal hash found. Expected ${chunk.hash.string()}, found ${hash.string()}")
        // The current reader cannot supply this chunk's body. Its leftover bytes are logged, it is
        // released, and the chunk is retried with a fresh reader.
        case reader =>
          logger.warn("Chunk p:{} c:{},{}, {}. Not used bytes: {}",  pageId, chunk.id, chunk.bytesInData, chunk.flags.bytesOnPage(chunk.bytesInData), reader.buffer.remaining())
          pageBodyReader.releaseReader()
          readChunks(pageId, chunk, expected, customLength, null)
      }

      def processGroup(group:Vector[ChunkHeader]) = {
        // The read window covers the first chunk's offset through the end of the last chunk's
        // flags and data. For example, first offset 4096 and last offset 8192 holding 1000 bytes
        // on the page gives size = 8192 + PageBodyHeaderAndFlagsSize + 1000 - 4096.
        val firstOffset = group.head.offset
        val last = group.last
        val lastCompleteOffset = last.offset + PageBodyHeaderAndFlagsSize +
          last.flags.bytesOnPage(last.bytesInData)
        val size = lastCompleteOffset - firstOffset
        pageBodyReader.getReader(group.head,0,Some(size)) map { reader =>
          group map { chunk =>
            Try {
              readChunks(pageBodyReader.id, chunk, 0, customLength = size, reader = reader)
            }
          }
        }
      }

      // local function for async run
      def processChunks(chunks:Vector[ChunkHeader]) = {
        val futures: Vector[Future[Any]] =
          // Pages listed as corrupted or better-to-check get full body verification even without a
          // deep request.
          if(isDeepCheck || pageCorruptionStore.corruptedOrBetterToCheckContains(content.id))
            // The deep path reads up to 256 chunks through one shared reader window per group.
            chunks.grouped(256).toVector map processGroup
          else
            chunks map readFlags

        Future.sequence(futures) map { list =>
          list flatMap {
            case group: Vector[_] => group
            case single => Vector(single)
          } count {
            // Only the Try values produced by readFlags or per chunk by processGroup can match here. A failure with code
            // RequirementsFailed counts as one corrupted chunk, and any other failure is rethrown
            // and fails the whole check.
            case Failure(e: ServerException) if e.code == RequirementsFailed => true
            case Failure(e) => throw e
            case _ => false
          }
        }
      }

      /** in economy mode without a deep check only the first and the last chunk are checked */
      var chunks = content.chunks
      if(pageFilesTracker.isTrafficEconomyModeOn && !isDeepCheck) {
        val allChunks = content.chunks
        // With 0 or 1 chunks every chunk is checked, and otherwise only the first and the last
        // are.
        if (allChunks.size >= 2) {
          val buffer = new ListBuffer[ChunkHeader]
          buffer.addOne(allChunks(0))
          buffer.addOne(allChunks.last)
          chunks = buffer.toVector
        }
      }
      // limit the number of chunks read at once
      val errorsFuture = chunks.grouped(conf.maxAsyncRequests / 2).foldLeft(Future.successful(0)) { (previousFuture, chunks) =>
        for {
          previousErrors <- previousFuture
          newErrors <- processChunks(chunks)
        } yield previousErrors + newErrors
      }

      // A timeout here throws out of checkContent and ends in the Throwable case of run. That
      // gives OK if the page was deleted, otherwise UnexpectedError.
      val errors: Int = Await.result(errorsFuture, 30.minutes)

      // don't forget to release buffer
      pageBodyReader.releaseReader()

      // This label names the check mode in the log line only.
      val checkMode =
        if(!isDeepCheck && !pageCorruptionStore.corruptedOrBetterToCheckContains(content.id))
          if (pageFilesTracker.isTrafficEconomyModeOn) "Full selective" else "Full"
        else
          "Deep"

      if (errors == 0) {
        logger.info("{} check p:{} OK. Chunks: {}, Size: {} bytes. {}", checkMode, content.id, content.length, pageBodyReader.size, dur(start): Any)

        /** we should update lastCheckDate here ONLY in case of the successful check ! Otherwise the old time will be
         * overwritten, and we will never perform the fast check */
        val newPageMeta :PageMetaInfoTrait =
          pageMeta.setLastCheckDate(Instant.now())

        pageFilesTracker.updatePageMeta(newPageMeta)
        // Deep checks report mode 2 and full or selective ones mode 1, matching CorruptedChunks
        // below.
        Result.OK.checkingMode = (if (isDeepCheck) 2 else 1).toShort
        Result.OK.timeForPageProcessing = System.currentTimeMillis() - start
        Result.OK
      } else {
        logger.error("Page p:{} contains {} corrupted out of {} total chunks. {}", content.id, errors, content.length, dur(start): Any)
        Result.CorruptedChunks.checkingMode = (if (isDeepCheck) 2 else 1).toShort
        Result.CorruptedChunks.timeForPageProcessing = System.currentTimeMillis() - start
        Result.CorruptedChunks
      }
    }
  private def dur(start:Long):String = s"Check took ${(System.currentTimeMillis() - start).humanDuration}"
  }
}
