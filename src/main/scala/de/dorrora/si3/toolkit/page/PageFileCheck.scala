package de.dorrora.si3.toolkit.page

import de.dorrora.si3.common.{Errors, Hash, ServerException, fail, require, richerLongWrapper}
import de.dorrora.si3.common.util.Output
import de.dorrora.si3.connector.api.chunk.{ChunkFlags, ChunkHeader, ChunkReader}
import de.dorrora.si3.connector.api.compress.EmptyCompression
import de.dorrora.si3.connector.api.encryption.{ChunkCipher, Encryption, NoCipher}
import de.dorrora.si3.connector.api.page._
import de.dorrora.si3.connector.disk.page.{DiskPageBodyChannel, DiskPageContentLoader}
import de.dorrora.si3.toolkit.{Tool, ToolkitConfig}

import java.nio.ByteBuffer
import java.nio.file.{Files, Path, Paths}
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicLong
import scala.collection.mutable
import scala.concurrent.Future
import scala.language.postfixOps
import scala.util.Try

class PageFileCheck(pathToFile: String) extends Tool.Runnable {

  // In-memory corruption store, only used to satisfy the post read processor
  private class MockPageCorruptionsStore extends PageCorruptionsStore {

    /**
     * Holds the page ids reported as corrupted, so both `contains` queries answer from the same
     * set, while every better-to-check call is a no-op.
     */
    val set = mutable.HashSet.empty[Int]

    override def persistSingle(pageId: Int, isRecoverable: Boolean = true): Unit = {
      set.add(pageId)
    }

    override def flushBrokenItemsList(): Unit = {}

    override def corruptedOrBetterToCheckContains(id: Int): Boolean = set contains id

    override def corruptedContains(id: Int): Boolean = set contains id

    override def remove(id: Int, force: Boolean = false): Boolean = {
      set.remove(id)
    }

    override def pages(): Seq[Int] = set.toList

    override def clearTmpBrokenItemsList(): Unit = {
      set.clear()
    }

    override def getCorruptionMessages: List[String] = Nil

    override def persistSingleBetterToCheckPage(pageId: Int): Unit = {}

    override def betterToCheckPagesList: Seq[Int] = Seq.empty

    override def clearBetterToCheckList(): Unit = {}

  }

  /**
   * Supplies only pass-through instances: asking for a named cipher fails, and the other factories
   * wrap `NoCipher` with no key, so chunks are read unencrypted.
   */
  private class NoEncryption extends Encryption.Factory {
    def createEncryption(cipher: String): Encryption.Instance =
      fail("Encryption is not available")

    def createEncryption(): Encryption.Instance =
      Encryption.encryptionInstance(null, NoCipher)

    def createDecryption(hash: Hash, cipher: ChunkCipher): Encryption.Instance =
      Encryption.decryptionInstance(null, NoCipher)

    def currentPassHash: Option[Hash] = None

    def hasOldHash: Boolean = false
  }

  private object HashSeed {
    val instant: Instant = Instant.ofEpochMilli(System.currentTimeMillis())
    val atomicLong = new AtomicLong(12345678)
  }

  /**
   * Hashes a counter with the shared SHA-1 digest, so each call yields a different hash; the first
   * call digests the 8-byte big-endian form of 12345679.
   */
  private def randomHash = {
    new Hash(md.digest(ByteBuffer.allocate(8).putLong(HashSeed.atomicLong.incrementAndGet()).array()))
  }

  private val md = MessageDigest.getInstance("SHA-1")

  /**
   * For example "7" and "100" pass, while "pg" does not.
   */
  private def isNumber(s: String) = Try(s.toLong).isSuccess

  /**
   * The id is truncated to a `Short`, and `bytes` goes both into the header and into uncompressed,
   * unencrypted flags.
   */
  def chunkOf(id: Int, bytes: Int = 0) = ChunkHeader(id.toShort, randomHash, 0, bytes, ChunkFlags.create(EmptyCompression, NoCipher, bytes))

  /**
   * One header per id in the range: `2 to 3` gives chunks 2 and 3, each with its own random hash.
   */
  private def chunksOf(range: Range, bytes: Int = 0) = range.map(i => chunkOf(i, bytes)).asInstanceOf[Vector[ChunkHeader]]

  /**
   * Claims every page exists and answers any id with the same two-chunk content, built afresh on
   * each call; the async variants complete at once.
   */
  private val mockPageStore = new PageStore {
    override def find(id: Int): Option[PageContent] = Some(get(id))

    override def get(id: Int): PageContent = PageContent(1, chunksOf(2 to 3), None)

    override def contains(id: Int): Boolean = true

    override def update(id: Int): Unit = {}

    override def clear(id: Int): Unit = {}

    override def getSharedPage: Int = -1

    override def updateSharedPage(pageId: Int): Unit = {}

    override def forceUpdate(id: Int): Unit = {}

    override def getPageTrackerHolders: List[String] = List.empty

    override def getCorruptedPagesList: List[Int] = List.empty

    override def getAsync(id: Int): CompletableFuture[PageContent] = CompletableFuture.completedFuture(get(id))

    override def getAsyncPageNoCached(id: Int): Future[PageContent] = Future.successful(get(id))
  }

