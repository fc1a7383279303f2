package de.dorrora.si3.connector.s3.page

import de.dorrora.si3.common.{MapMut, PagesDirTracker, TrashDirTracker, richerThrowableWrapper}
import de.dorrora.si3.connector.api.page.PageMetaInfoVersion1.{PageBodyMeta, PageContentMeta, PageMetaInfoV1}
import de.dorrora.si3.connector.s3.{DownloadPage, DownloadPageContent, GetPagesList, GetPagesMetaInfo, GimmeWork, IsPageRetentionExpired, NoWorkAvailable, PageBodyFinished, PageContentFinished, PerformPagesSynchronization, RegisterWorker, UploadPage, Work, WorkAvailable, logger}
import de.dorrora.si3.server.actors.core.MasterActor
import org.apache.pekko.actor.{Terminated, Timers}
import software.amazon.awssdk.services.s3.model.{GetObjectRequest, GetObjectRetentionRequest, HeadObjectRequest, ListObjectsV2Response, NoSuchKeyException}
import software.amazon.awssdk.transfer.s3.model.DownloadFileRequest

import java.nio.file.Files
import java.time.temporal.ChronoUnit
import java.time.Instant
import java.util.concurrent.CompletableFuture
import java.util.function.Consumer
import scala.collection.mutable.ListBuffer
import scala.concurrent.Future
import scala.util.{Failure, Success}

object S3Pages {

  /**
    * S3 device data master actor implementation. Responsible for communication with remote part.
    */
  class Master extends MasterActor with Timers {

