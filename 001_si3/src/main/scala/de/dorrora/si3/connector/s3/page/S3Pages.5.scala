package de.dorrora.si3.connector.s3.page

import de.dorrora.si3.common.{Execs, PagesDirTracker, TrashDirTracker, fail, richerThrowableWrapper}
import de.dorrora.si3.connector.api.obj.ObjectCorruptionsStore
import de.dorrora.si3.connector.api.page.PageMetaInfoVersion1.PageContentMeta
import de.dorrora.si3.connector.api.page._
import de.dorrora.si3.connector.s3._
import de.dorrora.si3.server.actors.core.MasterActor
import org.apache.pekko.actor._
import software.amazon.awssdk.core.async.AsyncRequestBody
import software.amazon.awssdk.services.s3.model.{CopyObjectRequest, HeadObjectRequest, ListObjectsV2Request, PutObjectRequest}

import java.nio.file.{Files, Path}
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.CompletionException
import java.util.function.Consumer
import scala.collection.mutable.ListBuffer
import scala.concurrent.duration._
import scala.concurrent.{Future, Promise}
import scala.util.{Failure, Success}

object S3Pages {

  import de.dorrora.si3.connector.s3.logger

  class Master extends MasterActor with Timers {

    private def moveLocalPageToTrash(id: Int, suffix: String, when: Long, m: MovePageToTrashOrRecover,
                                     origin: Path, isRecover: Boolean, recoveryMessage: RecoverPageFromTrash, isCorrupted: Boolean): Unit = {
      val trashKey = s3.pageTrashKey(id, suffix, when, isCorrupted)
      // The size is read before any async step because origin is deleted in the callback and could
      // no longer be measured then.
      val size = Files.size(origin)
      try { // check if such object is already in trash
        val trashHeadObject = HeadObjectRequest.builder().bucket(s3.bucket).key(trashKey).build()
        s3.client.headObject(trashHeadObject)
          .whenComplete((x, err) => if (err != null) {
            // Only a missing trash key leads to an upload; any other head failure fails m.
            if (err.getCause.isInstanceOf[software.amazon.awssdk.services.s3.model.NoSuchKeyException]) { // now copy to trash
              val bodyReq = PutObjectRequest.builder().bucket(s3.bucket).key(trashKey).build
              val body = AsyncRequestBody.fromFile(origin)
              s3.client.putObject(bodyReq, body)
                .whenComplete((x, err) => if (err != null) {
                  logger.error("Unexpected error during page p:{}.{} deleting. Error: {}", id, suffix, err.toString)
                  m.failure(err)
                } else {
                  TrashDirTracker.plus(size) // add to /pages-trash tracker
                  // delete origin
                  Files.delete(origin)
                  // If the file survives deletion, m reports 0 freed bytes, the /pages tracker is
                  // not decreased and no recovery runs.
                  if (Files.exists(origin)) {
                    logger.warn("Page p:{} is still exist in /pages after deletion try", id)
                    m.success(0)
                  }
                  else {
                    logger.debug("Page p:{}.{}.{} was successfully moved to trash", id, suffix, when)
                    PagesDirTracker.minus(size) // subtract from /pages tracker
                    if (!isRecover) {
                      m.success(size)
                    }
                    else {
                      // On recovery, completion is left to recoverPage, which completes
                      // recoveryMessage instead of m.
                      recoverPage(recoveryMessage)
                    }
                  }
                })
            } else {
              logger.error("Failed to get page p:{}.{}.{} file header in trash. Error: {}. Cause: {}", id, suffix, when, err.getMessage, err.getCause.toString)
              m.failure(err)
            }
          } else {
            // finalize moving process
            PagesDirTracker.minus(size) // subtract from /pages tracker
            logger.debug("Page p:{}.{}.{} was successfully copied to trash", id, suffix, when)
            if (!isRecover) {
              m.success(size)
            }
            else {
              recoverPage(recoveryMessage)
            }
          })
      } catch {
        // Only synchronous failures land here, such as Files.size on a missing file; callback
        // errors go through whenComplete.
        case e: Throwable =>
          logger.error("Unexpected error during page p:{}.{} deleting. Error: {}. Cause: {}", id, suffix, e.toString, e.getCause)
          m.failure(e)
      }
    }

