/*
 * Declares an asynchronous interface for managing an S3 connection: reading status, connecting,
 * disconnecting, starting object uploads and starting a version cleaner. The case classes only
 * carry status and configuration data between implementations and callers.
 */
package de.dorrora.si3.server.api

import scala.concurrent.Future

case class S3Status(connected: Boolean, error: Option[String], opts: Option[S3Options], uploadingStatus: String)
object S3Status {
  /**
   * A flatter subset of S3Status, with endpoint, bucket and retention period lifted out of
   * S3Options.
   */
  case class Min(connected: Boolean, error: Option[String], endpoint: Option[String], bucket: String, uploadingStatus: String, retentionPeriod: Option[Int])
}
case class S3Options(bucket: String, label: String, prefix: String, region: String, endpoint: Option[String], signer: Option[String], migrationFileKey: String, retentionPeriod: Option[Int], versionCleanerInterval: Int, migrationConcurrency: Int, pageWorkers: Int, objectWorkers: Int, uuid: String)
trait S3Api {
  def status(): Future[S3Status]
  def minimal(): Future[Option[S3Status.Min]]
  def connect(): Future[Unit]
  def disconnect(): Future[Unit]
  def startUploading(): Future[Boolean]
  def getObjectsUploadingStatus: Future[String]
  def startVersionCleaner: Future[Unit]
}
