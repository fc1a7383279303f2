package de.dorrora.si3
package connector.s3

import server.actors.Message
import server.api.S3Status.Min
import server.api.S3Options

/**
 * Same shape as S3StoreSyncStatus, but the reply to both is an optional Min instead.
 */
case class S3StoreSyncStatusMin(opts: S3Options, m: Message[Option[Min]]) extends Message[Option[Min]] with PageMsg