    private def getPageMetaInfo(pageId: Int, m: Promise[PageMetaInfoVersion1.PageMetaInfoV1]): Unit = {
      // two requests needs to be done one for page body, second for page content
      val pgcRequest = HeadObjectRequest.builder()
        .bucket(s3.bucket)
        .key(s3.pageContentKey(pageId)).build()
      richerThrowableWrapper(s3.client.headObject(pgcRequest))
        .onComplete {
          case Success(pgc) =>
            // Modification times are cut to whole seconds, e.g. 10:15:30.750 becomes 10:15:30.
            val pageContentMeta = PageContentMeta(pageId, None, None, pgc.contentLength(), pgc.lastModified().truncatedTo(ChronoUnit.SECONDS))
            getPageBodyMeta(pageId, pageContentMeta, m)
          case Failure(e) =>
            // A missing key is recognised by the message text. Both missing-key branches continue
            // with null content meta; they differ only in whether a warning is logged.
            if (e.getMessage.contains("NoSuchKeyException") && !Files.exists(conf.pageContentPath(pageId))) {
              logger.warn("Page p:{} content file not found. Error {}", pageId, e.toString)
              getPageBodyMeta(pageId, null, m)
            } else if (e.getMessage.contains("NoSuchKeyException") && Files.exists(conf.pageContentPath(pageId))) {
              getPageBodyMeta(pageId, null, m)
            }  else {
              logger.warn("Unexpected error during retrieving of page p:{} content meta information. Error {}", pageId, e.toString)
              m.failure(e)
            }
        }
    }

    private def getPageBodyMeta(pageId: Int, pageContentMeta: PageContentMeta, m: Promise[PageMetaInfoVersion1.PageMetaInfoV1]): Unit = {
      val pgRequest = HeadObjectRequest.builder()
        .bucket(s3.bucket)
        .key(s3.pageBodyKey(pageId)).build()
      richerThrowableWrapper(s3.client.headObject(pgRequest)).onComplete {
        case Success(pg) =>
          val size = pg.contentLength()
          val pageMetaInfo = PageMetaInfoVersion1.PageMetaInfoV1(pageId, None, pageContentMeta, PageMetaInfoVersion1.PageBodyMeta(pageId, pg.contentLength(), pg.lastModified().truncatedTo(ChronoUnit.SECONDS)))
          // Content data is fetched only when the content object existed; otherwise the meta is
          // returned as is.
          if (pageContentMeta != null)
            getPageContentData(pageId, pageMetaInfo, m)
          else
            m.success(pageMetaInfo)
        case Failure(e) =>
          // A failed body lookup leaves the body meta null but still goes on with the content
          // meta.
          val pageMetaInfo = PageMetaInfoVersion1.PageMetaInfoV1(pageId, None, pageContentMeta, null)
          if (e.getMessage.contains("NoSuchKeyException") && !Files.exists(conf.pageBodyPath(pageId))) {
            logger.warn("Page p:{} body file not found. Error {}", pageId, e.toString)
            if (pageContentMeta != null)
              getPageContentData(pageId, pageMetaInfo, m)
            else
              m.success(pageMetaInfo)
          }
          else if (e.getMessage.contains("NoSuchKeyException") && Files.exists(conf.pageBodyPath(pageId))) {
            if (pageContentMeta != null)
              getPageContentData(pageId, pageMetaInfo, m)
            else
              m.success(pageMetaInfo)
          } else {
            logger.warn("Unexpected error during retrieving of page p:{} body meta information. Error {}", pageId, e.toString)
            m.failure(e)
          }
      }
    }