    def uploading: Receive = {
      case RegisterWorker(worker) =>
        log.info(s"worker $worker registered")
        context.watch(worker)
        workers += worker

      case Terminated(worker) =>
        log.info(s"worker $worker died - taking off the set of workers")
        workers.remove(worker)

      case _: GimmeWork =>
        if (pendingWork.nonEmpty) {
          // This keeps a high-water mark of the queue length, measured before an item is taken.
          if (maxQueue < pendingWork.size) {
            maxQueue = pendingWork.size
          }

          // When uploads are not allowed, this hands out the first queued item that is not an
          // UploadPage and leaves the uploads in place and in order. If only uploads are queued,
          // the worker gets NoWorkAvailable.
          pendingWork.dequeueFirst(w => {isUploadAllowed() || !w.isInstanceOf[UploadPage]}) match {
            case Some(workType) => sender() ! Work(workType)
            case None => sender() ! NoWorkAvailable
          }
        } else {
          sender() ! NoWorkAvailable
        }

      case PageContentFinished(pageId) =>
        // A page already in uploads is never queued a second time by these finished messages.
        if (uploads.contains(pageId)) {
          logger.error("Page {} is already in uploading queue", pageId)
        } else {
          logger.debug("Page p:{} content finished", pageId)
          // A page is queued for upload only on the second finished message, whichever part it is
          // for. The first one just records the id in notReadyPages, which holds the id and not
          // which part finished.
          if (notReadyPages.contains(pageId)) {
            notReadyPages -= pageId
            pendingWork.enqueue(UploadPage(pageId, 1))
            uploads += pageId
            workers.foreach(_ ! WorkAvailable)
          } else {
            notReadyPages += pageId
          }
        }

      case m @ DownloadPageContent(pageId, replace) =>
        val pageContentKey = s3.pageContentKey(pageId)
        val filePath = conf.pageContentPath(pageId)

        val req = HeadObjectRequest.builder().bucket(s3.bucket).key(pageContentKey).build()

        s3.client.headObject(req).whenComplete((r, err) => {
          if (err != null) {
            // With a missing object, m completes with false rather than failing. Any other head
            // error fails m.
            if (err.getCause.isInstanceOf[NoSuchKeyException]) {
              logger.error("Failed to download page p:{}.pgc. Page not found", pageId)
              m.success(false)
            } else {
              logger.error("Failed to get page p:{}.pgc head object data during downloading. Error: {}. Cause: {}", pageId, err.getMessage, err.getCause.toString)
              m.failure(err)
            }
          } else {
            // The tracker is reduced before the local file is deleted, and the download adds the
            // new length back. The tracker therefore follows the file actually on disk.
            if (replace && Files.exists(filePath)) {
              val fileSize = Files.size(filePath)
              PagesDirTracker.minus(fileSize)
              Files.delete(filePath)
            }

            val downloadFileRequest = DownloadFileRequest.builder().getObjectRequest(
              GetObjectRequest.builder().bucket(s3.bucket).key(pageContentKey).build()).destination(filePath).build()
            val downloadFile = s3.transferManager.downloadFile(downloadFileRequest)
            val down = downloadFile.completionFuture()

            down.onComplete({
              case Success(x) => {
                PagesDirTracker.plus(x.response().contentLength())
                logger.info("Page p:{}.pgc downloaded into local store", pageId)
                m.success(true)
              }
              case Failure(err) => {
                logger.error("Failed to download page p:{}.pgc file. Error: {}. Cause: {}", pageId, err.getMessage, err.getCause.toString)
                m.failure(err)
              }
            })
          }
        })

      case PageBodyFinished(pageId) =>
        if (uploads.contains(pageId)) {
          logger.error("Page {} is already in uploading queue", pageId)
        } else {
          logger.debug("Page p:{} body finished", pageId)
          if (notReadyPages.contains(pageId)) {
            notReadyPages -= pageId
            pendingWork.enqueue(UploadPage(pageId, 1))
            workers.foreach(_ ! WorkAvailable)
          } else notReadyPages += pageId
        }

      case ContentUploadFailed(pageId, attempt) =>
        // Attempts start at 1 in the finished handlers, so a page gets at most three upload tries.
        // After the third failure it leaves uploads and is kept in failedPages.
        if (attempt < 3)  {
          pendingWork.enqueue(UploadPage(pageId, attempt + 1))
          workers.foreach(_ ! WorkAvailable)
        } else {
          uploads -= pageId
          failedPages += pageId
        }

      case BodyUploadFailed(pageId, attempt) =>
        if (attempt < 3)  {
          pendingWork.enqueue(UploadPage(pageId, attempt + 1))
          workers.foreach(_ ! WorkAvailable)
        } else {
          uploads -= pageId
          failedPages += pageId
        }

      case BodyUploadSucceeded(pageId) =>
        uploads -= pageId
        toDel += pageId

        if (pagesToUpload.contains(pageId)) {
          synchronizedPagesCount += 1
        }

        // The non-zero check stops "finished" from being logged on every success while no
        // synchronization batch is pending.
        if (synchronizedPagesCount == pagesToUpload.size && synchronizedPagesCount != 0) {
          logger.info("Pages uploading to s3 finished")
          pagesToUpload.clear()
        }

        checkForDeletion()
    }

