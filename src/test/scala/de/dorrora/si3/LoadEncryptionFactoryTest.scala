/*
 * Checks how LoadEncryptionFactory reads the encryption setting from a repository's last-run.conf.
 * With a password it encrypts chunks with AesCipher and gives a pass hash that is the same for the
 * same password on every load, and only that pass hash can decrypt the data. With no setting, or
 * an empty one, chunks pass through untouched and there is no pass hash.
 */
package de.dorrora.si3

import de.dorrora.si3.common.{BBuffer, Hash, ServerException}
import de.dorrora.si3.connector.api.encryption.{AesCipher, NoCipher}
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.nio.file.{Files, Path}

class LoadEncryptionFactoryTest {

  private val chunkHash = Hash.Zero

  /**
   * Makes a new temporary repository folder each time. An empty settings string writes no
   * last-run.conf at all, so the file-missing case and the empty-value case are tested apart.
   */
  private def repo(settings: String): Path = {
    val root = Files.createTempDirectory("repo")
    if (settings.nonEmpty) Files.writeString(root.resolve("last-run.conf"), settings)
    root
  }

  @Test def passwordSettingEncryptsAndOnlyItsPassHashDecrypts(): Unit = {
    val f = LoadEncryptionFactory(MainConfig(repo("encryption = secret")))
    val raw = "some chunk data, longer than one AES block".getBytes

    val enc = f.createEncryption()
    assertEquals(AesCipher, enc.chunk)
    // The readable range of the encrypted buffer runs from position to limit, so slicing the
    // backing array there gives the bytes as they would be stored.
    val out = enc(BBuffer(raw), chunkHash)
    val stored = out.array.slice(out.position(), out.limit())
    assertFalse(stored.sameElements(raw))

    // the same password gives the same pass hash, so pages stay readable after a restart
    val pass = f.currentPassHash.get
    // A second factory, built from a separate folder with the same password, must give an equal
    // pass hash.
    assertTrue(LoadEncryptionFactory(MainConfig(repo("encryption = secret"))).currentPassHash.get.equalsTo(pass))
    val dec = f.createDecryption(pass, AesCipher)(BBuffer(stored), chunkHash)
    assertArrayEquals(raw, dec.array.slice(dec.position(), dec.limit()))

    val other = LoadEncryptionFactory(MainConfig(repo("encryption = other")))
    assertFalse(other.currentPassHash.get.equalsTo(pass))
    // A pass hash from another password is refused as soon as the decryption is created, before
    // any data is read.
    assertThrows(classOf[ServerException], () => other.createDecryption(pass, AesCipher))
  }

  @Test def noSettingMeansNoEncryption(): Unit = {
    for (settings <- List("", "encryption = \"\"")) {
      val f = LoadEncryptionFactory(MainConfig(repo(settings)))
      assertEquals(None, f.currentPassHash)
      assertEquals(NoCipher, f.createEncryption().chunk)
      val body = BBuffer("plain".getBytes)
      // assertSame on the backing array shows that with NoCipher the input buffer itself comes
      // back, not a copy.
      assertSame(body.buf, f.createEncryption()(body, chunkHash).buf)
    }
  }
}
