package de.dorrora.si3.server.actors

import de.dorrora.si3.connector.api.page.{PageFilesTracker, PageMetaInfoTrait}
import de.dorrora.si3.server.api.{AzureBlobApi, PagesApi, S3Api, ServerBlockerApi, ServerCoordinatorApi}

import scala.concurrent.Future

/** The running server's parts; the API of a cloud connector this server does not run answers that it is off. */
class ServerCoordinator(val pages: PagesApi,
                        val serverBlocker: ServerBlockerApi,
                        pageFilesTracker: PageFilesTracker,
                        val s3: S3Api,
                        val azureblob: AzureBlobApi) extends ServerCoordinatorApi {

  override def getIndexedPagesListWithMeta: Future[Seq[PageMetaInfoTrait]] =
    Future.successful(pageFilesTracker.indexedPagesWithMeta(-1).values.toSeq.sortBy(_.pageId))
}
