/*
 * Names the kind strings carried by a ServerException from fail or error, so a failure keeps its
 * category; each value equals its own name.
 */
package de.dorrora.si3.common

/** The codes of a [[ServerException]]. */
object Errors {
  /**
   * The default kind of fail and error.
   */
  final val ServerError = "ServerError"
  final val UnexpectedServerError = "UnexpectedServerError"
  /**
   * The kind thrown by require, and by the chunk hash check on a mismatch.
   */
  final val RequirementsFailed = "RequirementsFailed"
  final val SessionNotFound = "SessionNotFound"
  final val ObjectAlreadyExists = "ObjectAlreadyExists"
  final val ObjectWasDeleted = "ObjectWasDeleted"
  final val ServiceBlocked = "ServiceBlocked"
  final val ObjectNotFound = "ObjectNotFound"
  final val ObjectInvalidLinkage = "ObjectInvalidLinkage"
  final val ObjectVersionNotSupported = "ObjectVersionNotSupported"
  final val ChunkVersionNotSupported = "ChunkVersionNotSupported"
  final val ChunkNotFound = "ChunkNotFound"
  final val PageNotFound = "PageNotFound"
  final val PageBodyNotFound = "PageBodyNotFound"
  final val PageCopyExceptionDuringUpdate = "PageCopyExceptionDuringUpdate"
  final val CompletionExceptionAfter1stMove = "CompletionExceptionAfter1stMove"
  final val OldIndexMoveFailed = "OldIndexMoveFailed"
  final val S3NotConnected = "S3NotConnected"
  final val GCPNotConnected = "GCPNotConnected"
  final val AzureBlobNotConnected = "AzureBlobNotConnected"
}