    private def getPageContentData(pageId: Int, pageMetaInfo: PageMetaInfoVersion1.PageMetaInfoV1, m: Promise[PageMetaInfoVersion1.PageMetaInfoV1]): Unit = {
      getContent(pageId, pageMetaInfo).onComplete{
        case Success((_, pgm)) =>
          m.success(pgm)
        case Failure(e) =>
          // Any failure fails m here, even a missing content file; the branches only pick the log
          // text.
          if (e.getMessage.contains("NoSuchKeyException") && !Files.exists(conf.pageContentPath(pageId))) {
            logger.warn("Page p:{} content file not found, however it was present on metadata retrieving. Error {}", pageId, e.toString)
          } else {
            logger.warn("Unexpected error during retrieving of page p:{} content meta information. Error {}", pageId, e.toString)
          }
          m.failure(e)
      }(Execs.syncEc)
    }

    private def recoverPage(m: RecoverPageFromTrash): Unit = {
      // this method used for both of types of migration so if m.isLocal is true, move page to LOCAL from trash
      // else to S3 /pages dir
      // get page from trash
      val pageInTrash = m.pageKeyWithTimeStamp
      var size: Long = 0
      if (m.isLocal) {
        try {
          val pathToTmpFile = conf.pageTrashDir.resolve(m.pageKeyWithTimeStamp)
          val destinationPath = conf.pageDir.resolve(s"${m.id}.${m.suffix}")
          if (!Files.exists(pathToTmpFile)) {
            throw fail(s"Page p:$pageInTrash for recovery not find!")
          }
          size = Files.size(pathToTmpFile)
          // add file to tracker
          PagesDirTracker.plus(size)
          TrashDirTracker.minus(size)
          // Files.move without options throws if the destination page already exists.
          Files.move(pathToTmpFile, destinationPath)
          // Suffix "pg" marks a page body; any other suffix is treated as page content.
          m.suffix match {
            case "pg"  => self ! PageBodyFinished(m.id)
            case _ => self ! PageContentFinished(m.id)
          }
          m.success(size)
        } catch {
          case t: Throwable =>
            logger.error("Unexpected error during local page p:{} recovering. Error: {}", pageInTrash, t.toString)
            m.failure(t)
        }
      }
      else {
        try {
          // The trash key is the trash prefix plus the stored key with its timestamp.
          val headObject = HeadObjectRequest.builder().bucket(s3.bucket).key(s3.pageTrashPrefix + pageInTrash).build()
          s3.client.headObject(headObject)
            .whenComplete((x, err) => if (err != null) {
              if (err.getCause.isInstanceOf[software.amazon.awssdk.services.s3.model.NoSuchKeyException]) {
                logger.error("Page p:{} seems is already purged.  Error: {}. Cause: {}", pageInTrash, err.getMessage, err.getCause.toString)
                m.failure(err)
              } else {
                logger.error("Failed to get page p:{}  file header.  Error: {}. Cause: {}", pageInTrash, err.getMessage, err.getCause.toString)
                m.failure(err)
              }
            } else {
              // The size is taken from the head response so the tracker gets the trash object's
              // length.
              size = x.contentLength()
              val destinationKey = m.suffix match {
                case "pg"  => s3.pageBodyKey(m.id)
                case _ => s3.pageContentKey(m.id)
              }
              // This is a copy, so the trash object stays and the trash tracker is not decreased.
              val req = CopyObjectRequest.builder()
                .sourceBucket(s3.bucket)
                .sourceKey(s3.pageTrashPrefix + pageInTrash)
                .destinationBucket(s3.bucket)
                .destinationKey(destinationKey).build()
              s3.client.copyObject(req)
                .whenComplete((x, err) => if (err != null) {
                  logger.error("Failed to copy page p:{} to /pages dir.  Error: {}. Cause: {}", pageInTrash, err.getMessage, err.getCause.toString)
                  m.failure(err)
                } else {
                  PagesDirTracker.plus(size)
                  m.success(size)
                }) // confirm that Page P was successfully moved
            }
          )
        } catch {
          case e: CompletionException if e.getCause.isInstanceOf[software.amazon.awssdk.services.s3.model.NoSuchKeyException] =>
            logger.warn("Page p:{} seams already purged", pageInTrash)
          case t: Throwable =>
            logger.error("Unexpected error during page p:{} recovering. Error: {}", pageInTrash, t.toString)
        }
      }
    }

