package de.dorrora.si3.server.api

import de.dorrora.si3.connector.api.page.PageMetaInfoTrait

import scala.concurrent.Future

/** The running server's parts, as the routes reach them. */
trait ServerCoordinatorApi {
  def s3: S3Api
  def azureblob: AzureBlobApi
  def pages: PagesApi
  def serverBlocker: ServerBlockerApi
  def getIndexedPagesListWithMeta: Future[Seq[PageMetaInfoTrait]]
}
