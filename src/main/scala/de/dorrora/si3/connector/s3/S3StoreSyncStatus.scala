package de.dorrora.si3
package connector.s3

import server.actors.Message
import server.api.{S3Options, S3Status}

/**
 * Wraps message m with options; the reply to both is an S3Status.
 */
case class S3StoreSyncStatus(opts: S3Options, m: Message[S3Status]) extends Message[S3Status] with PageMsg