    private def purgePagesTrash(timestamp: Instant, pageTrack: PageTrack, pageFilesTracker: PageFilesTracker, pageCorruptionsStore: PageCorruptionsStore, objectCorruptionsStore: ObjectCorruptionsStore, force: Boolean, m: PurgePageTrash): Unit = {
      try {
        var size: Long = 0
        var sizeOfNonPurged: Long = 0
        var countOfNonPurgedFiles = 0
        val request = ListObjectsV2Request.builder.bucket(s3.bucket).prefix(s3.pageTrashPrefix).build
        logger.info("Start ListObjectsV2Request for {}", s3.pageTrashPrefix)
        val response = s3.client.listObjectsV2Paginator(request)
        val listBuffer = new ListBuffer[software.amazon.awssdk.services.s3.model.S3Object]()
        val cons: Consumer[software.amazon.awssdk.services.s3.model.ListObjectsV2Response] = (x: software.amazon.awssdk.services.s3.model.ListObjectsV2Response) => x.contents().forEach((pageFile: software.amazon.awssdk.services.s3.model.S3Object) => listBuffer += pageFile)
        val future = response.subscribe(cons)

        def isAllowedToPurge(pageId: Int, pageFilesTracker: PageFilesTracker, pageTrack: PageTrack, pageCorruptionsStore: PageCorruptionsStore, objectCorruptionsStore: ObjectCorruptionsStore, force: Boolean): Boolean = {
          val meta = pageFilesTracker.getPageMeta(pageId)
          val isPageWasCheckedBefore = meta != null && meta.pgcMeta != null && meta.pgcMeta.chunks.isDefined && meta.wasAlreadyCheckedBefore
          // if page was deleted from tracker during gc it means that page was deleted by EVS
          val isPageDeleted = meta == null
          // if page was deleted on GC
          val isPageDeletedOnGC = pageTrack.isDeleted(pageId)
          // if page was updated on GC
          val isPageUpdatedOnGc = pageTrack.isUpdated(pageId)
          // if page is corrupted or better to check
          val isCorrupted = pageCorruptionsStore.corruptedOrBetterToCheckContains(pageId) || objectCorruptionsStore.isPageCorruptedInObjStore(pageId)
          // Corruption, GC deletion or GC update always block a regular purge. The two lazy checks
          // below read meta without a null test; they are only evaluated after
          // isPageWasCheckedBefore is true, which needs meta to be non-null.
          val skipPurge = isPageDeletedOnGC || isPageUpdatedOnGc || isCorrupted
          // true if the last full check happened after the last pgc modification
          lazy val isPgcWasChangedAfterLastCheck = meta.pgcMeta.lastModified != null && meta.lastFullCheck.exists(x => x.isAfter(meta.pgcMeta.lastModified))
          // true if the last full check happened after the last pg modification
          lazy val isPgWasChangedAfterLastCheck: Boolean = meta.pgMeta != null && meta.pgMeta.lastModified != null && meta.lastFullCheck.exists(x => x.isAfter(meta.pgMeta.lastModified))
          // a page is allowed to be purged if it was not deleted either on GC or during full check and it was checked before and was not changed after the last full check or it was deleted by EVS
          val regularCheck: Boolean = !skipPurge && ((isPageWasCheckedBefore && isPgcWasChangedAfterLastCheck && isPgWasChangedAfterLastCheck) || isPageDeleted)
          // if purge forced
          // if the page is corrupted the page trash will not be purged
          if (force) {
            // With force, only corruption blocks purging; GC state and check history are ignored.
            !(isCorrupted)
          } else regularCheck
        }

        future.whenComplete((_, err) => {
          if (err != null) {
            logger.error("Failed to get list of pages from trash. Error: {}", err.getMessage)
            m.failure(err)
          } else {
            val list = listBuffer.toList
            logger.debug("Pages in trash: {}", list.size)
            list.foreach(page => {
              // Every listed trash object is added to the trash tracker, including the ones newer
              // than timestamp that are not purged.
              TrashDirTracker.plus(page.size(), keyIncrease = true)
              // Only objects last modified strictly before timestamp are candidates.
              if (page.lastModified().isBefore(timestamp)) { // allowed to deletion
                val pageName = page.key().stripPrefix(s3.pageTrashPrefix)
                try {
                  // The page id is the name up to the first dot, e.g. "42.pg" gives 42. Names
                  // containing "corrupted" are queued for purge whatever isAllowedToPurge says.
                  if (!isAllowedToPurge(pageName.takeWhile(_ != '.').toInt, pageFilesTracker, pageTrack, pageCorruptionsStore, objectCorruptionsStore, force) && !pageName.contains("corrupted")) { // page manager or EVS is using this page
                    countOfNonPurgedFiles += 1
                    sizeOfNonPurged += page.size()
                  } else { // not used
                    pendingWork += PurgePage(page.key(), page.size())
                    size += page.size()
                  }
                } catch {
                  // An unparsable id cannot be checked against the trackers, so the file is queued
                  // for purge.
                  case _: NumberFormatException =>
                    logger.error("Can not parse page id for file {} in /pages-trash dir", pageName)
                    pendingWork += PurgePage(page.key(), page.size())
                    size += page.size()
                }
              }
            })
            // size counts bytes queued as PurgePage work, not bytes deleted; the deletion happens
            // later in the workers.
            m.success(size, countOfNonPurgedFiles, sizeOfNonPurged)
            workers.foreach(_ ! WorkAvailable)
          }
        })
      } catch {
        case t: Throwable =>
          logger.error("Unexpected error on purge trash. Error: {} ", t.getMessage)
          m.failure(t)
      }
    }

  }

