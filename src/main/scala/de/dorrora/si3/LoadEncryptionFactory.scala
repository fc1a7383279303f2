package de.dorrora.si3

import de.dorrora.si3.common.{Hash, Logging, fail}
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.encryption.{AesCipher, ChunkCipher, Encryption, NoCipher, Rc4Cipher}
import de.dorrora.si3.connector.api.encryption.Encryption.{Factory, Instance}
import de.dorrora.si3.connector.api.page.PageFilesTracker
import de.dorrora.si3.server.api.{Decrypting, Encrypted, Encrypting, EncryptionApi, EncryptionState, EncryptionStatus, Plain, Reencrypting}

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import scala.concurrent.Future

/**
 * Builds the encryption factory of a repository from its `encryption` setting, the password.
 * Without a password (or with an empty one) new data is not encrypted.
 */
object LoadEncryptionFactory {

  def apply(conf: RepoConfig): Factory = new Impl(conf.encryption.filter(_.nonEmpty))

  /**
   * The key is the SHA-256 hash of the password (AES-256). The pass hash written into each page
   * content is the SHA-1 hash of the key, so it names the key without revealing it.
   */
  class Impl(password: Option[String]) extends Factory {

    private val key: Option[Array[Byte]] =
      password.map(p => MessageDigest.getInstance("SHA-256").digest(p.getBytes(StandardCharsets.UTF_8)))

    override val currentPassHash: Option[Hash] =
      key.map(k => Hash(MessageDigest.getInstance("SHA-1").digest(k)))

    /**
     * Only the configured password is known; no earlier one is kept anywhere.
     */
    override def hasOldHash: Boolean = false

    override def createEncryption(): Instance = key match {
      case Some(k) => Encryption.encryptionInstance(k, AesCipher)
      case None => Encryption.Empty
    }

    /**
     * cipher is the algorithm name of a ChunkCipher ("AES" or "RC4").
     */
    override def createEncryption(cipher: String): Instance = {
      val chunkCipher = Seq(AesCipher, Rc4Cipher).find(_.algo == cipher).getOrElse(fail(s"Unknown cipher: '$cipher'"))
      Encryption.encryptionInstance(key.getOrElse(fail("Encryption is not available: no password is set")), chunkCipher)
    }

    /**
     * Data stored with NoCipher needs no key; any other data only decrypts with the current key.
     */
    override def createDecryption(hash: Hash, cipher: ChunkCipher): Instance = cipher match {
      case NoCipher => Encryption.Empty
      case _ =>
        key match {
          case Some(k) if currentPassHash.exists(_.equalsTo(hash)) => Encryption.decryptionInstance(k, cipher)
          case _ => fail(s"No key is known for pass hash ${hash.string()}")
        }
    }
  }
}

object EncryptionHelper {

  /**
  * The function checks if the both given hashes are the same
  *
  * @param hashOne ,The first hash to compare
  * @param hashTwo ,The hash that is compared to the first hash
  * @return true if both hashes are equal or both are absent, false if not
  */
  def areTwoHashesTheSame(hashOne: Option[Hash], hashTwo: Option[Hash]): Boolean = {

    (hashOne, hashTwo) match {

      // A page is done when its hash equals the current one; with no password, only pages without
      // a hash are done.
      case (Some(h1), Some(h2)) => {
        h1.equalsTo(h2)
      }
      case (None, None) => {
        true
      }
      // A hash on only one side marks the page as still pending.
      case _ => {
        false
      }
    }
  }
}

class EncryptionService(encryption: Factory, pageFilesTracker: PageFilesTracker) extends EncryptionApi with Logging {

  /**
   * Pages without readable metadata are only logged and counted as neither done nor pending.
   */
  override def status(): Future[EncryptionStatus] = {

    // Get and Map all PagePasswordHashes of all known pages
    val (currentHashes, pendingHashes) = pageFilesTracker
      .pages(-1)
      .map(pageId => (pageId, Option(pageFilesTracker.getPageMeta(pageId)).flatMap(p => Option(p.pgcMeta))))
      .tapEach { case (pageId, pgcMeta) => if (pgcMeta.isEmpty) logger.warn(s"Cannot determine encryption state for page p:$pageId!") }
      .collect { case (_, Some(pgcMeta)) => pgcMeta.passHash }
      .partition(pagePasswordHash => EncryptionHelper.areTwoHashesTheSame(encryption.currentPassHash, pagePasswordHash))

    // Get the total number of pages whose hash matches the current password hash
    val processedPages = currentHashes.length
    // Get the total number of pages still pending (hash differs from the current one)
    val pendingPages = pendingHashes.length

    // Check the encryption state
    val encryptionState = getEncryptionState(pendingPages)

    // Active while a password is set, or while an old hash remains and pages are still pending.
    Future.successful(EncryptionStatus(
      encryption.currentPassHash.isDefined || (encryption.hasOldHash && pendingPages > 0),
      encryptionState,
      pendingPages,
      processedPages
    ))
  }

  /**
   * The count is a collection length, never negative, so the arms below cover every case.
   */
  private def getEncryptionState(countPendingPages: Int): EncryptionState = {

    // An old hash means the password was changed or removed, which separates Decrypting and
    // Reencrypting from Encrypting.
    if (encryption.hasOldHash) {
      (encryption.currentPassHash, countPendingPages) match {
        case (None, 0) => Plain // user disabled encryption and decryption has finished
        case (None, x) if x > 0 => Decrypting // user disabled encryption and decryption is running
        case (Some(_), x) if x > 0 => Reencrypting // user has changed password and re-encryption is running
        case (Some(_), 0) => Encrypted // user has changed password and re-encryption has finished
      }
    } else {
      (encryption.currentPassHash, countPendingPages) match {
        case (None, _) => Plain // user never enabled encryption (or set an empty password)
        case (Some(_), x) if x > 0 => Encrypting // user enabled encryption and encryption is running
        case (Some(_), 0) => Encrypted // user enabled encryption and encryption has finished
      }
    }
  }

}
