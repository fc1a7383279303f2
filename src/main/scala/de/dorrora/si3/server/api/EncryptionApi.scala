/*
 * Declares an asynchronous status query for encryption, reporting whether it is enabled, its
 * current state, and pending versus processed page counts.
 */
package de.dorrora.si3.server.api

import scala.concurrent.Future

sealed trait EncryptionState

case object Plain extends EncryptionState

case object Encrypted extends EncryptionState

case object Encrypting extends EncryptionState

case object Decrypting extends EncryptionState

case object Reencrypting extends EncryptionState

case class EncryptionStatus(enabled: Boolean, status: EncryptionState, pendingPages: Int, processedPages: Int)

trait EncryptionApi {
  def status(): Future[EncryptionStatus]
}
