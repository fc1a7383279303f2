/*
 * Lists the immediate children of a path in an S3 bucket as FileItem entries. browse gets the
 * connection from the actor, then lists subfolders and then files. Each listing makes its own
 * paginated ListObjectsV2 call on the same prefix, and browse returns folders before files.
 */
package de.dorrora.si3.connector.s3

import org.apache.pekko.actor.ActorRef
import de.dorrora.si3.connector.api.utils.{FileBrowser, FileItem}
import de.dorrora.si3.connector.s3.S3Service.GetConnection
import de.dorrora.si3.common

import software.amazon.awssdk.services.s3.model.{CommonPrefix, ListObjectsV2Request, ListObjectsV2Response, S3Object}

import scala.collection.mutable.ListBuffer
import scala.concurrent.{ExecutionContext, Future}
import de.dorrora.si3.server.actors.RichActorRefs
import java.util.function

class S3FileBrowser(ref: ActorRef)(implicit ec: ExecutionContext) extends FileBrowser {
  /**
   * The steps run one after another: folders are listed only after the connection arrives, and
   * files only after folders finish. A failure in any step fails the whole Future.
   */
  def browse(path: String): Future[Seq[FileItem]] = {
    for {
      s3 <- s3()
      folders <- listFolders(s3, path)
      files <- listFiles(s3, path)
    } yield folders ++ files
  }

  private def listFiles(s3: S3, path: String): Future[Seq[FileItem]] = {
    val prefix = concatPrefix(s3, path)
    val response = makeListRequest(s3, prefix)

    val buffer = new ListBuffer[FileItem]

    // Runs once per response page. Each key has the prefix removed, so key repo/docs/a.txt under
    // prefix repo/docs/ becomes a.txt.
    val cons: function.Consumer[ListObjectsV2Response] = x => {
      x.contents().forEach((f: S3Object) => {
        val name = f.key().stripPrefix(prefix)
        buffer += FileItem(name, "FILE", List("S3"), Some(f.lastModified()), Some(f.size()))
      })
    }

    // The CompletableFuture from subscribe completes after the last page has been consumed, so the
    // buffer is read only once every page has been added.
    common.richerJavaCompletableFutureWrapper(response.subscribe(cons)).asScala.map(_ => buffer.toList)
  }

  private def listFolders(s3: S3, path: String): Future[Seq[FileItem]] = {
    val prefix = concatPrefix(s3, path)
    val response = makeListRequest(s3, prefix)

    val buffer = new ListBuffer[FileItem]

    val cons: function.Consumer[ListObjectsV2Response] = x => {
      // With the "/" delimiter, deeper keys are rolled up into common prefixes, so each entry is
      // one subfolder. Its name keeps the trailing slash: repo/docs/sub/ becomes sub/.
      x.commonPrefixes().forEach((f: CommonPrefix) => {
        val name = f.prefix().stripPrefix(prefix)
        buffer += FileItem(name, "DIRECTORY", List("S3"), None, None)
      })
    }

    common.richerJavaCompletableFutureWrapper(response.subscribe(cons)).asScala.map(_ => buffer.toList)
  }

  private def makeListRequest(s3: S3, prefix: String) = {
    val request = ListObjectsV2Request.builder()
      .bucket(s3.bucket)
      .prefix(prefix)
      .delimiter("/")
      .build();
    logger.info("Start ListObjectsV2Request for {}", prefix)
    s3.client.listObjectsV2Paginator(request)
  }

  /**
   * Drops one leading slash, prepends the store prefix and ensures a trailing slash. For example,
   * store prefix repo/ and path /docs give repo/docs/.
   */
  private def concatPrefix(s3: S3, path: String) = {
    val p = if (path.startsWith("/")) path.drop(1) else path
    val prefix = s3.storePrefix + p
    if (prefix.endsWith("/")) prefix else prefix + "/"
  }

  private def s3(): Future[S3] = {
    ref ? new GetConnection()
  }

}
