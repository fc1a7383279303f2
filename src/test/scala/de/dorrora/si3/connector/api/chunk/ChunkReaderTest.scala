/*
 * Tests ChunkReader.makePostReadProcessor with a chunk compressed as "high" and encrypted with a
 * password. Given the right header, the processor restores the raw bytes. A header whose hash does
 * not match the data raises RequirementsFailed and records the page through persistSingle, unless
 * the hash check is turned off.
 */
package de.dorrora.si3.connector.api.chunk

import de.dorrora.si3.LoadEncryptionFactory
import de.dorrora.si3.common.Errors.RequirementsFailed
import de.dorrora.si3.common.{BBuffer, Hash, ServerException}
import de.dorrora.si3.connector.api.compress.Compression
import de.dorrora.si3.connector.api.page.PageCorruptionsStore
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.security.MessageDigest
import scala.collection.mutable.ListBuffer

class ChunkReaderTest {

  @Test def postReadProcessorRestoresRawDataAndMarksAWrongHash(): Unit = {
    val marked = ListBuffer.empty[Int]
    // A stub store that only records the page ids given to persistSingle; each other member does
    // nothing or answers empty.
    val corruptions = new PageCorruptionsStore {
      def persistSingle(pageId: Int, isRecoverable: Boolean): Unit = marked += pageId
      def persistSingleBetterToCheckPage(pageId: Int): Unit = ()
      def corruptedOrBetterToCheckContains(id: Int): Boolean = false
      def corruptedContains(id: Int): Boolean = false
      def remove(id: Int, force: Boolean): Boolean = false
      def pages(): Seq[Int] = Nil
      def betterToCheckPagesList: Seq[Int] = Nil
      def flushBrokenItemsList(): Unit = ()
      def clearTmpBrokenItemsList(): Unit = ()
      def getCorruptionMessages: List[String] = Nil
      def clearBetterToCheckList(): Unit = ()
    }
    val encryption = new LoadEncryptionFactory.Impl(Some("secret"))
    // the pass hash is given, so the page store is not asked
    val ppp = ChunkReader.makePostReadProcessor(encryption, null, corruptions)

    val raw = ("abcdefgh" * 500).getBytes
    val hash = Hash(MessageDigest.getInstance("SHA-1").digest(raw))
    // stored.body holds the processed bytes, shorter than raw because the repeated text
    // compresses.
    val stored = AppendChunk(hash, BBuffer(raw), Compression(Some("high")), encryption.createEncryption())
    assertTrue(stored.body.remaining < raw.length)

    // Page 7, chunk 1, with the data's own hash, offset 0 and the raw size; stored.flags tell the
    // processor how the body was processed.
    val out = ppp.process(7, ChunkHeader(1, hash, 0, raw.length, stored.flags), raw.length, stored.body, encryption.currentPassHash)
    assertArrayEquals(raw, out.array.slice(out.position(), out.limit()))
    assertTrue(marked.isEmpty)

    // The same body under a header that carries Hash.Zero instead of the data's SHA-1.
    val wrong = ChunkHeader(2, Hash.Zero, 0, raw.length, stored.flags)
    val e = assertThrows(classOf[ServerException], () => ppp.process(7, wrong, raw.length, stored.body, encryption.currentPassHash))
    assertEquals(RequirementsFailed, e.code)
    // The failed check records page 7 once.
    assertEquals(List(7), marked.toList)
    // without the check the data is returned as read
    assertEquals(raw.length, ppp.process(7, wrong, raw.length, stored.body, encryption.currentPassHash, checkHash = false).remaining)
  }
}
