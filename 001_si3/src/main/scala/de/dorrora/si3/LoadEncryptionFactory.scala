package de.dorrora.si3

import de.dorrora.si3.common.{Hash, Logging}
import de.dorrora.si3.connector.api.encryption.Encryption.Factory
import de.dorrora.si3.connector.api.page.PageFilesTracker
import de.dorrora.si3.server.api.{Decrypting, Encrypted, Encrypting, EncryptionApi, EncryptionState, EncryptionStatus, Plain, Reencrypting}

import scala.concurrent.Future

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
    val (parsed, unparsed) = pageFilesTracker
      .pages(-1)
      .map(pageId => (pageId, Option(pageFilesTracker.getPageMeta(pageId)).flatMap(p => Option(p.pgcMeta))))
      .tapEach { case (pageId, pgcMeta) => if (pgcMeta.isEmpty) logger.warn(s"Cannot determine encryption state for page p:$pageId!") }
      .collect { case (_, Some(pgcMeta)) => pgcMeta.passHash }
      .partition(pagePasswordHash => EncryptionHelper.areTwoHashesTheSame(encryption.currentPassHash, pagePasswordHash))

    // Get the total number of pages whose hash matches the current password hash
    val processSuccessfully = parsed.length
    // Get the total number of pages still pending (hash differs from the current one)
    val processWithErrors = unparsed.length

    // Check the encryption state
    val encryptionState = getEncryptionState(processWithErrors)

    // Active while a password is set, or while an old hash remains and pages are still pending.
    Future.successful(EncryptionStatus(
      encryption.currentPassHash.isDefined || (encryption.hasOldHash && processWithErrors > 0),
      encryptionState,
      processWithErrors,
      processSuccessfully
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
