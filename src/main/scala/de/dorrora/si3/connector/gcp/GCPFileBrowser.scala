/*
 * Lists one directory level of a Google Cloud Storage bucket for a file browser. browse first asks
 * the connection actor for a GCP handle, then list runs the blocking storage query on the
 * ExecutionContext and turns each blob into a FileItem. concatPrefix maps the browser path onto
 * the bucket's key prefix.
 */
package de.dorrora.si3.connector.gcp

import com.google.cloud.storage.Storage.BlobListOption
import de.dorrora.si3.connector.api.utils.{FileBrowser, FileItem}
import de.dorrora.si3.connector.gcp.GCPService.GetConnection
import de.dorrora.si3.server.actors.RichActorRefs
import org.apache.pekko.actor.ActorRef

import java.time.Instant
import scala.concurrent.{ExecutionContext, Future, blocking}

class GCPFileBrowser(ref: ActorRef)(implicit ec: ExecutionContext) extends FileBrowser {
  override def browse(path: String): Future[Seq[FileItem]] = for {
    gcp <- connection()
    files <- list(gcp, path)
  } yield files

  private def list(gcp: GCP, path: String): Future[Seq[FileItem]] = Future {
    blocking {
      import scala.jdk.CollectionConverters._
      val prefix = concatPrefix(gcp, path)
      // currentDirectory limits results to one level and returns deeper keys as directory entries,
      // and iterateAll walks every result page.
      val blobs = gcp.client.list(gcp.bucket, BlobListOption.prefix(prefix), BlobListOption.currentDirectory()).iterateAll()

      blobs.asScala.map { blob =>
        if(blob.isDirectory) {
          FileItem(
            name = blob.getName.stripPrefix(prefix),
            `type` = "DIRECTORY",
            locations = List("GCP"),
            modifiedTime = None,
            size = None
          )
        } else {
          FileItem(
            name = blob.getName.stripPrefix(prefix),
            `type` = "FILE",
            locations = List("GCP"),
            modifiedTime = Some(Instant.ofEpochSecond(blob.getUpdateTimeOffsetDateTime.toEpochSecond)),
            size = Some(blob.getSize)
          )
        }
      }.toList
    }
  }

  /**
   * Drops one leading slash, prepends storePrefix and forces a trailing slash, so storePrefix
   * "data/" and path "/a/b" give "data/a/b/".
   */
  private def concatPrefix(gcp: GCP, path: String): String = {
    val p = if(path.startsWith("/")) path.drop(1) else path
    val prefix = gcp.storePrefix + p
    if(!prefix.endsWith("/")) {
      prefix + "/"
    } else {
      prefix
    }
  }

  private def connection(): Future[GCP] = ref.?[GCP](new GetConnection())
}
