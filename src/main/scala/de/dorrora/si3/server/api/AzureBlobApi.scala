package de.dorrora.si3.server.api

import de.dorrora.si3.connector.api.page.PagePostModificationTest

import scala.concurrent.Future

/** all status information about azure blob api */
case class AzureBlobStatus(connected: Boolean, error: Option[String], opts: Option[AzureBlobOptions], uploadingStatus: String)

object AzureBlobStatus {
	/** minimal set of information */
	case class Min(connected: Boolean, error: Option[String], endpoint: String, container: String, uploadingStatus: String)
}

case class AzureBlobOptions(container: String, prefix: String, endpoint: String, uuid: String)

trait AzureBlobApi {

	def status(): Future[AzureBlobStatus]

	def minimal(): Future[Option[AzureBlobStatus.Min]]

	def connect(): Future[Unit]

	def disconnect(): Future[Unit]

	/** start uploading to azure blob storage */
	def startUploading(pagePostModificationTest: PagePostModificationTest): Future[Boolean]

	/** get the uploading status of the objects */
	def getObjectsUploadingStatus: Future[String]

	/** start the version cleaner */
	def startVersionCleaner: Future[Unit]

}