  def apply(out: Output)(implicit conf: ToolkitConfig): Unit = {
    // Splits the whole path, so only a component exactly equal to "pg" or "pgc" passes:
    // "dir/7.100.pg" gives ["dir/7", "100", "pg"].
    val pathConv = pathToFile.split('.')
    val loader = new DiskPageContentLoader()
    if (!((pathConv contains "pg") || (pathConv contains "pgc"))) {
      out(s"ERROR: PATH `${pathToFile}` IS NOT PATH TO PAGE FILE")
    } else {
      val path: Path = Paths.get(pathToFile)
      // From "7.100.pg" this keeps [7, 100], and the first value becomes the page id 7; a name
      // with no numeric part makes `head` throw.
      val arrayParsedIdAndTimeStamp = path.getFileName.toString.split('.').filter(isNumber).map(_.toLong)
      val pageId = arrayParsedIdAndTimeStamp.head.toInt
      // Either extension leads to the same pair of paths, e.g. "dir/7.100.pg" for the body and
      // "dir/7.100.pgc" for the content.
      val pageBodyPath = pathConv.map(x => if (x == "pgc") "pg" else x) mkString "."
      val pageContentPath = pathConv.map(x => if (x == "pg") "pgc" else x) mkString "."
      val page: PageContent = loader.loadWithPath(pageId, pageContentPath)

      out(s"PAGE:                    ${pageId}")
      out(s"CHUNKS:                 ${page.length}")

      // `inData` sums the declared raw sizes and `onPage` the sizes the body's flags report as
      // stored.
      var inData = 0L
      var onPage = 0L

      val mockPageCorruptionStore = new MockPageCorruptionsStore
      // The channel stays open for all chunks, and the `finally` below closes it even when a chunk
      // check throws.
      val pageBodyReader = new DiskPageBodyChannel.Factory().openWithPath(pageId, pageBodyPath)
      try {

      val noEncrypt = new NoEncryption

      val ppp = ChunkReader.makePostReadProcessor(noEncrypt, mockPageStore, mockPageCorruptionStore)

      page.chunks.foreach { chunk =>
        // Retries with a fresh reader until the chunk body could be prepared
        def readChunk(pageId: Int): Unit = {
          // With no current reader, one is opened for this chunk before trying again.
          if (pageBodyReader.reader == null) {
            pageBodyReader.updateReader(chunk, 1, None)
            readChunk(pageId)
          } else if (pageBodyReader.reader.prepareBody(chunk, chunk.flags)) {
            val body = pageBodyReader.reader.body(chunk, chunk.flags)
            val b = ppp.process(pageId, chunk, chunk.bytesInData, body, page.passHash)
            // A size mismatch fails this requirement, and the handler below turns it into an error
            // line for this chunk.
            require(b.remaining == chunk.bytesInData, s"Chunk p:${pageId} c:${chunk.id} - wrong body size ${b.remaining}/${chunk.bytesInData}")
            val reader = pageBodyReader.reader
            reader.prepareFlags(chunk)
            val flags = reader.flags(chunk)
            // Only `EmptyCompression` counts as RAW; every other compression is labelled COMP.
            val tpe = flags.compression match {
              case EmptyCompression => "RAW"
              case _ => "COMP"
            }
            out(s"  - ${tpe}: ${chunk.id},${chunk.hash},data=${chunk.bytesInData},page=${flags.bytesOnPage(chunk.bytesInData)}")
            inData += chunk.bytesInData
            onPage += flags.bytesOnPage(chunk.bytesInData)
          } else {
            // The body could not be prepared, so the reader is dropped and the next attempt starts
            // with none.
            pageBodyReader.releaseReader()
            readChunk(pageId)
          }
        }

        try {
          pageBodyReader.updateReader(chunk, 1, None)
          readChunk(pageBodyReader.id)
        }
        catch {
          // Only requirement failures are reported, and the loop goes on to the next chunk; any
          // other exception ends the check before the totals.
          case e: ServerException if e.code == Errors.RequirementsFailed =>
            out(s"ERROR, PAGE CONSISTENCY CHECK FAILED:  Chunk ${chunk.id}:${chunk.hash} of page ${page.id} failed validation: ${e.message}")
        }
      }
      // Both sizes are read from the files on disk, not from the parsed content.
      out(s"CONTENT FILE SIZE:      ${Files.size(Paths.get(pageContentPath)) humanSize}")
      out(s"BODY FILE SIZE:         ${Files.size(Paths.get(pageBodyPath)) humanSize}")
      out(s"RAW DATA TOTAL SIZE:    ${inData humanSize}")
      out(s"CHUNKS BODY TOTAL SIZE: ${onPage humanSize}")
      } finally {
        pageBodyReader.close()
      }
    }
  }

}
