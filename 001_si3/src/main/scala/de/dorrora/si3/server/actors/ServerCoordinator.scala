package de.dorrora.si3.server.actors

import de.dorrora.si3.common.{Errors, fail}
import de.dorrora.si3.connector.api.page.{PageFilesTracker, PageMetaInfoTrait}
import de.dorrora.si3.server.api.{AzureBlobApi, PagesApi, S3Api, ServerBlockerApi, ServerCoordinatorApi}

import scala.concurrent.Future

/** The running server's parts; the cloud APIs are there only when that connector runs. */
class ServerCoordinator(val pages: PagesApi,
                        val serverBlocker: ServerBlockerApi,
                        pageFilesTracker: PageFilesTracker,
                        s3Api: Option[S3Api] = None,
                        azureBlobApi: Option[AzureBlobApi] = None) extends ServerCoordinatorApi {

  override def s3: S3Api = s3Api.getOrElse(fail("S3 is not this server's connector", Errors.S3NotConnected))

  override def azureblob: AzureBlobApi =
    azureBlobApi.getOrElse(fail("Azure Blob is not this server's connector", Errors.AzureBlobNotConnected))

  override def getIndexedPagesListWithMeta: Future[Seq[PageMetaInfoTrait]] =
    Future.successful(pageFilesTracker.indexedPagesWithMeta(-1).values.toSeq.sortBy(_.pageId))
}