    private def getPagesList(m: GetPagesList, attempt: Int): CompletableFuture[Void] = {
      if (m.updateTrackers) {
        logger.info("Starting of pages directory size calculation...")
      }

      var request = software.amazon.awssdk.services.s3.model.ListObjectsV2Request.builder
        .bucket(s3.bucket)
        .prefix(s3.pagePrefix)
        .build

      logger.info("Start ListObjectsV2Request for {}", s3.pagePrefix)
      val response = s3.client.listObjectsV2Paginator(request)

      val listBuffer = ListBuffer[Int]()
      var maxPage = 0
      @volatile var counter = 0

      val cons = new Consumer[ListObjectsV2Response] {
        override def accept(x: ListObjectsV2Response): Unit = {
          x.contents().forEach(pageFile => {
            val pageName = pageFile.key().stripPrefix(s3.pagePrefix)
            try {
              // The page id is the part before the first dot, for example "42.pgc" gives 42. A
              // name that is not numeric is logged and skipped by the catch below.
              val i = pageName.takeWhile(_ != '.').toInt

              // Pages held locally are skipped entirely, including the tracker update and maxPage.
              if (!m.localPages.contains(i)) {
                if (m.updateTrackers) {
                  if (i > maxPage) {
                    maxPage = i
                  }
                  PagesDirTracker.plus(pageFile.size())
                }

                // A maxPage of -1 means no upper bound. With a time set, only objects modified
                // strictly after it are kept.
                if (m.maxPage == -1 || i <= m.maxPage) {
                  if (m.time.isDefined) {
                    // The .pg and .pgc objects of one page give the same id, so the contains check
                    // keeps each id once.
                    if (pageFile.lastModified().isAfter(m.time.get) && !listBuffer.contains(i)) {
                      counter += 1
                      if (counter % 500 == 0) {
                        logger.debug("Loaded {} pages ...", counter)
                      }

                      listBuffer += i
                    }
                  } else {
                    if (!listBuffer.contains(i)) {
                      if (counter % 500 == 0) {
                        logger.debug("Loaded {} pages ...", counter)
                      }
                      counter += 1
                      listBuffer += i
                    }
                  }
                }
              }
            } catch {
              case e: NumberFormatException =>
                logger.error("Can not parse page id for file {} in /pages dir", pageName)
            }
          })
        }
      }

      val future = response.subscribe(cons)

      future.whenComplete((r, err) => {
        if (err != null) {
          // The recursive call completes m itself. A call with attempt 3 or higher fails m instead
          // of retrying.
          if (attempt >= 3) {
            logger.error("Failed to get list of pages after 3 attempts. Error: {}", err.getMessage)
            m.failure(err)
          } else {
            getPagesList(m, attempt + 1)
          }
        } else {
          logger.debug("Retrieved pages count: {}", listBuffer.size)
          if (m.updateTrackers) {
            // The page counter is only ever moved forward, never lowered.
            if (pgCounter.get() < maxPage) pgCounter.setPage(maxPage)
          }

          m.success(listBuffer.toList)
        }
      })
    }

