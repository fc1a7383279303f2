/*
 * Defines asynchronous bucket connection operations that return Futures: connect, disconnect,
 * start uploading, query upload status and start version cleaning, with status results carried by
 * GCPStatus or its smaller Min form.
 */
package de.dorrora.si3.server.api
import scala.concurrent.Future
import scala.concurrent.ExecutionContext.Implicits.global
case class GCPStatus(connected: Boolean, error: Option[String], opts:Option[GCPOptions], uploadingStatus: String)
object GCPStatus {
  case class Min(connected: Boolean, error: Option[String], bucket: String, uploadingStatus: String)
}
case class GCPOptions(bucket: String, label: String, prefix:String, uuid: String)

trait GCPApi {

  def status():Future[GCPStatus]

  /**
   * Wrapping the result in Option lets this report no minimal status, which status() cannot.
   */
  def minimal():Future[Option[GCPStatus.Min]]

  def connect():Future[Unit]
  def disconnect():Future[Unit]

  def startUploading(): Future[Boolean]

  def getObjectsUploadingStatus:Future[String]

  def startVersionCleaner:Future[Unit]
}