  class Worker(number: Int, val master: ActorRef, delayInMs: Int, masterName: String, doWork: (Work, Int) => Future[Boolean]) extends MasterActor {

    implicit private val ec = context.dispatcher

    private var currentWork: Option[Work] = None
    private var askForNewWork = false

    override def preStart(): Unit = {
      // The master learns of this worker only through this message.
      master ! RegisterWorker(self)
      log.debug(s"Worker $number of $masterName is online")
    }

    def receive = {
      case WorkAvailable =>
        // A worker holds at most one work item and one outstanding GimmeWork request.
        if (currentWork.isEmpty && !askForNewWork) {
          askForNewWork = true
          if (delayInMs == 0) {
            master ! GimmeWork(number)
          } else {
            // A non-zero delay spaces out requests to the master.
            context.system.scheduler.scheduleOnce(delayInMs.milliseconds, master, GimmeWork(number))
          }
        }
      case work: Work =>
        currentWork = Some(work)
        askForNewWork = false
        // Completion, successful or failed, is reported through a message so that state is changed
        // only inside the actor.
        doWork(work, number).onComplete(_ => self ! ClearCurrentWork)
      // Clearing the flag lets the next WorkAvailable ask again.
      case NoWorkAvailable =>
        askForNewWork = false
      case ClearCurrentWork =>
        currentWork = None
        // After finishing a job the worker asks at once, without waiting for WorkAvailable; the
        // flag stops a WorkAvailable arriving meanwhile from sending a second request.
        askForNewWork = true
        if (delayInMs == 0) {
          master ! GimmeWork(number)
        } else {
          context.system.scheduler.scheduleOnce(delayInMs.milliseconds, master, GimmeWork(number))
        }
    }
  }

}
