/*
 * Moves every object under the pages, objects, page-trash and object-trash directories of the
 * configured bucket prefix to a new key under the label, then stores a summary object. start calls
 * migrateAll, which merges four paginated listings into one throttled stream, moves each object by
 * copying it and deleting the original, and counts the completed moves. Only a nonzero count leads
 * to writeInfo. The nested S3Api object makes all calls to the async client, turning each into a
 * Scala Future that logs its outcome. A failed move fails the stream and the returned Future, so
 * no summary is written.
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.common.{richerLongWrapper, richerJavaCompletableFutureWrapper}

import org.apache.pekko.NotUsed
import org.apache.pekko.stream.Materializer
import org.apache.pekko.stream.scaladsl.{Merge, Sink, Source}
import software.amazon.awssdk.core.async.AsyncRequestBody
import software.amazon.awssdk.services.s3.S3AsyncClient
import software.amazon.awssdk.services.s3.model._

import java.time.Instant
import scala.concurrent.duration.DurationInt
import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.CollectionConverters.IterableHasAsScala
import scala.util.{Failure, Success}

private class S3Migration(s3: S3)(implicit ec: ExecutionContext, mat: Materializer) {

  import S3Migration.Stat

  /**
   * The per-second rate here and the number of moves in flight below both come from the same
   * migrationConcurrency setting.
   */
  private val objectsPerSecond = s3.opts.migrationConcurrency
  private val concurrentObjects = s3.opts.migrationConcurrency

  val client = s3.client
  val bucket = s3.opts.bucket
  val label = s3.opts.label
  val s3Prefix = s3.opts.prefix

  // entry point
  def start(): Future[Option[Stat]] = {
    logger.info("Start migrating S3 objects")
    val started = Instant.now()

    // The start time is taken before the listings begin, so the recorded duration covers listing,
    // throttling and every move.
    migrateAll().flatMap { migratedS3Objects =>
      val stat = Stat(started, Instant.now(), migratedS3Objects)
      // no objects migrated = no file written
      if (migratedS3Objects == 0) Future.successful(None)
      else writeInfo(s3.client, stat, s3.opts.migrationFileKey).map(_ => Some(stat))
    }.andThen {
      case Success(Some(stat)) =>
        // Measured up to stat.finished, which is taken before writeInfo runs, so the summary
        // upload is not included.
        val took = (stat.finished.toEpochMilli - started.toEpochMilli).humanDuration
        logger.info("Successfully migrated all {} S3 objects. Took: {}", stat.migratedS3Objects, took)

      case Success(None) =>
        logger.info("Non need for S3 migration")

      case Failure(e) =>
        logger.error("Error while migrating objects. Error: {}", e.toString)
    }
  }

  /** Start the actual migration. Asynchronously and parallel
    * migrate all si3 objects that reside in the S3 bucket.
    *
    * @return number of migrated object
    */
  def migrateAll(): Future[Int] = {
    val pages = s3Objects("pages")
    val objects = s3Objects("objects")
    val pageTrash = s3Objects("page-trash")
    val objectTrash = s3Objects("object-trash")

    // Merge interleaves the four listings as their pages arrive, so objects from different
    // directories are not moved in directory order.
    Source.combine(pages, objects, pageTrash, objectTrash)(i => Merge(i))
      // limit the number of objects/second
      .throttle(objectsPerSecond, 1.second)
      // limit the number of currently running move operations
      .mapAsyncUnordered(concurrentObjects)(obj => moveS3Object(obj.key))
      // count the remaining elements
      .map(_ => 1)
      .runWith(Sink.fold(0)(_ + _))
  }

  /** Read all S3 objects under the given directory
    * of the si3 datastore
    *
    * @param dir bucket sub-directory name. e.g. "objects"
    * @return source of S3 objects
    */
  def s3Objects(dir: String): Source[S3Object, NotUsed] = {
    // Ensures exactly one slash between prefix and directory: "data" becomes "data/", while
    // "data/" and "" stay as they are, giving for example "data/objects/" or "objects/".
    val prefix = if (s3Prefix.endsWith("/") || s3Prefix.isEmpty)
      s3Prefix
    else s3Prefix + "/"

    val dirPrefix = s"$prefix$dir/"
    S3Api.listS3Objects(dirPrefix)
  }

  /** Move the S3 object from the old key to the new key
    * @param name old key name
    */
  def moveS3Object(name: String): Future[Unit] = {
    // The label is prepended to the full old key, prefix included; label "v2" and key
    // "data/objects/a" give "v2/data/objects/a".
    val newName = s"$label/$name"

    S3Api.moveS3Object(name, newName)
      .andThen {
        case Success(_) =>
          logger.info("S3 Object {} has been successfully renamed to {}", name, newName)

        case Failure(e) =>
          logger.error("Error while renaming object {} to {}. Error: {}", name, newName, e.toString)
      }
  }

  def writeInfo(client: S3AsyncClient, stat: Stat, migrationFileKey: String): Future[Unit] = {
    val lines = List(
      s"started = ${stat.started}",
      s"finished = ${stat.finished}",
      s"migrated_s3_objects = ${stat.migratedS3Objects}"
    )
    val content = lines.mkString("\n")
    // Stored under the label, next to the moved objects, not under the configured prefix.
    val filekey = s"$label/$migrationFileKey"

    S3Api.createS3Object(filekey, content)
  }

  private object S3Api {

    def listS3Objects(prefix: String): Source[S3Object, NotUsed] = {
      val request = ListObjectsV2Request.builder.bucket(bucket).prefix(prefix).build

      logger.info("Start ListObjectsV2Request for: {}", prefix)
      // The paginator is a Publisher, so further list requests are only sent as the stream asks
      // for more objects.
      val response = client.listObjectsV2Paginator(request)
      // transform paginated response into source of object summaries
      Source.fromPublisher(response).flatMapConcat(r => Source(r.contents.asScala.toList))
    }

    def moveS3Object(oldKey: String, newKey: String): Future[Unit] = {
      for {
        // The delete runs only after the copy succeeded; if the copy fails, the old key is left in
        // place.
        _ <- copyS3Object(oldKey, newKey)
        _ <- deleteS3Object(oldKey)
      } yield ()
    }

    def copyS3Object(oldKey: String, newKey: String): Future[Unit] = {
      val request = CopyObjectRequest.builder
        .sourceBucket(bucket).sourceKey(oldKey)
        .destinationBucket(bucket).destinationKey(newKey)
        .build

      client.copyObject(request)
        .asScala
        .andThen {
          case Success(_) =>
            logger.debug("Successfully copied object {} to {}", oldKey, newKey)
          case Failure(e) =>
            logger.error("Error while copying key {} to {}. Error: {}", oldKey, newKey, e.toString)
        }.map(_ => ())
    }

    def deleteS3Object(key: String): Future[Unit] = {
      val request = DeleteObjectRequest.builder
        .bucket(bucket).key(key)
        .build

      client.deleteObject(request)
        .asScala
        .andThen {
          case Success(_) =>
            logger.debug("Successfully deleted object {}", key)
          case Failure(e) =>
            logger.error("Error while deleting key {}. Error: {}", key, e.toString)
        }.map(_ => ())
    }

    def createS3Object(key: String, content: String): Future[Unit] = {
      val request = PutObjectRequest.builder()
        .bucket(bucket).key(key)
        .build()
      val requestBody = AsyncRequestBody.fromString(content)

      client.putObject(request, requestBody)
        .asScala
        .andThen {
          case Success(_) =>
            logger.debug("Successfully created object {}", key)
          case Failure(e) =>
            logger.error("Error while creating object {}. Error: {}", key, e.toString)
        }.map(_ => ())
    }
  }

}

object S3Migration {

  /**
   * Builds a migration for the given store and starts it right away; the Future holds the stats,
   * or None when nothing was moved.
   */
  def apply(s3: S3)(implicit ec: ExecutionContext, mat: Materializer): Future[Option[Stat]] = {
    new S3Migration(s3).start()
  }

  case class Stat(started: Instant, finished: Instant, migratedS3Objects: Int)
}
