package de.dorrora.si3
package connector.s3

import server.actors.Message
import server.api.{S3Options, S3Status}

/**
 * Wraps message m with options. The reply is an S3Status, whatever m's own reply type T is.
 */
case class S3StoreSyncStatus[T](opts: S3Options, m: Message[T]) extends Message[S3Status] with PageMsg
