package de.dorrora.si3.connector.s3.page

import de.dorrora.si3.common
import de.dorrora.si3.common.richerThrowableWrapper
import de.dorrora.si3.connector.api.page.PageMetaInfoVersion1.{PageContentMeta, PageMetaInfoV1}
import de.dorrora.si3.connector.s3.*
import de.dorrora.si3.connector.api.page.checkPageContentMagic
import de.dorrora.si3.server.actors.core.MasterActor
import de.dorrora.si3.server.actors.Message
import de.dorrora.si3.common.Execs
import de.dorrora.si3.common.Hash
import de.dorrora.si3.common.BBuffer
import de.dorrora.si3.connector.api.utils.ServerBlocker
import org.apache.pekko.actor.Timers
import software.amazon.awssdk.core.async.{AsyncRequestBody, AsyncResponseTransformer}
import software.amazon.awssdk.services.s3.model.*

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.CompletionException
import scala.concurrent.{Future, Promise}
import scala.util.{Failure, Success}
import de.dorrora.si3.common.TrashDirTracker

object S3Pages:

  class Master extends MasterActor with Timers:

    private def isUploadAllowed(): Boolean = !blockedServices.isServiceBlocked(ServerBlocker.Upload)

    /**
     * When the queue is empty the synchronized count is shown over itself, so 5 synchronized pages
     * give "Finished pages(5/5)". While pages are queued it shows synchronized over queued, e.g.
     * "Uploading pages(5/12)".
     */
    private def formatUploadingStatus: String =
      if pagesToUpload.isEmpty && synchronizedPagesCount == 0 then
        "Finished"
      else if (pagesToUpload.isEmpty && synchronizedPagesCount != 0) then
        s"Finished pages(${synchronizedPagesCount}/${synchronizedPagesCount})"
      else
        s"Uploading pages(${synchronizedPagesCount}/${pagesToUpload.size})"

    /**
     * Retries itself recursively. Attempts 1 to 4 each call putObjectRetention, and the promise
     * fails once the attempt number exceeds 3. On the first exhaustion (retried false) a touch
     * work item is queued with retried=true, so a second exhaustion only logs. With no retention
     * period configured the promise succeeds at once.
     */
    private def updateRetentionPeriod(pageId: Int,
                              objectKey: String,
                              promise: Promise[Boolean], attempt: Int,
                              workerNumber: Int,
                              retried: Boolean): Unit =
      // Worker number 0 gets no log prefix.
      val prefix = if (workerNumber != 0) s"Worker ${workerNumber}: " else ""
      try
        this.s3.opts.retentionPeriod match
          case Some(retentionPeriodDays) =>
            // The retain-until date counts from the moment of the call, so every successful call
            // moves it forward by the full period.
            val instant = Instant.now().plus(retentionPeriodDays, ChronoUnit.DAYS)
            val lockRetention = ObjectLockRetention.builder()
              .mode("GOVERNANCE")
              .retainUntilDate(instant)
              .build()

            val retentionRequest = PutObjectRetentionRequest.builder()
              .bucket(this.s3.bucket).key(objectKey)
              .retention(lockRetention)
              .build()

            this.s3.client.putObjectRetention(retentionRequest).whenComplete((res, err) =>
              if (err != null) {
                // An object that is already WORM locked counts as up to date, so this path
                // succeeds instead of retrying. The match depends on the error text.
                if (err.toString.contains("Object is WORM protected")) {
                  logger.debug("Worker {}: Retention period for page p:{} is up to date!", workerNumber, objectKey)
                  promise.success(true)
                } else if (attempt > 3) {
                  if (!retried) {
                    logger.warn("{}Cannot set retention period for page {} after {} consecutive retries. The next attempt will be made soon. Error: {}", prefix, objectKey, attempt - 1, err.toString)
                    val work =
                      // A key containing ".pgc" selects content work and anything else selects
                      // body work. The true flag marks the item as a retry, so it is not queued a
                      // second time.
                      if objectKey.contains(".pgc") then TouchPageContentWork(pageId, true)
                      else TouchPageBodyWork(pageId, true)
                    this.pendingWork.enqueue(work)

                    // Workers are woken so the queued item is picked up.
                    this.workers.foreach(_ ! WorkAvailable)
                  } else {
                    logger.warn("{}Cannot set retention period for page {} after {} consecutive retries. Retention period will be updated on next GC run. Error: {}", prefix, objectKey, attempt - 1, err.toString)
                  }

                  promise.failure(err)
                }
                else updateRetentionPeriod(pageId, objectKey, promise, attempt + 1, workerNumber, retried)
              } else {
                logger.info("Worker {}: Retention period for page p:{} updated", workerNumber, objectKey)
                promise.success(true)
              }
            )
          case None =>
            promise.success(true)
      catch
        // Only a connection-pool acquire timeout thrown before the future is returned is retried
        // here. Any other synchronous exception propagates out of this method.
        case ex: CompletionException if ex.toString.contains("Acquire operation took longer than the configured maximum time") =>
          if (attempt > 3) {
            if (!retried) {
              logger.warn("{}Cannot set retention period for page {} after {} consecutive retries. The next attempt will be made soon. Error: {}", prefix, objectKey, attempt - 1, ex.toString)
              val work = if objectKey.contains(".pgc") then TouchPageContentWork(pageId, true) else TouchPageBodyWork(pageId, true)
              this.pendingWork.enqueue(work)
              this.workers.foreach(_ ! WorkAvailable)
            } else {
              logger.warn("{}Cannot set retention period for page {} after {} consecutive retries. Retention period will be updated on next GC run. Error: {}", prefix, objectKey, attempt - 1,  ex.toString)
            }

            promise.failure(ex)
          }
          else updateRetentionPeriod(pageId, objectKey, promise, attempt + 1, workerNumber, retried)

    /**
     * Retries while attempt is below 3. An error mentioning the bypass-governance header is not
     * retried.
     */
    private def setRetentionPeriodOnObj(objectKey: String, retentionPeriodDays: Int, attempt: Int,
                                        workerNumber: Option[Int]): Future[PutObjectRetentionResponse] =

      val prefix = workerNumber match
        case Some(value) => s"Worker ${value}: "
        case None => ""

      val instant = Instant.now().plus(retentionPeriodDays, ChronoUnit.DAYS)
      val lockRetention = ObjectLockRetention.builder()
        .mode("GOVERNANCE")
        .retainUntilDate(instant)
        .build()

      val retentionRequest = PutObjectRetentionRequest.builder()
        .bucket(this.s3.bucket).key(objectKey)
        .retention(lockRetention)
        .build()

      this.s3.client.putObjectRetention(retentionRequest)
        .whenComplete((res, err) => {
          if err != null && !err.getMessage.contains("Object lock header X-Amz-Bypass-Governance-Retention must be TRUE") then
            if attempt >= 3 then
              logger.info("{}Cannot set retention period on page {} after {} retries. Error: {}", prefix, objectKey, attempt, err.toString)
              Future.failed(err)
            else
              setRetentionPeriodOnObj(objectKey, retentionPeriodDays, attempt + 1, workerNumber)
          else
            Future.successful[Unit](())
        }).asScala

    /**
     * Pages still in use are skipped. A missing remote body leaves the page in toDel, so it is
     * checked again on the next call.
     */
    private def checkForDeletion(): Unit =
      this.toDel.foreach { p =>
        if !this.inUse(p) then
          val req = HeadObjectRequest.builder().bucket(this.s3.bucket)
            .key(this.s3.pageBodyKey(p)).build()
          this.s3.client.headObject(req).onComplete:
            case Success(x) =>
              // The local body is deleted only when its size equals the remote content length. The
              // entry leaves toDel after any successful head, even when the sizes differ.
              if Files.exists(conf.pageBodyPath(p)) &&
                x.contentLength() == Files.size(conf.pageBodyPath(p))
              then
                Files.delete(conf.pageBodyPath(p))
              this.toDel.remove(p)
            case Failure(e: CompletionException) if e.getCause.isInstanceOf[NoSuchKeyException] =>
              logger.warn("Unexpected error during check of page p:{} body before local file deletion. Error {}", p, e.getMessage)
            case Failure(e: NoSuchKeyException) =>
              logger.warn("Unexpected error during check of page p:{} body before local file deletion. Error {}", p, e.getMessage)
            case Failure(e) =>
              logger.warn("Unexpected error during check of page p:{} body existence. Error {}", p, e.getMessage)
      }

    /**
     * TrashDirTracker is reduced only after the remote delete succeeds.
     */
    private def purgePageFromTrash(name: String, size: Long, promise: Promise[Boolean]): Unit =
      try
        val reqBuilder = DeleteObjectRequest.builder().bucket(this.s3.bucket).key(name)
        val req = reqBuilder.build()
        val f = this.s3.client.deleteObject(req)
        f.onComplete {
          case Success(_) =>
            TrashDirTracker.minus(size)
            promise.success(true)
          case Failure(err) =>
            logger.error("Failed to delete page from trash {}. Error: {}", name, err.getMessage)
            promise.failure(err)
        }
      catch
        // Only exceptions thrown before deleteObject returns reach this catch. Asynchronous
        // failures go through onComplete above. Access Denied is expected while the retention lock
        // is active, so the promise still succeeds.
        case ex: CompletionException if ex.getMessage.contains("Access Denied") =>
          logger.warn("Page p:{} purge not permitted due to retention settings. Please try again later...", name)
          promise.success(true)
        case ex : Throwable =>
          logger.warn("Unexpected error during page p:{} purge. Error {}", name, ex.getMessage)
          promise.failure(ex)

    /**
     * Fetches only the first 24 bytes of the content object: a 2-byte magic, a 2-byte amount and a
     * 20-byte hash. Any failure, including a wrong magic, is logged and the metadata is returned
     * unchanged. A null pgcMeta means there is no content object to read.
     */
    def getContent(pageId: Int, pageMetaInfo: PageMetaInfoV1): Future[(Int, PageMetaInfoV1)] =
      if (pageMetaInfo.pgcMeta ne null) then
        val req = GetObjectRequest.builder
          .bucket(this.s3.bucket)
          .key(this.s3.pageContentKey(pageId))
          .range("bytes=0-23")
          .build
        this.s3.client.getObject(req, AsyncResponseTransformer.toBytes[GetObjectResponse]).asScala
          .map { res =>
            val buffer = BBuffer(res.asByteArray)

            // check MAGIC
            checkPageContentMagic(pageId, buffer.getShort)

            val amount = buffer.getShort

            // Hash
            val passHash =
              // A header shorter than 24 bytes yields no hash rather than an error.
              if buffer.remaining < 20 then
                None
              else
                Hash.optional(buffer.get(20))

            val contentMeta = PageContentMeta(
              pageId,
              passHash,
              Some(amount),
              pageMetaInfo.pgcMeta.size,
              pageMetaInfo.pgcMeta.lastModified.truncatedTo(ChronoUnit.SECONDS)
            )

            pageId -> pageMetaInfo.copy(pgcMeta = contentMeta)
          }(using Execs.syncEc)
          .recover { case e: Throwable =>
            logger.error(s"Unexpected error during page p:$pageId content loading. Error:", e)
            pageId -> pageMetaInfo
          }(using Execs.syncEc)
      else
        Future.successful(pageId -> pageMetaInfo)

    /**
     * Copies a page into trash and leaves the source in place. A suffix of "pg" selects the body
     * key and any other suffix selects the content key. If the source head fails, a local file
     * under pageDir is uploaded instead. An existing trash object counts as success.
     */
    private def copyPageToTrash(id: Int, suffix: String, when: Long, m: CopyPageToTrash): Unit =
      val key =
        if suffix == "pg" then
          this.s3.pageBodyKey(id)
        else
          this.s3.pageContentKey(id)
      val trashKey = this.s3.pageTrashKey(id, suffix, when)
      var size = 0L
      try {
        val headObject = HeadObjectRequest.builder
          .bucket(this.s3.bucket)
          .key(key).build

        this.s3.client.headObject(headObject).whenComplete((headResponse, err) => {
          if err != null then
            val origin = conf.pageDir.resolve(s"${m.id}.${m.suffix}")
            if (Files.exists(origin))
              copyLocalPageToTrash(m.id, m.suffix, m.when, m, origin)
            else
              logger.error("Failed to get page p:{}.{} file header for copying to trash. Error: {}. Cause: {}", id, suffix, err.getMessage, err.getCause.toString)
              m.failure(err)
          else
            val trashHeadObject = HeadObjectRequest.builder
              .bucket(this.s3.bucket)
              .key(trashKey).build
            this.s3.client.headObject(trashHeadObject).whenComplete((trashHeadResponse, err1) => {
              if err1 != null then
                // Only a missing trash key allows the copy. Any other head error fails the
                // message.
                if err1.getCause.isInstanceOf[NoSuchKeyException] then
                  size = headResponse.contentLength()
                  val req = CopyObjectRequest.builder()
                    .sourceBucket(this.s3.bucket)
                    .sourceKey(key)
                    .destinationBucket(this.s3.bucket)
                    .destinationKey(trashKey)
                    .build()
                  this.s3.client.copyObject(req).whenComplete((res, err2) => {
                    if err2 != null then
                      logger.error("Failed to copy page p:{}.{} to trash.  Error: {}. Cause: {}", id, suffix, err2.getMessage, err2.getCause.toString)
                      m.failure(err2)
                    else
                      // The tracker grows by the source length taken from the first head request.
                      common.TrashDirTracker.plus(size)
                      // A retention failure is only logged. The message succeeds as soon as the
                      // copy is done, without waiting for retention.
                      setRetentionPeriod(trashKey).onComplete {
                        case Success(res) =>
                          if (this.s3.opts.retentionPeriod.isDefined)
                            logger.debug("Page p:{}.{}.{} retention period updated", id, suffix, when)
                        case Failure(err) =>
                          logger.error("Unexpected error during page p:{}.{}.{} retention period update. Error: {}", id, suffix, when, err.getMessage)
                      }(using Execs.syncEc)
                      m.success(())
                  })
                else
                  logger.error("Failed to get page p:{}.{}.{} file header in trash. Error: {}. Cause: {}", id, suffix, when, err1.getMessage, err1.getCause.toString)
                  m.failure(err1)
              else
                logger.info("Page p:{}.{}.{} already exists in trash", id, suffix, when)
                m.success(())
            })
        })
      } catch
        case ex: Throwable =>
          logger.error("Unexpected error during page p:{}.{} copying to trash. Error: {}. Cause: {}", id, suffix,  ex.toString, ex.getCause)
          m.failure(ex)

    /**
     * A missing remote object counts as already deleted and succeeds with 0 bytes. Otherwise the
     * content length from the head request is passed on as the freed size.
     */
    private def deletePageWithoutMovingToTrash(id: Int, suffix: String, m: Message[Long]): Unit =
      val key =
        if suffix == "pg" then
          this.s3.pageBodyKey(id)
        else
          this.s3.pageContentKey(id)

      var encodedUrl = ""
      try
        encodedUrl = URLEncoder.encode(s"${this.s3.bucket}/$key", StandardCharsets.UTF_8.toString)
      catch
        case e: UnsupportedEncodingException =>
          logger.error(s"URL could not be encoded: ${e.getMessage}")

      try {
        val headObject = HeadObjectRequest.builder
          .bucket(this.s3.bucket)
          .key(key).build

        this.s3.client.headObject(headObject).whenComplete((headResponse, err) => {
          if (err != null) {
            if (err.getCause.isInstanceOf[NoSuchKeyException]) then
              logger.error("Page p:{}.{} seems is already deleted. Error: {}. Cause: {}", id, suffix, err.getMessage, err.getCause.toString)
              m.success(0L)
            else
              logger.error("Failed to get page p:{}.{} file header. Error: {}. Cause: {}", id, suffix, err.getMessage, err.getCause.toString)
              m.failure(err)
          } else {
            val size = headResponse.contentLength()
            deleteOriginalPageAfterCopyingToTrash(key, id, None, suffix, size, m.p, isRecover = false, null, 1)
          }
        })
      } catch
        case e: CompletionException if e.getCause.isInstanceOf[NoSuchKeyException] =>
          logger.warn("Page p:{}.{} seams already deleted", id, suffix)
        case e: Throwable =>
          logger.error("Unexpected error during page p:{}.{} deleting. Error: {}", id, suffix, e.toString)
          m.failure(e)

    /**
     * Steps run in this order: head the trash key, head the source, copy unless already in trash,
     * set retention, delete the source. With isRecover set, failures are only logged and never
     * reach m, and a successful run ends in recoverPage instead of completing m.
     */
    private def moveToTrash(id: Int, suffix: String, when: Long, m: MovePageToTrashOrRecover, isRecover: Boolean = false, recoveryMessage: RecoverPageFromTrash = null, isCorrupted: Boolean): Unit =
      var encodedUrl: String = null
      val key =
        if suffix == "pg" then
          s3.pageBodyKey(id)
        else
          s3.pageContentKey(id)

      val trashKey = this.s3.pageTrashKey(id, suffix, when, isCorrupted)
      var isAlreadyInTrash = false
      var size = 0L
      val origin = conf.pageDir.resolve(s"${m.id}.${m.suffix}")

      def versioningBasedDelete(): Unit =
        deleteOriginalPageAfterCopyingToTrash(key, id, None, suffix, size, m.p, isRecover, recoveryMessage, 1)

      try {
        val trashHeadObject = HeadObjectRequest.builder
          .bucket(this.s3.bucket)
          .key(trashKey).build

        this.s3.client.headObject(trashHeadObject).whenComplete((trashHeadResponse, err) => {
          if (err != null) {
            if err.getCause.isInstanceOf[NoSuchKeyException] then
              isAlreadyInTrash = false
            else
              logger.error("Failed to get page p:{}.{}.{} file header in trash. Error: {}. Cause: {}", id, suffix, when, err.getMessage, err.getCause.toString)
              if !isRecover then
                m.failure(err)
          } else {
            // A zero-length trash object is not counted as present, so the copy overwrites it.
            if trashHeadResponse.contentLength() > 0 then
              isAlreadyInTrash = true
            logger.info("Page p:{}.{}.{} copied to trash", id, suffix, when)
          }

          try
            encodedUrl = URLEncoder.encode(s"${this.s3.bucket}/$key", StandardCharsets.UTF_8.toString)
          catch
            case e: UnsupportedEncodingException =>
              logger.error(s"URL could not be encoded: ${e.getMessage}")

          try
            val headObject = HeadObjectRequest.builder
              .bucket(this.s3.bucket)
              .key(key).build

            this.s3.client.headObject(headObject).whenComplete((headResponse, err) => {
              if (err != null) {
                if err.getCause.isInstanceOf[NoSuchKeyException] then
                  // If the source is missing remotely but present locally, the local file is moved
                  // to trash instead.
                  if Files.exists(origin) then
                    logger.info("Page p:{}.{} is missing in remote store, but exists locally. Moving local file to trash...", id, suffix)
                    moveLocalPageToTrash(m.id, m.suffix, m.when, m, origin, isRecover, recoveryMessage, m.isCorrupted)
                  else
                    logger.warn("Page p:{}.{} seems is already deleted!", id, suffix)
                    if !isRecover then
                      m.success(0L)
                    else
                      recoverPage(recoveryMessage)
                else
                  logger.error("Failed to get page p:{}.{}  file header. Error: {}. Cause: {}", id, suffix, err.getMessage, err.getCause.toString)
                  m.failure(err)
              } else {
                size = headResponse.contentLength()
                // A page already in trash skips the copy and the retention update and goes
                // straight to deleting the source.
                if (isAlreadyInTrash) {
                  versioningBasedDelete()
                } else {
                  val req = CopyObjectRequest.builder()
                    .sourceBucket(this.s3.bucket)
                    .sourceKey(key)
                    .destinationBucket(this.s3.bucket)
                    .destinationKey(trashKey)
                    .build()
                  this.s3.client.copyObject(req).whenComplete((res, err) => {
                    if err != null then
                      logger.error("Failed to copy page p:{}.{} to trash during move operation. Error: {}. Cause: {}", id, suffix, err.getMessage, err.getCause.toString)
                      // When the copy fails, the source object is not deleted.
                      if !isRecover then
                        m.failure(err)
                    else
                      common.TrashDirTracker.plus(size)
                      // The source is deleted whatever the retention outcome, because the trash
                      // copy already exists.
                      setRetentionPeriod(trashKey).onComplete {
                        case Success(res) =>
                          if (this.s3.opts.retentionPeriod.isDefined)
                            logger.debug("Page p:{}.{}.{} retention period updated", id, suffix, when)
                          versioningBasedDelete()
                        case Failure(err) =>
                          logger.error("Unexpected error during page p:{}.{}.{} retention period update. Error: {}", id, suffix, when, err.getMessage)
                          versioningBasedDelete()
                      }(using Execs.syncEc)
                  })
                }
              }
            })
          catch
            case e: CompletionException if e.getCause.isInstanceOf[NoSuchKeyException] =>
              logger.warn("Page p:{}.{} seams already deleted", id, suffix)
            case e: Throwable =>
              logger.error("Unexpected error during page p:{}.{} deleting. Error: {}", id, suffix, e.toString)
              if !isRecover then
                m.failure(e)
        })
      } catch
        case e: CompletionException if e.getCause.isInstanceOf[NoSuchKeyException] =>
          ()
        case e: Throwable =>
          logger.error("Unexpected error during page p:{}.{}. deleting. Error: {}. Cause {}", id, suffix, e.toString, e.getCause)
          if !isRecover then
            m.failure(e)

    /**
     * Tries the delete up to 4 times (attempt 1 to 4) before failing the promise. On success,
     * PagesDirTracker drops by the remote size, and also by the local file size when a local copy
     * exists and is removed.
     */
    private def deleteOriginalPageAfterCopyingToTrash(name: String, id: Int, version: Option[String], suffix: String, size: Long, promise: Promise[Long], isRecover: Boolean, recoveryMessage: RecoverPageFromTrash, attempt: Int): Unit =
      val origin = conf.pageDir.resolve(s"$id.$suffix")
      val req = DeleteObjectRequest.builder().bucket(this.s3.bucket).key(name)
      this.s3.client.deleteObject(req.build()).whenComplete((res, err) =>
        if (err != null) {
          if attempt > 3 then
            logger.error("Failed to delete page p:{}.{}. Error: {}. Cause: {}", id, suffix, err.getMessage, err.getCause.toString)
            promise.failure(err)
          else
            deleteOriginalPageAfterCopyingToTrash(name, id, version, suffix, size, promise, isRecover, recoveryMessage, attempt + 1)
        } else {
          if attempt == 1 then
            logger.debug("Page p:{}.{} deleted from /pages folder", id, suffix)
          else
            logger.debug("Page p:{}.{} deleted from /pages folder after {} attempts", id, suffix, attempt)

          common.PagesDirTracker.minus(size)
          if Files.exists(origin) then
            val size = Files.size(origin)
            common.PagesDirTracker.minus(size)
            Files.delete(origin)

          // The promise gets the size parameter, not the local file size read inside the block
          // above. In recovery mode the promise is left for recoverPage.
          if !isRecover then
            promise.success(size)
          else
            recoverPage(recoveryMessage)
        }
      )

    /**
     * Uploads the local file only when the trash key is absent. An existing trash object counts as
     * success. The local file is kept.
     */
    private def copyLocalPageToTrash(id: Int, suffix: String, when: Long, m: CopyPageToTrash, origin: Path): Unit =
      try {
        val trashKey = this.s3.pageTrashKey(id, suffix, when)

        val size = Files.size(origin)
        try {
          val trashHeadObject = HeadObjectRequest.builder
            .bucket(this.s3.bucket)
            .key(trashKey).build

          this.s3.client.headObject(trashHeadObject).whenComplete((trashHeadResponse, err) => {
            if err != null then
              if (err.getCause.isInstanceOf[NoSuchKeyException]) {
                val bodyReq = PutObjectRequest.builder()
                  .bucket(this.s3.bucket)
                  .key(trashKey)
                  .build()

                val body = AsyncRequestBody.fromFile(origin)

                this.s3.client.putObject(bodyReq, body).whenComplete((res, err1) => {
                  if (err1 != null) {
                    logger.error("Unexpected error during page p:{}.{} copying to trash. Error: {}", id, suffix, err1.toString)
                    m.failure(err1)
                  } else {
                    common.TrashDirTracker.plus(size)
                    m.success(())
                  }
                })
              } else
                logger.error("Failed to get page p:{}.{}.{} file header in trash. Error: {}. Cause: {}", id, suffix, when, err.getMessage, err.getCause.toString)
                m.failure(err)
            else
              logger.info("Page p:{}.{}.{} already exists in trash", id, suffix, when)
              m.success(())
          })
        } catch
          case ex: Throwable =>
            logger.error("Unexpected error during page p:{}.{} copying to trash. Error: {}. Cause: {}", id, suffix, ex.toString, ex.getCause)
            m.failure(ex)
      }

    /**
     * Files.size runs outside the try, so a missing file throws to the caller instead of failing
     * m. A file that still exists after the delete is reported as 0 bytes freed.
     */
    private def deleteLocalPageWithoutMovingToTrash(id: Int, suffix: String, origin: Path, m: Message[Long]): Unit =
      val size = Files.size(origin)
      try {
        Files.delete(origin)
        if (Files.exists(origin)) {
          logger.warn("Page p:{} is still exist in /pages after deletion try", id)
          m.success(0L)
        } else {
          logger.debug("Page p:{}.{} was successfully deleted without moving to trash", id, suffix)
          common.PagesDirTracker.minus(size)
          m.success(size)
        }
      } catch {
        case e: Throwable =>
          logger.error("Unexpected error during page p:{}.{} deleting. Error: {}. Cause: {}", id, suffix, e.toString, e.getCause)
          m.failure(e)
      }

  end Master
end S3Pages