    private def syncPages(m: PerformPagesSynchronization): CompletableFuture[Void] = {
      val localPageContents = m.localPgc
      val localPageBodies = m.localPg
      val when = System.currentTimeMillis()

      val remotePageContents = ListBuffer.empty[Int]
      val remotePageBodies = ListBuffer.empty[Int]

      if (m.updateTrackers) {
        logger.info("Starting of pages directory synchronization...")
      }

      var request = software.amazon.awssdk.services.s3.model.ListObjectsV2Request.builder
        .bucket(s3.bucket)
        .prefix(s3.pagePrefix)
        .build

      logger.info("Start ListObjectsV2Request for {}", s3.pagePrefix)
      val response = s3.client.listObjectsV2Paginator(request)

      val retrievedPages = ListBuffer[Int]()
      var maxPage = 0
      @volatile var counter = 0

      val cons = new Consumer[ListObjectsV2Response] {
        override def accept(x: ListObjectsV2Response): Unit = {
          x.contents().forEach(pageFile => {
            val pageName = pageFile.key().stripPrefix(s3.pagePrefix)
            try {
              val pageId = pageName.takeWhile(_ != '.').toInt

              // Every object not ending in ".pgc" is treated as a page body.
              if (pageName.endsWith(".pgc")) {
                remotePageContents += pageId
              } else {
                remotePageBodies += pageId
              }

              if (m.updateTrackers && pageName.endsWith(".pgc")) {
                // checking local page.pgc file for existing
                val local = conf.pageContentPath(pageId)
                if (!Files.exists(local)) {
                  // queueing page download
                  pendingWork.enqueue(DownloadPage(pageId, 1))
                  pagesToDownload += 1
                } else {
                  // Files of pages still in uploads are left alone, because their remote copy may
                  // be incomplete. On a size mismatch the local content goes to trash and a fresh
                  // download is queued.
                  if (Files.size(local) != pageFile.size() && !uploads.contains(pageId)) {
                    logger.warn("Local and remote page p:{} content files are different. Moving local file to trash...", pageId)

                    val size = Files.size(local)
                    // Trash names carry the sync start time, for example page 17 with when = 1000
                    // gives "17.pgc.1000". All content files moved in one sync share that suffix.
                    Files.move(local, conf.pageTrashDir.resolve(pageId + ".pgc." + when))
                    PagesDirTracker.minus(size)
                    TrashDirTracker.plus(size)

                    // queueing page download
                    pendingWork.enqueue(DownloadPage(pageId, 1))
                    pagesToDownload += 1
                  }
                }
              } else if (m.updateTrackers && pageName.endsWith(".pg")) {
                val local = conf.pageBodyPath(pageId)

                if (Files.exists(local)) {
                  val now = System.currentTimeMillis()
                  val size = Files.size(local)

                  if (size != pageFile.size() && !uploads.contains(pageId)) {
                    logger.warn("Local and remote page p:{} body files are different. Moving local file to trash...", pageId)

                    val size = Files.size(local)
                    Files.move(local, conf.pageTrashDir.resolve(pageId + ".pg." + now))
                    PagesDirTracker.minus(size)
                    TrashDirTracker.plus(size)

                    // Only the body is moved for a mismatched body. The content file stays in
                    // place and a copy of it goes to trash next to the body.
                    val pgcPath = conf.pageContentPath(pageId)
                    if (Files.exists(pgcPath)) {
                      val size = Files.size(pgcPath)
                      Files.copy(pgcPath, conf.pageTrashDir.resolve(pageId + ".pgc." + now))
                      TrashDirTracker.plus(size)
                    }
                  } else if (size == pageFile.size() && pageFile.lastModified().isAfter(Files.getLastModifiedTime(local).toInstant) && !uploads.contains(pageId)) {
                    logger.info("Local and remote page p:{}.pg files are similar, no need to re-upload!", pageId)
                    Files.delete(local)
                    PagesDirTracker.minus(size)
                  } else if (size == pageFile.size() && pageFile.lastModified().isBefore(Files.getLastModifiedTime(local).toInstant) && !uploads.contains(pageId)) {
                    logger.warn("Local and remote page p:{}.pg files size similar, but local page was modified after remote file upload time! Moving local file to trash...", pageId)

                    // if local page file is newer than remote - moving it to trash
                    Files.move(local, conf.pageTrashDir.resolve(pageId + ".pg." + now))
                    PagesDirTracker.minus(size)
                    TrashDirTracker.plus(size)

                    val pgcPath = conf.pageContentPath(pageId)
                    if (Files.exists(pgcPath)) {
                      val size = Files.size(pgcPath)
                      Files.copy(pgcPath, conf.pageTrashDir.resolve(pageId + ".pgc." + now))
                      TrashDirTracker.plus(size)
                    }
                  }
                }
              }

              if (m.updateTrackers) {
                if (pageId > maxPage) {
                  maxPage = pageId
                }
                // The tracker adds every remote object here, after the tracker was recalculated by
                // this sync.
                PagesDirTracker.plus(pageFile.size())
              }

              // propagate pages modified after the given time
              if (m.maxPage == -1 || pageId <= m.maxPage) {
                if (m.time.isDefined) {
                  if (pageFile.lastModified().isAfter(m.time.get) && !retrievedPages.contains(pageId)) {
                    counter += 1
                    if (counter % 500 == 0) {
                      logger.debug("Loaded {} pages ...", counter)
                    }

                    retrievedPages += pageId
                  }
                } else {
                  // skip duplicate page ids on the remote store
                  if (!retrievedPages.contains(pageId)) {
                    if (counter % 500 == 0) {
                      logger.debug("Loaded {} pages ...", counter)
                    }
                    counter += 1
                    retrievedPages += pageId
                  }
                }
              }
            } catch {
              case e: NumberFormatException =>
                logger.error("Can not parse page id for file {} in /pages dir", pageName)
            }
          })
        }
      }

      val future = response.subscribe(cons)

      future.whenComplete((r, err) => {
        if (err != null) {
          logger.error("Failed to sync list of pages. Error: {}", err.getMessage)
          m.failure(err)
        } else {
          logger.debug("Retrieved pages count: {}", retrievedPages.size)
          if (m.updateTrackers) {
            PagesDirTracker.recalculationFinished()
          }

          // propagate pages that exist locally but not in remote store
          localPageContents.diff(remotePageContents.toSet).concat(localPageBodies.diff(remotePageBodies.toSet)).foreach(x => {
            if (!uploads.contains(x)) {
              // queueing page upload
              logger.warn("Uploading page p:{} that missing in s3 bucket...", x)
              pendingWork.enqueue(UploadPage(x, 1, true))
              pagesToUpload += x
              uploads += x
            }
          })

          if (m.updateTrackers) {
            if (pgCounter.get() < maxPage) pgCounter.setPage(maxPage)
          }

          m.success(retrievedPages.toList)
        }
      })
    }

