/*
 * Verifies a stored page by re-reading every chunk body listed in its content, passing it through
 * the post-read processor and comparing its SHA-1 with the hash in the chunk header. run uses the
 * check type and the two mode flags to decide whether to check at all. runCheck opens the body
 * channel and loads the content, then checkContent walks the chunks, retrying failed reads and
 * counting errors. A failed check returns false and, unless it followed a modification or the
 * caller suppressed it, records the page id in the corruption store.
 */
package de.dorrora.si3.connector.disk.page

import de.dorrora.si3.common._
import de.dorrora.si3.connector.api.chunk.{ChunkHeader, ChunkReader}
import de.dorrora.si3.connector.api.page.PagePostModificationTest._
import de.dorrora.si3.connector.api.page._

import java.security.MessageDigest

class DiskPagePostModificationTest(pageContentLoader: PageContentLoader, pageBodyReader: PageBodyChannel.Factory, ppp: ChunkReader.PostReadProcessor, pageCorruptionStore: PageCorruptionsStore,
                                   isOnlyGCMode: Boolean, disabledOnCreationAndModification: Boolean) extends PagePostModificationTest with Logging {

  /**
   * For CreationTest, doNotMarkAsCorrupted is forced to false, so only a HealthCheck caller can
   * suppress marking. Modification failures are never marked, because runCheck skips marking when
   * isModification is true. Empty paths select the default locations.
   */
  override def run(pageId: Int, checkType: CheckType, doNotMarkAsCorrupted: Boolean, pathToContent: String = "", pathToBody: String = ""): Boolean = {
    checkType match {
      case CreationTest if !isOnlyGCMode && !disabledOnCreationAndModification ⇒
        // in GC-only mode pages are not checked after creation
        runCheck(pageId, isModification = false, pathToContent, pathToBody, doNotMarkAsCorrupted = false)
      case ModificationTest if !disabledOnCreationAndModification ⇒
        runCheck(pageId, isModification = true, pathToContent, pathToBody, doNotMarkAsCorrupted = false)
      // Reached when a guard above rejects the case, e.g. a CreationTest with isOnlyGCMode set:
      // the page is reported as passing without being read.
      case CreationTest | ModificationTest ⇒ true
      case HealthCheck ⇒ runCheck(pageId, isModification = false, pathToContent, pathToBody, doNotMarkAsCorrupted)
    }
  }

  /**
   * The body channel is opened before the content is loaded and is closed in the finally block
   * even if loading or checking throws. Every exception ends as false, and missing content and
   * missing body are logged apart from other failures.
   */
  private def runCheck(pageId: Int, isModification: Boolean, pathToContent: String, pathToBody: String, doNotMarkAsCorrupted: Boolean): Boolean = {
    try {
      val body = if (pathToBody.nonEmpty) pageBodyReader.openWithPath(pageId, pathToBody) else pageBodyReader.open(pageId)
      try {
        val content = if (pathToContent.nonEmpty) pageContentLoader.loadWithPath(pageId, pathToContent) else pageContentLoader.load(pageId)
        checkContent(content, body, isModification, doNotMarkAsCorrupted)
      }
      finally {
        body.close()
      }
    } catch {
      case t: ServerException if t.code == Errors.PageNotFound ⇒
        logger.error("Error during deep check of page p:{}. Page content file not found", pageId)
        if (!isModification && !doNotMarkAsCorrupted) {
          pageCorruptionStore.persistSingle(pageId)
        }
        false
      case t: ServerException if t.code == Errors.PageBodyNotFound ⇒
        logger.error("Error during deep check of page p:{}. Page body file not found", pageId)
        if (!isModification && !doNotMarkAsCorrupted) {
          pageCorruptionStore.persistSingle(pageId)
        }
        false
      case e: Throwable ⇒
        logger.error("Unexpected error during deep check of page p:{}, pgcPath: {}, pgPath: {}. Error: {}.", pageId, pathToContent, pathToBody, e.toString)
        if (!isModification && !doNotMarkAsCorrupted) {
          pageCorruptionStore.persistSingle(pageId)
        }
        false
    }
  }

  /**
   * errorCount is shared by the nested closures. Any exception other than a failed requirement
   * escapes this method and is handled by runCheck as an unexpected error.
   */
  private def checkContent(content: PageContent, pageBodyReader: PageBodyChannel, isModification: Boolean, doNotMarkAsCorrupted: Boolean): Boolean = {
    var errorCount = 0

    for (chunk ← content.chunks) {

      // Loops until the chunk is verified. A missing reader is created, sized to the header plus
      // the chunk's on-page bytes. A reader that cannot prepare this chunk's body is released, so
      // the next pass creates a fresh one.
      def readChunk(pageId: Int, chunk: ChunkHeader, expected: Int, attempt: Int): Unit = {
        var done = false
        while (!done) {
          if (pageBodyReader.reader == null) pageBodyReader.updateReader(chunk, expected, Some(PageBodyHeaderAndFlagsSize + chunk.flags.bytesOnPage(chunk.bytesInData)))
          else if (pageBodyReader.reader.prepareBody(chunk, chunk.flags)) {
            val body = pageBodyReader.reader.body(chunk, chunk.flags)
            val b = ppp.process(pageId, chunk, chunk.bytesInData, body, content.passHash, checkHash = true)
            // Both require calls throw IllegalArgumentException whose text contains "requirement
            // failed", which is what retry catches.
            require(b.remaining == chunk.bytesInData, s"Chunk p:$pageId c:${chunk.id} - wrong body size ${b.remaining}/${chunk.bytesInData}")
            val md = MessageDigest.getInstance("SHA-1")
            // update consumes the buffer's remaining bytes; the clear below resets its position
            // and limit.
            md.update(b)
            val hash = Hash(md.digest())
            require(chunk.hash equalsTo hash, s"Chunk p:$pageId c:${chunk.id} - illegal hash found for append operation. Expected ${chunk.hash.string()}, found ${hash.string()}")
            b.clear()
            done = true
          }
          else {
            pageBodyReader.releaseReader() // release old reader and try again
          }
        }
      }

      // read chunk body and check hash. If there are errors - retry once.
      def retry(pageId: Int, chunk: ChunkHeader, expected: Int, attempt: Int): Unit = {
        try {
          readChunk(pageBodyReader.id, chunk, 1, 0) // read chunk body to trigger checks
          // Releasing after each verified chunk makes the next chunk start with a new reader.
          pageBodyReader.releaseReader() // unlock reader
        }
        catch {
          case e: IllegalArgumentException if e.toString.contains("requirement failed") ⇒
            // retry or count error
            if (attempt > 2) {
              logger.error("Unexpected error during deep check. Error: {}", e.toString)
              errorCount += 1
            }
            else retry(pageBodyReader.id, chunk, 1, attempt + 1)
          // A ServerException with RequirementsFailed is handled exactly like a failed require.
          case e: ServerException if e.code == Errors.RequirementsFailed ⇒
            // retry or count error
            if (attempt > 2) {
              logger.error("Unexpected error during deep check. Error: {}", e.toString)
              errorCount += 1
            }
            else retry(pageBodyReader.id, chunk, 1, attempt + 1)
        }
      }

      retry(pageBodyReader.id, chunk, 1, 0)
    }
    // Releases once more in case the last chunk ended in an error while a reader was still held.
    pageBodyReader.releaseReader()

    if (errorCount == 0) {
      logger.info("Deep check for page p:{} finished. Page is OK", pageBodyReader.id)
      true
    }
    else {
      logger.warn("Deep check for page p:{} finished. Page is NOT OK", pageBodyReader.id)
      // mark page as corrupted
      if (!isModification && !doNotMarkAsCorrupted) {
        // Marks content.id, the id stored in the loaded content, while the log lines use the
        // channel's id.
        pageCorruptionStore.persistSingle(content.id)
      }
      false
    }
  }

  /**
   * Returns false whenever creation and modification checks are switched off, whatever
   * isOnlyGCMode is.
   */
  override def isActiveOnCreationAndGC: Boolean = !disabledOnCreationAndModification
}
