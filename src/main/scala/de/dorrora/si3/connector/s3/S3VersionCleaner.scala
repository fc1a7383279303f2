/*
 * Deletes noncurrent object versions and delete markers under the store prefix once they are older
 * than a retention period in days. A Master actor turns each start request into a
 * StartVersionCleaner message, switches to a working state and runs Impl.start on the dispatcher;
 * when the resulting future finishes, the actor sends itself VersionCleanerFinished to return to
 * idle. Impl lists the same object-version pages twice, first for noncurrent versions and then for
 * delete markers, filters them by age, deletes them in batches and sums the deleted counts.
 * Listing and deleting retry with blocking sleeps that grow with each attempt.
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.common.{richerLongWrapper, richerJavaCompletableFutureWrapper}
import de.dorrora.si3.server.actors.core.MasterActor
import org.apache.pekko.NotUsed
import org.apache.pekko.actor.{Props, Timers}
import software.amazon.awssdk.services.s3.model.{Delete, DeleteObjectsRequest, ListObjectVersionsRequest, ObjectIdentifier}

import java.time.Instant
import java.time.temporal.ChronoUnit
import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.CollectionConverters.{ListHasAsScala, SeqHasAsJava}
import scala.util.{Failure, Success}
import scala.concurrent.duration._

object S3VersionCleaner {

  def props(s3: S3): Props = Props(new Master(s3))

  case class Identifier(key: String, versionId: String, lastModified: Instant, size: Long, isLatest: Boolean)

  class Impl(s3: S3)(implicit ec: ExecutionContext, mat: org.apache.pekko.stream.Materializer) {

    val maxConcurrentRequests: Int           = 20
    /**
     * Read once when Impl is built; isObjectIdentifierToBeDeleted subtracts this many days from
     * the current time.
     */
    val retentionPeriodDays: Int             = s3.opts.retentionPeriod.get
    /**
     * Batches of up to 1000 match the S3 per-request key limit for DeleteObjects; at most 20
     * batches start per second, with at most 20 in flight. For example, 2500 eligible identifiers
     * become batches of 1000, 1000 and 500, and the result is the sum of the counts S3 reports as
     * deleted. The future fails if a delete batch fails.
     */
    def start(): Future[Int]                 =
      objectVersions(1)
        .concat(deleteMarkers(1))
        .filter(isObjectIdentifierToBeDeleted)
        .grouped(1000)
        .filter(_.nonEmpty)
        .throttle(maxConcurrentRequests, 1.second)
        .mapAsync(maxConcurrentRequests)(deleteObjectIdentifiers(_))
        .runWith(org.apache.pekko.stream.scaladsl.Sink.fold(0)(_ + _))

    /** Lists objects versions in pages and flats result to get a stream
      * of versions. Elements are filtered out, if they are current version of an
      * object.
      */
    private def objectVersions(attempt: Int): org.apache.pekko.stream.scaladsl.Source[Identifier, NotUsed] = {
      val request  = ListObjectVersionsRequest.builder
        .bucket(s3.bucket)
        .prefix(s3.storePrefix)
        .build
      // The paginator fetches pages lazily as the stream pulls them.
      val response = s3.client.listObjectVersionsPaginator(request)
      org.apache.pekko.stream.scaladsl.Source
        .fromPublisher(response)
        .flatMapConcat(page => org.apache.pekko.stream.scaladsl.Source(page.versions.asScala.toList))
        .filter(!_.isLatest)
        .map(v => Identifier(v.key, v.versionId, v.lastModified, v.size, v.isLatest))
        .recoverWith { case t: Throwable =>
          // Retries start at 1, so a failure sleeps 500, 1000 or 1500 ms and relists from the
          // first page; a fourth failure logs and ends the listing early instead of failing the
          // run. Elements emitted before a failure can be emitted again by the relisting.
          if (attempt > 3) {
            logger.error("Unexpected error while object versions list retrieving during Version cleaning after 3 retries. Error: {}", t.toString)
            org.apache.pekko.stream.scaladsl.Source.empty
          } else {
            Thread.sleep(attempt * 500)
            objectVersions(attempt + 1)
          }
        }
    }

    /** Lists delete markers in pages and flats result to get a stream
      * of versions.
      */
    private def deleteMarkers(attempt: Int): org.apache.pekko.stream.scaladsl.Source[Identifier, NotUsed] = {
      val request  = ListObjectVersionsRequest
        .builder
        .bucket(s3.bucket)
        .prefix(s3.storePrefix)
        .build
      val response = s3.client.listObjectVersionsPaginator(request)
      org.apache.pekko.stream.scaladsl.Source
        .fromPublisher(response)
        .flatMapConcat(page => org.apache.pekko.stream.scaladsl.Source(page.deleteMarkers.asScala.toList))
        .map(d => Identifier(d.key, d.versionId, d.lastModified, 0, d.isLatest))
        .recoverWith { case t: Throwable =>
          if (attempt > 3) {
            logger.error("Unexpected error while delete markers list retrieving during Version cleaning after 3 retries. Error: {}", t.toString)
            org.apache.pekko.stream.scaladsl.Source.empty
          } else {
            Thread.sleep(attempt * 500)
            deleteMarkers(attempt + 1)
          }
        }
    }

    /** Checks if the given identifier fulfills version retention time
      * requirements and can be deleted.
      */
    private def isObjectIdentifierToBeDeleted(version: Identifier): Boolean = {
      // The threshold is recomputed for each element. With 30 days, a version modified 31 days ago
      // is deleted, but one modified exactly at the threshold instant is kept, because isBefore is
      // strict.
      val threshold = Instant.now.minus(retentionPeriodDays, ChronoUnit.DAYS)
      version.lastModified.isBefore(threshold)
    }

    /** Deletes a group of object identifiers */
    private def deleteObjectIdentifiers(versions: Seq[Identifier], attempt: Int = 0): Future[Int]     =
      // Only exceptions thrown while building or sending the request are retried here, with
      // attempt counting from 0 and sleeps of 100, 300, 500 and 700 ms before a fifth failure is
      // rethrown. A failure of the returned future is not retried: it is only logged when attempt
      // is above 2, and it then fails the stream.
      try {
        val ids      = versions.map(v => ObjectIdentifier.builder.key(v.key).versionId(v.versionId).build)
        val delete   = Delete.builder.objects(ids.asJava).build
        val request  = DeleteObjectsRequest.builder.bucket(s3.bucket).delete(delete).build
        val response = s3.client.deleteObjects(request)

        response
          .asScala
          .map(_.deleted().size())(ec)
          .andThen {
            case Success(c)  => if (c > 0) { logger.debug("Successfully deleted {} versions", c) }
            case Failure(th) => if (attempt > 2) { logger.error("Cannot delete versions after 3 attempts. Error: {}", th.toString) }
          }(ec)

      } catch {
        case t: Throwable =>
          if (attempt > 3) {
            logger.error("Unexpected error during versioning clean up. Error: {}", t.toString)
            throw t
          } else {
            val timeToSleep = 100 + attempt * 200
            Thread.sleep(timeToSleep)
            deleteObjectIdentifiers(versions, attempt + 1)
          }
      }
  }

  case object S3VersionCleanerTimerKey

  /********** Messages of S3 Version Cleaner **********/
  /** Start Version cleaning triggered by Timer.
    */
  case object StartVersionCleanerByTimer

  /** Sent by a finished cleaning run to return the actor to Idle state.
    */
  private case object VersionCleanerFinished

  class Master(s3: S3) extends MasterActor with Timers {

    /**
     * Bound to the actor system, so it runs the Impl stream independently of this actor's message
     * handling.
     */
    implicit val mat: org.apache.pekko.stream.Materializer = org.apache.pekko.stream.Materializer(context.system)

    override def preStart(): Unit = {
      log.info("S3VersionCleaner service started")
    }

    override def postStop(): Unit = log.debug("S3VersionCleaner service stopped")

    def receive: Receive = idle

    /** Is called inside [[receive]].
      *
      * Describes the Actor's behaviour when it is in Idle state.
      */
    def idle: Receive = {
      // forward start requests as a version cleaner start message
      case StartVersionCleanerByTimer           =>
        // Both triggers go through StartVersionCleaner, so a single case starts the run.
        self ! new S3Service.StartVersionCleaner()

      case S3Service.StartVersionCleanerAfterGC =>
        self ! new S3Service.StartVersionCleaner()

      // start cleaning and switch to working state until it completes
      case cleaner: S3Service.StartVersionCleaner =>
        logger.info("Starting s3 version cleaning...")
        val started = System.currentTimeMillis
        // Switching before the run starts means that any start request arriving during the run is
        // answered by working.
        context.become(working)
        // Completes the request as soon as the run starts, so callers do not learn its outcome.
        cleaner.success(())
        // Built inside the future, so a store without a retention period ends the run with an
        // error below instead of failing the actor (which would stop the server).
        Future(new Impl(s3)(context.dispatcher, mat))(context.dispatcher)
          .flatMap(_.start())(context.dispatcher)
          .onComplete {
            case Success(c) =>
              val took = (System.currentTimeMillis - started).humanDuration
              if (c > 0) {
                logger.info("Version cleaner finished. Successfully deleted {} versions. Took: {}", c, took)
              } else {
                logger.info("Version cleaner finished. Nothing to delete. Took: {}", took)
              }
              // onComplete runs on a dispatcher thread, outside the actor, so the state change is
              // requested by a message to self rather than by calling become here.
              self ! VersionCleanerFinished
            case Failure(t) =>
              logger.error("Version cleaner finished with error. Error: " + t.toString, t)
              self ! VersionCleanerFinished
          }(context.dispatcher)

    }

    def working: Receive = {

      case VersionCleanerFinished               =>
        context.become(idle)

      case StartVersionCleanerByTimer           =>
        logger.warn("Cannot start new session by timer. Version cleaner still working...")

      case S3Service.StartVersionCleanerAfterGC =>
        logger.warn("Cannot start new session. Version cleaner still working...")

      case cleaner: S3Service.StartVersionCleaner =>
        logger.warn("Cannot start new session. Version cleaner already started...")
        // A rejected request is still completed, so a waiting caller is not left pending.
        cleaner.success(())

    }
  }
}