    private def getListOfPagesMeta(m: GetPagesMetaInfo, attempt: Int): Unit = {
      logger.info("Starting of remote page meta loading...")
      var request = software.amazon.awssdk.services.s3.model.ListObjectsV2Request.builder
        .bucket(s3.bucket)
        .prefix(s3.pagePrefix)
        .build

      logger.info("Start ListObjectsV2Request for {}", s3.pagePrefix)
      val response = s3.client.listObjectsV2Paginator(request)

      val map = MapMut.empty[Int, PageMetaInfoV1]
      @volatile var counter = 0
      var nextPercentStep = 0L
      // Percent-based logging applies below 50000 expected pages. For example, 20000 gives 200 and
      // uses percent steps, while 60000 gives 600 and logs every 500 pages.
      val isLogByPercent = m.pagesIndexFilePagesCount.isDefined && (m.pagesIndexFilePagesCount.get / 100.0).toLong < 500

      val cons = new Consumer[ListObjectsV2Response] {
        override def accept(x: ListObjectsV2Response): Unit = {
          x.contents().stream().forEach(pageFile => {
            try {
              val pageName = pageFile.key().stripPrefix(s3.pagePrefix)
              try {
                val pageId = pageName.takeWhile(_ != '.').toInt

                if (pageName.endsWith(".pgc")) {
                  // Times are truncated to whole seconds, so they can be compared with stored meta
                  // of the same precision.
                  val pgc = PageContentMeta(pageId, None, None, pageFile.size(),
                    pageFile.lastModified().truncatedTo(ChronoUnit.SECONDS))

                  // The counter only counts .pgc objects, so progress is measured in pages, not
                  // objects.
                  if (counter % 500 == 0) logger.debug("Loaded meta information for {} pages...", counter)
                  counter += 1;

                  if (map.contains(pageId)) {
                    map(pageId) = map(pageId).copy(pgcMeta = pgc)
                  } else {
                    // A page with only one object keeps null for the other meta.
                    map.put(pageId, new PageMetaInfoV1(pageId, None, pgc, null))
                  }

                  if (m.pagesIndexFilePagesCount.isDefined) {
                    // Progress stops once the count passes the expected total. A total of 0 is
                    // skipped, which also avoids dividing by zero below.
                    if (counter <= m.pagesIndexFilePagesCount.get && m.pagesIndexFilePagesCount.get != 0) {
                      // For 10 pages or fewer, every page is reported.
                      if (m.pagesIndexFilePagesCount.get <= 10) {
                        pagesProgressLogger.logAndPublish(counter, m.pagesIndexFilePagesCount.get, "Loading s3 remote pages")
                      } else if (isLogByPercent) {
                        // Each report raises the threshold by 10, so about one report is made per
                        // ten percent.
                        if (counter * 100 / m.pagesIndexFilePagesCount.get > nextPercentStep) {
                          pagesProgressLogger.logAndPublish(counter, m.pagesIndexFilePagesCount.get, "Loading s3 remote pages")
                          nextPercentStep += 10
                        }
                      } else if (counter % 500 == 0) {
                        pagesProgressLogger.logAndPublish(counter, m.pagesIndexFilePagesCount.get, "Loading s3 remote pages")
                      }
                    }
                  } else {
                    if (counter % 500 == 0) {
                      pagesProgressLogger.logAndPublish(counter, -1.0, "Loading s3 remote pages")
                    }
                  }
                } else {
                  val pg = PageBodyMeta(pageId, pageFile.size(),
                    pageFile.lastModified().truncatedTo(ChronoUnit.SECONDS))

                  if (map.contains(pageId)) {
                    map(pageId) = map(pageId).copy(pgMeta = pg)
                  } else {
                    map.put(pageId, new PageMetaInfoV1(pageId, None, null, pg))
                  }
                }
              } catch {
                case e: NumberFormatException =>
                  logger.error("Can not parse page id for file {} in /pages dir", pageName)
              }
            } catch {
              // Rethrowing fails the listing future, so the retry or failure path in whenComplete
              // runs.
              case ex: Throwable =>
                logger.error("Unexpected error occurred during get list of pages meta data. Error: {}", ex.toString)
                throw ex
            }
          })
        }
      }

      val future = response.subscribe(cons)

      future.whenComplete((r, err) => {
        if (err != null) {
          if (attempt >= 3) {
            logger.error("Failed to get list of pages meta data after 3 attempts. Error: {}", err.getMessage)
            m.failure(err)
          } else {
            logger.warn("Failed to get list of pages meta data after {} attempt. Retrying...", attempt + 1)
            getListOfPagesMeta(m, attempt + 1)
          }
        } else {
          var m1 = map
          if (m.time.isDefined) {
            m1 = map.filter(x => x._2.pgcMeta.lastModified.isAfter(m.time.get) || x._2.pgMeta.lastModified.isAfter(m.time.get))
          }

          logger.info("Finished remote page meta loading.")
          m.success(m1)
        }
      })
    }

