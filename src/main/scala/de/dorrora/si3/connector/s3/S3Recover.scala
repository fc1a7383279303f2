/*
 * Restores every object and page key under two store prefixes to an earlier S3 version by copying
 * that version over itself. start opens a connection, recover wraps run with timing and logs, and
 * run merges the version listings of both prefixes, throttles them, copies each chosen version
 * back onto its key and counts the successes. The threshold decides which version a key gets: the
 * newest one before it, or the oldest one when none is given. The Future completes with the count,
 * or fails on the first failed copy.
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.common.{richerLongWrapper, richerJavaCompletableFutureWrapper}
import de.dorrora.si3.connector.api.kernel.SepKernelApi
import org.apache.pekko.NotUsed
import org.apache.pekko.stream.Materializer
import org.apache.pekko.stream.scaladsl.{Merge, Sink, Source}
import software.amazon.awssdk.services.s3.model.*

import java.time.Instant
import java.time.temporal.ChronoUnit
import scala.concurrent.duration.DurationInt
import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.CollectionConverters.*
import scala.util.{Failure, Success}

class S3Recover()(implicit
    conf: S3ConnectorConfig,
    ec: ExecutionContext,
    mat: Materializer,
    kernel: SepKernelApi
) {

  /**
   * Throttle rate for the merged stream: at most this many versions are handed to copying per
   * second.
   */
  private val objectsPerSecond = 100
  /**
   * Upper bound on copy requests in flight at once, so results may arrive out of listing order.
   */
  private val concurrentObjects = 100

  /**
   * The connection is built first, so a failed connect fails the Future before any listing starts.
   */
  def start(threshold: Option[Instant]): Future[Int] = {
    for {
      s3 <- connection()
      result <- recover(threshold)(s3)
    } yield result
  }

  def recover(
      threshold: Option[Instant]
  )(implicit s3: S3): Future[Int] = {
    logger.info("Start recover of S3 store." + threshold.map(t => s"Point in time: $t").getOrElse(""))

    val started = System.currentTimeMillis()

    run(threshold).andThen {
      case Success(c) =>
        val took = (System.currentTimeMillis - started).humanDuration
        logger.info(s"Recover of {} objects successfully finished. Took {}", c, took)
      case Failure(t) =>
        logger.error("Error during recovery. Error: {}", t.toString)
    }

  }

  /**
   * scan emits its start value 0 before any element, so Sink.last completes with 0 when both
   * prefixes list nothing, and with n after n successful copies; a failed copy fails the stream
   * and so the returned Future.
   */
  def run(threshold: Option[Instant])(implicit s3: S3): Future[Int] = {
    val objects = {
      if (threshold.isDefined)
        closestVersions(s3.objectsPrefix, threshold.get)
      else
        oldestVersions(s3.objectsPrefix)
    }
    val pages = {
      if (threshold.isDefined)
        closestVersions(s3.pagePrefix, threshold.get)
      else
        oldestVersions(s3.pagePrefix)
    }

    Source
      .combine(objects, pages)(Merge(_))
      .throttle(objectsPerSecond, 1.second) // Rate limit
      .mapAsyncUnordered(concurrentObjects) { (objectVersion: ObjectVersion) => restoreVersion(objectVersion) }
      .scan(0) { (counter, objectVersion) =>
        logger.info(
          "Successfully recovered object {}. Recovered versionId: {}",
          objectVersion.key(),
          objectVersion.versionId()
        )
        counter + 1
      }
      .runWith(Sink.last)
  }

  /**
   * Copying a version onto its own key makes it the new current version. When retention days are
   * configured, a GOVERNANCE retention of now plus that many days is requested only after a
   * successful copy; that request is not awaited, so its failure is only logged and the result
   * still completes with obj.
   */
  def restoreVersion(obj: ObjectVersion)(implicit s3: S3): Future[ObjectVersion] = {
    val request = CopyObjectRequest.builder
      .sourceBucket(s3.bucket)
      .sourceKey(obj.key)
      .destinationBucket(s3.bucket)
      .destinationKey(obj.key)
      .sourceVersionId(obj.versionId())
      .build()

    s3.client
      .copyObject(request)
      .whenComplete((response: CopyObjectResponse, err: Throwable) => {
        if (err != null) {
          logger.error("Cannot recover object {}. Error: {}", obj.key(), err.toString)
        } else {
          // Set retention period (GOVERNANCE mode) for the restored object
          s3.opts.retentionPeriod match {
            case Some(retentionPeriodDays) =>
              val instant = Instant.now().plus(retentionPeriodDays, ChronoUnit.DAYS)
              val lockRetention =
                ObjectLockRetention.builder.mode("GOVERNANCE").retainUntilDate(instant).build()
              val retentionRequest = PutObjectRetentionRequest.builder
                .bucket(s3.bucket)
                .key(obj.key())
                .retention(lockRetention)
                .build()
              s3.client
                .putObjectRetention(retentionRequest)
                .whenComplete((response: PutObjectRetentionResponse, err: Throwable) => {
                  if (err != null) {
                    logger.warn("Cannot set retention period for object {}. Error: {}", obj.key(), err.toString)
                  }
                })
            case None =>
          }
        }
      })
      .asScala
      .map(_ => obj)
  } andThen {
    case Failure(t) =>
      logger.error("Cannot recover object {}. Error: {}", obj.key(), t.toString)
  }

  /** Queries the versions of objects that are nearest to the threshold
    * @param prefix
    *   The prefix to query
    * @param threshold
    *   The point in time
    * @param s3
    *   The implicit S3 client
    * @return
    *   The versions that are nearest to the threshold
    */
  def closestVersions(prefix: String, threshold: Instant)(implicit s3: S3): Source[ObjectVersion, NotUsed] =
    // Versions at or after the threshold are dropped, and per key the latest remaining
    // lastModified wins, with a tie going to the version met later. Example: versions at 10:00 and
    // 12:00 with threshold 11:00 keep 10:00. fold emits only after the full listing, so every key
    // is held in memory before any restore starts, and keys with no version before the threshold
    // yield nothing.
    allVersions(prefix)
      .filter(version => version.lastModified().isBefore(threshold))
      .fold(Map.empty[String, ObjectVersion]) { case (map, version) =>
        if (map.contains(version.key())) {
          val storedVersion = map(version.key())
          logger.warn("file {} {}", version.key(), version.versionId())
          val newVersion =
            if (storedVersion.lastModified().isAfter(version.lastModified())) storedVersion
            else version

          map + (version.key() -> newVersion)
        } else {
          logger.warn("file {} {}", version.key(), version.versionId())
          map + (version.key() -> version)
        }
      }
      .flatMapConcat(map => Source(map.values.toList))

  def oldestVersions(prefix: String)(implicit s3: S3): Source[ObjectVersion, NotUsed] =
    allVersions(prefix)
      .fold(Map.empty[String, ObjectVersion]) { case (map, version) =>
        if (map.contains(version.key())) {
          val storedVersion = map(version.key())
          logger.warn("file {} {}", version.key(), version.versionId())
          val newVersion =
            // Keeps the earliest lastModified per key; on equal times the version met later
            // replaces the stored one.
            if (storedVersion.lastModified().isBefore(version.lastModified())) storedVersion
            else version

          map + (version.key() -> newVersion)
        } else {
          logger.warn("file {} {}", version.key(), version.versionId())
          map + (version.key() -> version)
        }
      }
      .flatMapConcat(map => Source(map.values.toList))

  def allVersions(prefix: String)(implicit s3: S3): Source[ObjectVersion, NotUsed] = {
    val request = ListObjectVersionsRequest
      .builder()
      .bucket(s3.bucket)
      .prefix(prefix)
      .build()

    // The paginator publisher fetches further listing pages on demand; only versions() entries are
    // emitted, not delete markers.
    val response = s3.client.listObjectVersionsPaginator(request)
    Source
      .fromPublisher(response)
      .flatMapConcat((response: ListObjectVersionsResponse) => {
        Source(response.versions().asScala.toList)
      })
  }

  def connection(): Future[S3] = {
    S3Provider.buildAndConnect(conf, kernel)
  }

}
