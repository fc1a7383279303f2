/*
 * Requests the S3 configuration, replied to as an Option of S3.
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.server
import server.actors.Message

case class GetS3Config() extends Message[Option[S3]] with PageMsg
