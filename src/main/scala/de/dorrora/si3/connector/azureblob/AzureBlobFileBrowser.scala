/*
 * Lists one directory level of an Azure Blob container for a file browser. browse first asks the
 * actor behind ref for the current AzureBlob connection, then lists the blobs under that
 * connection's storePrefix joined with the requested path. Each result becomes a FileItem: a
 * virtual folder is marked DIRECTORY with no date or size, and a blob is marked FILE with its
 * last-modified time and length.
 */
package de.dorrora.si3.connector.azureblob

import de.dorrora.si3.common._
import de.dorrora.si3.connector.api.utils.{FileBrowser, FileItem}
import de.dorrora.si3.server.actors.RichActorRefs
import org.apache.pekko.actor.ActorRef

import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.CollectionConverters._

class AzureBlobFileBrowser(ref: ActorRef)(implicit ec: ExecutionContext) extends FileBrowser {

  private def list(azureblob: AzureBlob, path: String): Future[Seq[FileItem]] = {
    val blobContainerClient = azureblob.client.getBlobContainerAsyncClient(azureblob.container)

    // For example, a storePrefix of "data/" and a path of "/in" give "data/in/".
    val prefix = concatPrefix(azureblob, path)
    richerJavaCompletableFutureWrapper(
      blobContainerClient
        .listBlobsByHierarchy(prefix)
        .map[FileItem] { blob =>
          if (blob.isPrefix) {
            FileItem(blob.getName.stripPrefix(prefix), "DIRECTORY", Seq("AZUREBLOB"), None, None)
          } else {
            val size         = blob.getProperties.getContentLength
            val lastModified = blob.getProperties.getLastModified.toInstant

            FileItem(
              blob.getName.stripPrefix(prefix),
              "FILE",
              Seq("AZUREBLOB"),
              Some(lastModified),
              Some(size.toLong)
            )
          }
        }
        .collectList()
        .map(_.asScala.toList)
        .toFuture
    ).asScala
  }

  private def concatPrefix(azureblob: AzureBlob, path: String): String = {
    // The leading slash is dropped so that it is not doubled after storePrefix.
    val p      = if (path.startsWith("/")) path.drop(1) else path
    val prefix = azureblob.storePrefix + p

    // The trailing slash limits the listing to the folder's contents; without it, "data/in" would
    // also match names such as "data/inbox".
    if (prefix.endsWith("/")) {
      prefix
    } else {
      s"$prefix/"
    }
  }

  override def browse(path: String): Future[Seq[FileItem]] =
    for {
      azureblob <- connection()
      files     <- list(azureblob, path)
    } yield files

  private def connection(): Future[AzureBlob] =
    ref ? new AzureBlobService.GetConnection()

}