    /**
      * Checks whether the retention period of the remote page object has expired and completes m with the result.
      */
    private def isRetentionPeriodExpired(pageId: Int, objectKey: String, m: IsPageRetentionExpired, retried: Boolean = false): Unit = {
      if (s3.opts.retentionPeriod.isDefined) {
        val now = Instant.now
        val retention = GetObjectRetentionRequest.builder().bucket(s3.bucket).key(objectKey).build()

        s3.client.getObjectRetention(retention).onComplete({
          case Success(x) =>
            // A null retention means no lock is set on the object, so it counts as not expired.
            if (x.retention() != null && x.retention().retainUntilDate().isBefore(now)) {
              m.success(true)
            } else {
              m.success(false)
            }
          case Failure(e) =>
            // The error is matched by its text because it can arrive wrapped. A missing key is
            // retried once against the content key.
            if (!retried && e.toString.contains("NoSuchKeyException")) {
              // retry with the page content key
              isRetentionPeriodExpired(pageId, s3.pageContentKey(pageId), m, true)
            } else {
              logger.warn("Unexpected error during page p:{} retention expiration check. Error: {}", objectKey, e.toString)
              // If the key is still missing after the retry, the object counts as expired.
              if (e.toString.contains("NoSuchKeyException")) {
                m.success(true)
              } else {
                m.failure(e)
              }
            }
        })
      } else {
        // Without a configured retention period every page counts as expired.
        m.success(true)
      }
    }

    private def setRetentionPeriod(objectKey: String, attempt: Int = 0, workerNumber: Int = 0): Future[Any] = {
      s3.opts.retentionPeriod match {
        case Some(value) =>
          // A workerNumber of 0 means no worker prefix in the log and no worker passed on.
          val prefix = if (workerNumber != 0) "Worker " + workerNumber + ": " else ""
          logger.debug("{}Updating retention period for {}...", prefix, objectKey)
          setRetentionPeriodOnObj(objectKey, value, attempt, if (workerNumber != 0) Some(workerNumber) else None)
        // Without a configured retention period nothing is sent and an already completed future is
        // returned.
        case None => Future.successful(())
      }
    }
  }

}
