/*
 * Restores a stored object, either as raw bytes or by walking its sequence of chunk links through
 * an actor. For non-raw objects the factory opens two object readers on the same object. The actor
 * reads links from the first in step with callers, while a pool of workers reads ahead with the
 * second and fetches pages and chunk data into promises queued in link order. Impl turns each
 * Restore call into a message to the actor and, for every call except rewind, waits for the reply.
 * A read pairs each link from the first reader with the next queued promise, so it relies on both
 * readers yielding links in the same order. Skip and rewind empty the queue and realign both
 * readers. Synthetic reads bypass the queue and describe the requested bytes as new links instead
 * of copying data.
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.common.EventBus.{TaskFinished, TaskStarted}
import de.dorrora.si3.common._
import de.dorrora.si3.connector.api.chunk._
import de.dorrora.si3.connector.api.obj._
import de.dorrora.si3.connector.api.page.{PageCorruptionsStore, PageLock, PageTrack, PageTrackTask}
import de.dorrora.si3.connector.api.obj.SyntheticHelpfulClasses.{SegmentOffsetData, SyntheticData}
import de.dorrora.si3.dedup.DedupConfig
import de.dorrora.si3.dedup.restore.{RawRestore, Restore}
import de.dorrora.si3.server.actors._
import de.dorrora.si3.server.actors.core.MasterActor
import org.apache.pekko.actor.{ActorRef, ActorSystem, Props}

import scala.annotation.tailrec
import scala.collection.mutable
import scala.collection.mutable.ListBuffer
import scala.concurrent.duration.DurationInt
import scala.concurrent.{Future, Promise}
import scala.util.{Failure, Success}

object S3Restore {

  /**
   * Used both as the logger name and as the task name carried by the Started and Finished bus
   * events.
   */
  val Name = "S3RESTORE"

  lazy val logger = Logging.newLogger(Name)

  /**
   * Published on the bus when a restore of the given object id begins. The id is appended to the
   * event text.
   */
  class Started(id: String) extends TaskStarted(Name, s" - '$id'")

  class Finished(id: String) extends TaskFinished(Name, s" - '$id'")

  /**
   * Requests that Impl sends to the actor. Each Message[T] is answered with a T, either through
   * success in receive or later through its promise once asynchronous work finishes.
   */
  private case class CloseS3Restore() extends Message[Boolean]
  private case class ReadS3Restore(buffer: BBuffer) extends Message[Int]
  /**
   * The reply pairs the links built by the pass with Some((bytes described so far, bytes still
   * left)) when the pass stopped at the per-call link cap, and None otherwise.
   */
  private case class SyntheticReadS3Restore(bytesToRead: Long, totalReadBytes: Option[Long]) extends Message[(List[SyntheticData], Option[(Long, Long)])]
  private case class GetS3RestoreValue(key: String) extends Message[Option[String]]
  private case class SkipS3Restore(bytes: Long) extends Message[Long]
  private case object RewindS3Restore extends Message[Unit]
  /**
   * Asks a worker to read one queued link. fromTo holds the inclusive chunk ids of one group of a
   * split range; None means the whole link is read.
   */
  protected case class ProcessLink(link : ObjectDataLinkage, promise: Promise[Restore.BufferedResult], fromTo: Option[(Short, Short)] = None) extends Message[Unit]

  private def props(objReader: ObjectReader, objReaderBuffered: ObjectReader, deps: Restore.Deps, objectCorruptionsStore: ObjectCorruptionsStore, pageCorruptionsStore: PageCorruptionsStore,
                    pageTrack: PageTrack,
                    pageLock: PageLock)(implicit conf: DedupConfig): Props = {
    Props(new S3RestoreActor(objReader, objReaderBuffered, deps, objectCorruptionsStore, pageCorruptionsStore, pageTrack, pageLock))
  }

  /**
   * Builds a Restore per object. Raw objects are read directly, while all others get their own
   * S3RestoreActor, stopped by Impl.close.
   */
  class FactoryImpl(diskFactory: Restore.FactoryImpl,
                    orf: ObjectReader.Factory, deps: Restore.Deps,
                    objectCorruptionsStore: ObjectCorruptionsStore, pageCorruptionStore: PageCorruptionsStore,
                    pageTrack: PageTrack,
                    pageLock: PageLock,
                    objectTrack: ObjectsTrack,
                    objectLock: ObjectLock)(implicit conf: DedupConfig, bus: EventBus, system: ActorSystem) extends Restore.Factory {
    /**
     * Started is published in both branches before any data is read, so each restore announces
     * itself on the bus once it is created.
     */
    override def apply(objectId: String, isRaw: Boolean, objectHeader: ObjectHeader): Restore = {
      if (isRaw) {
        // A raw reader is sized by the header's objectSize, because no link structure is followed
        // for raw data.
        val rdr = orf.openRaw(objectId, objectHeader.objectSize)
        bus.publish(new Started(objectId))
        logger.info("Started restore of raw object oid={}", objectId)
        new RawRestore(objectHeader, rdr, deps)
      } else {
        val rdr = orf.open(objectId)
        bus.publish(new Started(objectId))

        // second reader is used for buffering ahead
        val rdrBuffered = orf.open(objectId, true)
        val ref: ActorRef = system.actorOf(S3Restore.props(rdr, rdrBuffered, deps, objectCorruptionsStore, pageCorruptionStore, pageTrack, pageLock))
        // The object id comes from the opened reader's header, which is the same id the actor
        // later reports in its logs and corruption records.
        new S3Restore.Impl(rdr.header.id, ref)
      }

    }
  }

  /**
   * Forwards each Restore call to the actor, so all reader state changes happen while the actor
   * handles messages rather than on the caller's thread.
   */
  class Impl(val objectId: String, s3Restore: ActorRef)(implicit system: ActorSystem) extends Restore {

    /**
     * The close request is answered before the actor is stopped. The readers are therefore closed
     * and Finished is published before the actor goes away, and later calls on this Impl get no
     * answer.
     */
    override def close(): Unit = {
      s3Restore.askNow(CloseS3Restore())
      system.stop(s3Restore)
    }
    override def read(buffer: BBuffer): Int = s3Restore.askNow(ReadS3Restore(buffer))
    override def getValue(key: String): Option[String] = s3Restore.askNow(GetS3RestoreValue(key))
    override def skip(bytes: Long): Long = s3Restore.askNow(SkipS3Restore(bytes))
    /**
     * Sent with tell, so the call returns without waiting for the actor to empty its queues and
     * rewind the readers.
     */
    override def rewind(): Unit = s3Restore ! RewindS3Restore
    override def syntheticRead(bytesToRead: Long, totalReadBytes: Option[Long]): (List[SyntheticData], Option[(Long, Long)]) = s3Restore.askNow(SyntheticReadS3Restore(bytesToRead, totalReadBytes))
  }

  /**
   * Holds the read position, the partly consumed link in cur, and the read-ahead queue. Callers
   * use read, skip, rewind and syntheticRead. ContinueBuffering, GiveMeWork and ProcessLink drive
   * the workers that fill pendingBufferedLinks.
   */
  class S3RestoreActor(objReader: ObjectReader, objectReaderBuffered: ObjectReader, deps: Restore.Deps, objectCorruptionsStore: ObjectCorruptionsStore, pageCorruptionsStore: PageCorruptionsStore,
                       pageTrack: PageTrack,
                       pageLock: PageLock)(implicit conf: DedupConfig) extends MasterActor {

    import Restore._

    /**
     * Shared by the workers, which call its buffered read methods, and by consumeChunks, which
     * copies data into caller buffers. It also carries bytesToSkip from a skip to the next read or
     * synthetic read.
     */
    private val chunkReader = deps.readerFactory.createBuffered()(logger)
    /**
     * Total object size. skip refuses to move position past it.
     */
    private val limit: Long = objReader.header.objectSize
    /**
     * Bytes delivered by read or passed over by skip since the last rewind.
     */
    private var position = 0L
    private var closed = false
    /**
     * The link being consumed: a chunk repeated n times, a chunk range, or a byte slice of one
     * chunk, optionally with data already read ahead. Null means the next link must be taken from
     * objReader.
     */
    private var cur: ChunkData = _

    def objectId = objReader.header.id
    /**
     * Counts calls to getSyntheticLinks within one syntheticRead. recSyntheticRead stops at 5000.
     */
    private var processedLinks = 0

    /**
     * Number of workers ContinueBuffering tries to keep busy at the same time.
     */
    private val w = conf.restoreBufferingWorkers
    /**
     * Workers that have been started and have not yet ended by finding no job, a full buffer, a
     * stop, or an exhausted reader.
     */
    private var startedWorkers = 0
    /**
     * Set by clearBufferedChunks so that GiveMeWork hands out nothing. The next recRead clears it
     * and restarts buffering.
     */
    @volatile private var stop = false
    /**
     * Completed by the first ProcessLink after it is created. readLink waits on it when the queue
     * is empty, and getNextBufferedResult replaces it when it takes the last queued entry, so a
     * later wait lasts until new work actually starts.
     */
    @volatile private var bufferingStarted: Promise[Boolean] = Promise()

    /**
     * Workers first start 5 seconds after the actor starts. A read arriving earlier finds the
     * queue empty and waits on bufferingStarted until the first ProcessLink.
     */
    override def preStart(): Unit = {
      context.become(receive)
      context.system.scheduler.scheduleOnce(5.seconds, self, S3RestoreActor.ContinueBuffering)(Execs.syncEc, self)
    }

    /**
     * Start time in milliseconds, used only for the duration logged by close.
     */
    val started = System.currentTimeMillis

    /**
     * One entry per link or split group, in the order the read-ahead reader yields them, which is
     * the order readLink and consumeChunks take them. runNext completes each promise.
     */
    val pendingBufferedLinks = mutable.Queue.empty[(ObjectDataLinkage, Promise[Restore.BufferedResult])]

    /**
     * Groups of a split range that are waiting for a worker. Their chunks count toward
     * bufferedChunks only once a worker takes them.
     */
    val pendingSplitedLink = mutable.Queue.empty[ProcessLink]

    /**
     * Counts chunks handed to workers but not yet taken by the reader. It is raised when a link or
     * group is handed out and lowered in getNextBufferedResult by totalChunks. New work is handed
     * out only while it is below restoreMaxCachedChunksCount. The reader takes results on the
     * threads that complete them, so the queue and this count change only under the queue's lock.
     */
    private var bufferedChunks = 0

    override def receive: Receive = {
      case msg: CloseS3Restore =>
        msg.success(this.close())
      case msg: ReadS3Restore =>
        val buffer = msg.buffer
        // The message's own promise is passed on, so the reply goes out when the asynchronous read
        // completes, not when receive returns.
        this.read(msg.p, buffer)
      case msg: GetS3RestoreValue =>
        msg.success(this.getValue(msg.key))
      case msg: SkipS3Restore =>
        msg.success(this.skip(msg.bytes))
      case RewindS3Restore =>
        this.rewind()
      case msg: SyntheticReadS3Restore =>
        msg.success(this.syntheticRead(msg.bytesToRead, msg.totalReadBytes))
      // One worker asking for a job. Everything runs under the queue's lock because readers
      // dequeue entries and lower bufferedChunks on other threads.
      case msg: S3RestoreActor.GiveMeWork => pendingBufferedLinks.synchronized {
        logger.info("Worker searching for new job. Active workers: {}", startedWorkers)
        println("Buffered links:")
        pendingBufferedLinks.foreach(x => println(x._1))
        // If buffering is stopped or the cap is reached, the worker ends. A later
        // ContinueBuffering, sent each time a reader takes a result, starts it again.
        if (!stop && bufferedChunks < conf.restoreMaxCachedChunksCount) {
          // Groups from a range that was already split go first, so all of that range's data is
          // read before the read-ahead reader moves on to another link.
          if (pendingSplitedLink.nonEmpty) {
            val msg = pendingSplitedLink.dequeue()
            logger.info("Pending splited chunks groups count:{}", pendingSplitedLink.size)
            msg.fromTo match
              case Some((from, to)) =>
                // Each group is counted when it is handed out. For example, group (266, 521) adds
                // 256.
                bufferedChunks += to - from + 1
              case None => //nothing to do here

            logger.info("Pending splited chunks groups left:{} for link {} for chunks from {}...", pendingSplitedLink.size, msg.link.toString, msg.fromTo)
            self ! msg
          } else {
            // Advances the read-ahead reader by one link. Its order has to match the order in
            // which objReader later hands links to readLink.
            objectReaderBuffered.next() match {
              case Some(link) =>
                pageTrack.consume(link.pageId, PageTrackTask.Restore)
                link match
                  case LinkToChunkRange(pageId, from, to) =>
                    val chunksCountInLink = to - from + 1
                    // With restoreMaxCachedChunksCount 1000 the limit is 256, so a range of 200
                    // chunks is queued whole. A range of 300 chunks is split instead.
                    if chunksCountInLink < Math.min(256, conf.restoreMaxCachedChunksCount) then
                      val promise = Promise[Restore.BufferedResult]()

                      logger.info("Adding single link {} to queue.  Chunks in queue for the next read are from: {} to: {}. Total chunks in queue: {}", link.toString, from, to, bufferedChunks)
                      pendingBufferedLinks.enqueue((link, promise))
                      bufferedChunks += chunksCountInLink

                      self ! ProcessLink(link, promise)
                    else
                      (from to to).grouped(Math.min(256, conf.restoreMaxCachedChunksCount)).foreach { group =>
                        val promise = Promise[Restore.BufferedResult]()
                        val first = group.head.toShort
                        val last = group.last.toShort
                        (first, last) match
                          case (from: Short, to: Short) if group.nonEmpty =>
                            logger.warn("Splitting link {}. Chunks in queue for the next read are from: {} to: {}. Total chunks in queue: {}", link.toString, from, to, bufferedChunks)
                            pendingBufferedLinks.enqueue((link, promise))
                            pendingSplitedLink.enqueue(
                              ProcessLink(link, promise, Some((from, to)))
                            )
                          case _ =>
                      }
                      logger.info("Pending splited chunks groups count:{} for link {}...",pendingSplitedLink.size,  link.toString)
                      // The splitting worker ends here without reading anything. ContinueBuffering
                      // then tops up the workers to w, and they take the groups from
                      // pendingSplitedLink.
                      startedWorkers -=1
                      self ! S3RestoreActor.ContinueBuffering
                  // A chunk linked n times counts as one buffered chunk, because its data is read
                  // once and repeated on consumption.
                  case n@SingleChunkLinkageMatcher(pageId, chunkId, _) =>
                    val promise = Promise[Restore.BufferedResult]()

                    logger.info("Adding single link {} to queue. Chunks in queue: {}", link.toString, bufferedChunks)
                    pendingBufferedLinks.enqueue((link, promise))
                    bufferedChunks += 1

                    self ! ProcessLink(link, promise)
                    // Only a worker marked as a fresh start also asks for more workers. Others
                    // continue through the GiveMeWork that runNext sends when their read finishes.
                    if(msg.isFreshStart) then
                      if (msg.isFreshStart) {
                        self ! S3RestoreActor.ContinueBuffering
                      }
                  // A segment is counted as one chunk, matching the totalChunks of 1 that runNext
                  // puts in its result.
                  case _: LinkToChunkSegment =>
                    val promise = Promise[Restore.BufferedResult]()

                    logger.info("Adding single link {} to queue. Chunks in queue: {}", link.toString, bufferedChunks)
                    pendingBufferedLinks.enqueue((link, promise))
                    bufferedChunks += 1

                    self ! ProcessLink(link, promise)
                    if (msg.isFreshStart) {
                      if (msg.isFreshStart) {
                        self ! S3RestoreActor.ContinueBuffering
                      }
                    }
              // The read-ahead reader has no links left, so this worker ends.
              case None =>
                logger.warn("No left chunks to read")
                startedWorkers -= 1
            }
          }

        } else {
          logger.info("Buffer size is: {}. Worker is on hold", bufferedChunks)
          startedWorkers -= 1
        }
      }
      // Completing bufferingStarted wakes a readLink that was waiting on an empty queue. The read
      // is retried; if every attempt fails, the promise fails so the waiting reader sees the
      // error. The reply is sent at once, without waiting for the read.
      case msg: ProcessLink =>
        if !bufferingStarted.isCompleted then
          bufferingStarted.success(true)
        retry(3)(runNext(msg.link, msg.promise, msg.fromTo)).recover { case e: Throwable =>
          msg.promise.failure(e)
          throw e
        }(Execs.syncEc)
        msg.success(())
      case S3RestoreActor.ContinueBuffering =>
        logger.warn("ContinueBuffering s:{}/w:{}. Buffered chunks: {}", startedWorkers, w, bufferedChunks)
        // For example, with w = 4 and one worker running, three are started. If startedWorkers is
        // already at or above w, the range is empty and nothing starts. The count is raised here,
        // before the runnable sends its message, so repeated ContinueBuffering messages do not
        // overshoot.
        val limitWorkersToStart = w  - startedWorkers
        (1 to limitWorkersToStart).foreach( _ => {
          startedWorkers += 1
          exec.execute(new Runnable() {
            override def run(): Unit = {
              self ! S3RestoreActor.GiveMeWork()
            }
          })
        })
    }

    /**
     * block is by-name, so each attempt calls it again. Future.delegate turns a synchronous throw
     * into a failed future. With 3 attempts, block runs three times; if all fail, the result is
     * the "Max retry attempts exhausted" error, not the last failure.
     */
    def retry[T](attempts: Int)(block: => Future[T]): Future[T] =
      if attempts <= 0 then Future.failed(new RuntimeException("Max retry attempts exhausted"))
      else Future.delegate(block)(Execs.syncEc).recoverWith{ case ex: Throwable =>
        println(s"Attempt failed with: $ex. Retrying... (attempts left: ${attempts - 1})")
        retry(attempts - 1)(block)
      }(Execs.syncEc)

    /**
     * Loads the page once its lock allows, reads the link's chunk data ahead, completes the
     * promise, and sends GiveMeWork so the same worker asks for its next job. It handles chunk
     * ranges (or one split group of a range), single or repeated chunks, and chunk segments.
     */
    private def runNext(n: ObjectDataLinkage, promise: Promise[Restore.BufferedResult], fromTo: Option[(Short, Short)]): Future[Object] = {
      var result: Restore.BufferedResult = null

      logger.info("Processing link {} to queue. Chunks in queue: {}", n.toString, bufferedChunks)
      n match {
        // For a split group, fromTo narrows the range to that group's chunk ids; otherwise the
        // whole link range is read.
        case range@LinkToChunkRange(pageId, f, t) =>
          try {
            val (from, to) = fromTo match
              case Some(r) => r
              case None => (f, t)
            deps.store.getAsync(pageLock.waitForPage(pageId)).asScala.map { page =>
              page.findChunks(from, to) match {
                case Right(chunks) =>
                  val totalSize = chunks.map(_.bytesInData).sum
                  chunkReader.readIterBuffered(n.pageId, chunks).map { list =>
                    val res = list.toVector
                    logger.info("Link {} reading finished {}-{} chunks", range.toString, from, to)
                    // totalChunks is to - from + 1, the same number GiveMeWork added, so
                    // getNextBufferedResult subtracts exactly what was counted.
                    result = IterBufferedChunks(range, totalSize, to - from + 1, page, res)
                    promise.success(result)
                    self ! S3RestoreActor.GiveMeWork()
                    result
                  }(Execs.syncEc)
                // If chunks are missing from the page, the promise is still completed, with only
                // the link and chunk count. The reader therefore does not wait forever, and the
                // count is still released.
                case Left(ls) =>
                  logger.error("LinkToChunkRange buffered. Page p: {}, missing chunks: {}", pageId, ls.toString)
                  result = IterBufferedChunks(link = range, totalChunks = to - from + 1)
                  promise.success(result)
                  self ! S3RestoreActor.GiveMeWork()
                  result
              }
            }(Execs.syncEc)
          } catch { case e: Throwable =>
              val msg = s"Unexpected error for object: $objectId in method getChunks in chunk range: from:$f, to:$t found in p:$pageId "
              objectCorruptionsStore.append(objectId, s"${msg} Error: ${e.toString}")
              pageCorruptionsStore.persistSingle(pageId)
              logger.error(msg + s"\nError: ${e.toString}")
              throw e
          }
        case SingleChunkLinkageMatcher(pageId, chunkId, count) =>
          logger.info("Link to single chunk: p:{}, c:{}, n:{}", pageId, chunkId, count)
          try {
            deps.store.getAsync(pageLock.waitForPage(pageId)).asScala.map { page =>
              page.findChunk(chunkId) match {
                case None =>
                  logger.error("SingleChunkLinkageMatcher buffered. Page p: {}, missing chunk c:{}", pageId, chunkId)
                  result = SingleBufferedChunk(link = n)
                  promise.success(result)
                  self ! S3RestoreActor.GiveMeWork()
                  result
                case Some(c) =>
                  val totalSize = c.bytesInData
                  // The data is read once, together with the repeat count. consumeChunks later
                  // writes it count times from this one buffer.
                  chunkReader.readSingleBuffered(pageId, c, count, None).map { pair =>
                    logger.info("Link {} chunks reading finished", n.toString)
                    // One chunk is reported, matching the single chunk GiveMeWork counted for this
                    // link.
                    result = SingleBufferedChunk(n, totalSize, 1, c, pair)
                    promise.success(result)
                    self ! S3RestoreActor.GiveMeWork()
                    result
                  }(Execs.syncEc)
              }
            }(Execs.syncEc)
          } catch {
              case e: Throwable =>
                val msg = s"Unexpected error for object: $objectId in method getChunk. Current chunk: c:$chunkId in p:$pageId "
                logger.error(msg)
                objectCorruptionsStore.append(objectId, s"${msg} Error: ${e.toString}")
                pageCorruptionsStore.persistSingle(pageId)
                logger.error(msg + s"\nError: ${e.toString}")
                throw e
          }
        case segment@LinkToChunkSegment(pageId, chunkId, offsetFrom, offsetTo) =>
          logger.info("Link to single chunk: p:{}, c:{}, offsetFrom:{}, offsetTo:{}", pageId, chunkId, offsetFrom, offsetTo)
          try {
            deps.store.getAsync(pageLock.waitForPage(pageId)).asScala.map { page =>
              page.findChunk(chunkId) match {
                case None =>
                  logger.error("SingleChunkLinkageMatcher buffered. Page p: {}, missing chunk c:{}", pageId, chunkId)
                  result = SegmentBufferedChunk(link = segment)
                  promise.success(result)
                  self ! S3RestoreActor.GiveMeWork()
                  result
                case Some(c) =>
                  val totalSize = c.bytesInData
                  // Only the bytes between offsetFrom and offsetTo are requested, as one
                  // occurrence of the chunk.
                  chunkReader.readSingleBuffered(pageId, c, 1, Some(SegmentOffsetData(offsetFrom, offsetTo))).map { pair =>
                  logger.info("Link {} chunks reading finished", n.toString)
                    result = SegmentBufferedChunk(segment, totalSize, 1, c, pair)
                    promise.success(result)
                    self ! S3RestoreActor.GiveMeWork()
                    result
                  }(Execs.syncEc)
              }
            }(Execs.syncEc)
          } catch {
            case e: Throwable =>
              val msg = s"Unexpected error for object: $objectId in method getChunk. Current chunk: c:$chunkId in p:$pageId "
              logger.error(msg)
              objectCorruptionsStore.append(objectId, s"${msg} Error: ${e.toString}")
              pageCorruptionsStore.persistSingle(pageId)
              logger.error(msg + s"\nError: ${e.toString}")
              startedWorkers -= 1
              throw e
          }
      }
    }

    /**
     * Forgets the partly consumed link and any pending skip inside a chunk, and moves position
     * back to the start.
     */
    private def reset(): Unit = {
      chunkReader.clear()
      position = 0L
      cur = null
    }

    /**
     * Dropped promises are no longer taken by any reader, even if a worker completes one later.
     * Setting stop keeps GiveMeWork from handing out new work until the next read.
     */
    private def clearBufferedChunks(): Unit = {
      stop = true
      pendingBufferedLinks.clear()
      pendingSplitedLink.clear()
      bufferedChunks = 0
    }

    /**
     * Runs its work once; later calls return true without closing the readers again or publishing
     * a second Finished.
     */
    def close(): Boolean = {
      if (!closed) {
        objReader.close()
        objectReaderBuffered.close()
        chunkReader.clear()
        deps.bus.publish(new S3Restore.Finished(objectId))
        val duration = System.currentTimeMillis - started
        logger.info("Finished restore of {}. Duration: {}.", objectId, duration.humanDuration)
        closed = true
      }
      closed
    }

    /**
     * position is advanced only after the asynchronous read succeeds. A failure leaves it
     * unchanged and fails the caller's promise.
     */
    def read(promise: Promise[Int], buffer: BBuffer): Unit = {
      logger.info("Read: bytes to skip={}, pos={},size={}", chunkReader.bytesToSkip, position, limit)
      recRead(buffer).onComplete {
        case Success(readBytes) =>
          position += readBytes
          logger.info("{} - Read {} bytes. pos={},size={}", objectId, readBytes, position, limit)
          promise.success(readBytes)
        case Failure(e) =>
          logger.error("Unexpected error during recRead on oid:{} restore. Error: {}", objectId, e.getMessage)
          promise.failure(e)
      }(Execs.syncEc)
    }

    /**
     * Resets the link counter so that each call can describe up to 5000 links.
     */
    def syntheticRead(bytesToRead: Long, totalReadBytes: Option[Long]): (List[SyntheticData], Option[(Long, Long)]) = {
      processedLinks = 0
      recSyntheticRead(bytesToRead, totalReadBytes.getOrElse(0L))
    }

    /**
     * Fills the buffer from cur and then from further links, until the buffer is full or the
     * object ends. The flipped buffer's limit is returned as the byte count.
     */
    private def recRead(buffer: BBuffer): Future[Int] = {
      // The first read after a skip or rewind restarts the workers that clearBufferedChunks
      // stopped.
      if(stop) {
        stop = false
        self ! S3RestoreActor.ContinueBuffering
      }
      consumeChunks(buffer).flatMap { _ =>
        logger.trace("Bytes to skip on second read ={}", chunkReader.bytesToSkip)
        // A null cur after consumeChunks means the link was used up. A new link is needed only
        // while the buffer still has room.
        if (cur == null && buffer.hasRemaining) {
          objReader.next() match {
            case None =>
              Future.successful(buffer.flip.limit)
            case Some(link) =>
              // readLink sets cur from the next queued result. The recursion then continues
              // filling the same buffer.
              readLink(link).flatMap { _ =>
                if (cur == null) {
                  Future.successful(buffer.flip.limit)
                } else {
                  recRead(buffer)
                }
              }(Execs.syncEc)
          }
        } else {
          Future.successful(buffer.flip.limit)
        }
      }(Execs.syncEc)
    }

    /**
     * Builds synthetic links until leftToRead is used up, the object ends, or 5000 links have been
     * processed. For example, bytesToRead 10000 over one range of three 4096-byte chunks gives
     * range c1..c2 (8192) plus segment c3 0..1808 (1808).
     */
    @tailrec
    private def recSyntheticRead(leftToRead: Long, totalReadBytes: Long, links: ListBuffer[SyntheticData] = ListBuffer.empty): (List[SyntheticData], Option[(Long, Long)]) = {
      if(cur == null) {
        // When the cap is reached, it returns Some((totalReadBytes, leftToRead)). cur is null at
        // that point, so nothing from the current link is carried into the next call.
        val initiateSequenceRead = processedLinks >= 5000

        if (leftToRead <= 0 || initiateSequenceRead) {
          (links.toList, if (initiateSequenceRead) Some((totalReadBytes, leftToRead)) else None)
        } else {
          objReader.next() match {
            case None =>
              (links.toList, None)
            case Some(link) =>
              // The link is resolved to chunk headers only, without buffered data, because the
              // synthetic result describes the bytes instead of copying them.
              readLinkSync(link)
              val syntheticLinks = getSyntheticLinks(leftToRead)
              processedLinks += 1
              if(processedLinks % 100 == 0)
                logger.info("Restored next 100 links during consolidation...")
              val size = syntheticLinks.map(_.size).sum
              recSyntheticRead(leftToRead - size, totalReadBytes+size, links = links ++ syntheticLinks)
          }
        }
      } else {
        // A cur left over from an earlier read or skip is described first, before any new link is
        // taken.
        val syntheticLinks = getSyntheticLinks(leftToRead)
        processedLinks += 1
        val size = syntheticLinks.map(_.size).sum
        recSyntheticRead(leftToRead - size, totalReadBytes+size, links = links++syntheticLinks)
      }
    }

    /**
     * Takes the oldest queued entry. Once its promise completes, the entry's chunks are released
     * and more workers are requested, because room under the cap has opened up.
     */
    private def getNextBufferedResult: Future[BufferedResult] = {
      logger.warn("Reading next buffered link!")
      pendingBufferedLinks.synchronized { pendingBufferedLinks.dequeue() match {
        // When this was the last entry, bufferingStarted is replaced. readLink, finding the queue
        // empty later, then waits for the next ProcessLink instead of an already completed
        // promise.
        case (link, promise) if pendingBufferedLinks.isEmpty =>
          bufferingStarted = Promise[Boolean]()
          logger.warn("Reading on hold, data is not buffered yet. Is buffering completed: {}", bufferingStarted.isCompleted)
          promise.future.map(bufferedResult => {
            self ! S3RestoreActor.ContinueBuffering
            pendingBufferedLinks.synchronized { bufferedChunks -= bufferedResult.totalChunks }
            logger.info("Buffered result for link {}: {}", bufferedResult.link.toString, bufferedResult.totalChunks)
            bufferedResult
          })(Execs.syncEc)
        case (_, promise) =>
          promise.future.map(bufferedResult => {
            self ! S3RestoreActor.ContinueBuffering
            pendingBufferedLinks.synchronized { bufferedChunks -= bufferedResult.totalChunks }
            logger.info("Buffered result for link {}: {}", bufferedResult.link.toString, bufferedResult.totalChunks)
            bufferedResult
          })(Execs.syncEc)
      }}
    }

    /**
     * Relies on both readers yielding links in the same order: the next queued result must belong
     * to this link. A result of the wrong kind fails the read and is recorded as corruption.
     */
    private def readLink(link: ObjectDataLinkage): Future[Unit] = {
      if(pendingBufferedLinks.synchronized(pendingBufferedLinks.nonEmpty)) then
        getNextBufferedResult.map(bufferedResult => {
          link match {
            case LinkToChunkRange(pageId, from, to) =>
              try {
                val (page, buffers) = bufferedResult match {
                  case simpleResult: SingleBufferedChunk =>
                    logger.error("Unexpected buffered result found! Buffered: {}, expected: IterBufferedChunks", bufferedResult.toString)
                    fail(s"Unexpected buffered result found! Buffered: ${bufferedResult.toString}, expected: IterBufferedChunks")
                  case segment: SegmentBufferedChunk =>
                    logger.error("Unexpected buffered result found! Buffered: {}, expected: IterBufferedChunks", bufferedResult.toString)
                    fail(s"Unexpected buffered result found! Buffered: ${bufferedResult.toString}, expected: IterBufferedChunks")
                  case ibr: IterBufferedChunks =>
                    (ibr.pageContent, ibr.buffers)

                }
                // A result without page content leads to the chunk headers being loaded from the
                // store instead of from the buffered page.
                val chunks = if (page != null) {
                  val cs: Seq[ChunkHeader] = page.findChunks(from, to) match {
                    case Right(ls) => ls
                    case Left(ls) => fail(s"p:$pageId cs:${ls}", Errors.ChunkNotFound)
                  }
                  cs
                } else deps.store.getChunks(pageLock.waitForPage(pageId), from, to)
                // The chunk headers and the read-ahead buffers are walked side by side by
                // consumeChunks.
                cur = IterChunk(pageId, FixedIterator.of(chunks.iterator, chunks.size), FixedIterator.of(buffers.iterator, buffers.size))
              } catch {
                case e: Throwable =>
                  val msg = s"Unexpected error for object: $objectId in method getChunks in chunk range: from:$from, to:$to found in p:$pageId "
                  objectCorruptionsStore.append(objectId, s"${msg} Error: ${e.toString}")
                  pageCorruptionsStore.persistSingle(pageId)
                  logger.error(msg + s"\nError: ${e.toString}")
                  throw e
              }
            case SingleChunkLinkageMatcher(pageId, chunkId, n) =>
              try {
                cur = bufferedResult match {
                  case SingleBufferedChunk(_, _, _, chunkHeader, buffer) =>
                    // If the result carries no chunk header, the header is loaded from the store.
                    // The read-ahead data is still used.
                    val chunk = if (chunkHeader != null) chunkHeader else deps.store.getChunk(pageLock.waitForPage(pageId), chunkId)
                    SingleChunk(pageId, chunk, n, buffer)
                  case iter: IterBufferedChunks =>
                    logger.error("Unexpected buffered result found! Buffered: {}, expected: SingleBufferedChunk", bufferedResult.toString)
                    fail(s"Unexpected buffered result found! Buffered: ${bufferedResult.toString}, expected: SingleBufferedChunk")
                  case segment: SegmentBufferedChunk =>
                    logger.error("Unexpected buffered result found! Buffered: {}, expected: SingleBufferedChunk", bufferedResult.toString)
                    fail(s"Unexpected buffered result found! Buffered: ${bufferedResult.toString}, expected: SingleBufferedChunk")

                }
              } catch {
                case e: Throwable =>
                  val msg = s"Unexpected error for object: $objectId in method getChunk. Current chunk: c:$chunkId in p:$pageId "
                  logger.error(msg)
                  objectCorruptionsStore.append(objectId, s"${msg} Error: ${e.toString}")
                  pageCorruptionsStore.persistSingle(pageId)
                  logger.error(msg + s"\nError: ${e.toString}")
                  throw e
              }
            case LinkToChunkSegment(pageId, chunkId, offsetFrom, offsetTo) =>
              try {
                cur = bufferedResult match {
                  case result: SingleBufferedChunk =>
                    logger.error("Unexpected buffered result found! Buffered: {}, expected: IterBufferedChunks", bufferedResult.toString)
                    fail(s"Unexpected buffered result found! Buffered: ${bufferedResult.toString}, expected: SegmentBufferedChunk")
                  case iter: IterBufferedChunks =>
                    logger.error("Unexpected buffered result found! Buffered: {}, expected: SingleBufferedChunk", bufferedResult.toString)
                    fail(s"Unexpected buffered result found! Buffered: ${bufferedResult.toString}, expected: SegmentBufferedChunk")
                  case SegmentBufferedChunk(_, _, _, chunkHeader, buffer) =>
                    val chunk = if (chunkHeader != null) chunkHeader else deps.store.getChunk(pageLock.waitForPage(pageId), chunkId)
                    SegmentChunk(pageId, chunk, offsetFrom, offsetTo, buffer)
                }
              } catch {
                case e: Throwable =>
                  val msg = s"Unexpected error for object: $objectId in method getChunk. Current chunk: c:$chunkId in p:$pageId "
                  logger.error(msg)
                  objectCorruptionsStore.append(objectId, s"${msg} Error: ${e.toString}")
                  pageCorruptionsStore.persistSingle(pageId)
                  logger.error(msg + s"\nError: ${e.toString}")
                  throw e
              }
          }
        })(Execs.syncEc)
      else
        logger.warn(s"Pending links queue is empty, waiting for buffering next link:${link.toString}")
        // This waits on whichever bufferingStarted promise is current at the time of the call,
        // then tries again with the same link.
        bufferingStarted.future.flatMap(_ => readLink(link))(Execs.syncEc)
    }

    /**
     * Resolves a link to chunk headers without reading data, for skips and synthetic reads. It
     * sets cur without buffered data, so any later read goes through chunkReader directly.
     */
    private def readLinkSync(link: ObjectDataLinkage): Unit = {
      pageTrack.consume(link.pageId, PageTrackTask.Restore)
      link match {
        case LinkToChunkRange(pageId, from, to) =>
          try {
            val chunks = deps.store.getChunks(pageLock.waitForPage(pageId), from, to)
            // A range whose chunks are not all present on the page fails here and is recorded as
            // corruption.
            require(chunks.size == to - from + 1, s"Not all chunks from:$from, to:$to found in p:$pageId")
            cur = IterChunk(pageId, FixedIterator.of(chunks.iterator, chunks.size))
          } catch {
            case e: Throwable =>
              val msg = s"Unexpected error for object: $objectId in method getChunks in chunk range: from:$from, to:$to found in p:$pageId "
              objectCorruptionsStore.append(objectId, s"${msg} Error: ${e.toString}")
              pageCorruptionsStore.persistSingle(pageId)
              logger.error(msg + s"\nError: ${e.toString}")
              throw e
          }
        case SingleChunkLinkageMatcher(pageId, chunkId, n) =>
          try {
            cur = SingleChunk(pageId, deps.store.getChunk(pageLock.waitForPage(pageId), chunkId), n)
          } catch {
            case e: Throwable =>
              val msg = s"Unexpected error for object: $objectId in method getChunk. Current chunk: c:$chunkId in p:$pageId "
              logger.error(msg)
              objectCorruptionsStore.append(objectId, s"${msg} Error: ${e.toString}")
              pageCorruptionsStore.persistSingle(pageId)
              logger.error(msg + s"\nError: ${e.toString}")
              throw e
          }
        case LinkToChunkSegment(pageId, chunkId, offsetFrom, offsetTo) =>
          try {
            cur = SegmentChunk(pageId, deps.store.getChunk(pageLock.waitForPage(pageId), chunkId), offsetFrom, offsetTo)
          } catch {
            case e: Throwable =>
              val msg = s"Unexpected error for object: $objectId zin method getChunk. Current chunk: c:$chunkId in p:$pageId "
              logger.error(msg)
              objectCorruptionsStore.append(objectId, s"${msg} Error: ${e.toString}")
              pageCorruptionsStore.persistSingle(pageId)
              logger.error(msg + s"\nError: ${e.toString}")
              throw e
          }
      }

    }

    /**
     * Writes as much of cur into the buffer as fits, and leaves cur as the remainder, or null once
     * the link is used up.
     */
    private def consumeChunks(buffer: BBuffer): Future[Unit] = {
      if(cur != null)
        cur match {
          case SingleChunk(pageId, chunk, n, buffered) =>
            try {
              pageTrack.consume(pageId, PageTrackTask.Restore)
              logger.info("Reading {} - debug. Current chunk: p:{}, c:{}, {} n: {}. Buffer pos={},size={}", objectId, pageId, chunk.id, chunk.bytesInData, n, position, limit)
              // readSingle returns how many repeats are still to be written. For example, n = 3
              // with room for two copies returns 1, and cur keeps that count.
              chunkReader.readSingle(pageId, chunk, n, buffer, segmentData = None, bufferedResult = buffered) match {
                case 0 =>
                  cur = null
                  Future.successful(())
                case x =>
                  // The remaining repeats are kept without the buffered data, so the next call
                  // reads that chunk through chunkReader.
                  cur = SingleChunk(pageId, chunk, x)
                  Future.successful(())
              }
            } catch {
              case e: Throwable =>
                val msg = s"Unexpected error for object: $objectId in method consumeChunks. Current chunk: ${chunk.id} in page: $pageId "
                objectCorruptionsStore.append(objectId, s"${msg} Error: ${e.toString}")
                pageCorruptionsStore.persistSingle(pageId)
                logger.error(msg + s"\nError: ${e.toString}")
                throw e
            }
          case IterChunk(pageId, chunks, buffered) =>
            try {
              pageTrack.consume(pageId, PageTrackTask.Restore)
              chunkReader.readIter(pageId, chunks, buffer, bufferedResult = buffered) match {
                case (result, remainedBufferedResult) if result.isEmpty =>
                  cur = null
                  Future.successful(())
                // The current group's buffers ran out but chunks remain, so the range was split.
                // The next queued entry is the range's next group, because GiveMeWork enqueued a
                // range's groups one after another.
                case (result, remainedBufferedResult) if buffered.size != 0 && remainedBufferedResult.isEmpty =>
                  logger.warn("Reading current buffered chunks group finished! Page p:{}, chunks count :{}, buffered: {}. Retrieving next...", pageId, chunks.size, buffered.size)
                  getNextBufferedResult.flatMap(_ match {
                    case value: SingleBufferedChunk =>
                      logger.error("Unexpected buffered result found! Buffered: {}, expected: IterBufferedChunks", value.toString)
                      fail(s"Unexpected buffered result found! Buffered: ${value.toString}, expected: IterBufferedChunks")
                    case value: IterBufferedChunks if pageId!=value.link.pageId =>
                        logger.error("Unexpected buffered result found! Buffered: {}, expected: IterBufferedChunks for page p:{}", value.link.toString, pageId)
                        fail(s"Unexpected buffered result found! Buffered: ${value.toString}, expected: IterBufferedChunks for page p:${pageId}")
                    case IterBufferedChunks(_, _, _, _, buffers) =>
                      // Continues with the chunks that remain and the new group's buffers,
                      // recursing to fill the rest of the same buffer.
                      cur = IterChunk(pageId, result, FixedIterator.of(buffers.iterator, buffers.size))
                      consumeChunks(buffer)
                    case value: SegmentBufferedChunk =>
                      logger.error("Unexpected buffered result found! Buffered: {}, expected: IterBufferedChunks", value.toString)
                      fail(s"Unexpected buffered result found! Buffered: ${value.toString}, expected: IterBufferedChunks")
                  })(Execs.syncEc)
                case (result, remainedBufferedResult) =>
                  cur = IterChunk(pageId, result, remainedBufferedResult)
                  Future.successful(())
              }
            } catch {
              case e: Throwable =>
                val msg = s"Unexpected error for object: $objectId in method consumeChunks for chunks range in page: $pageId "
                objectCorruptionsStore.append(objectId, s"${msg} Error: ${e.toString}")
                pageCorruptionsStore.persistSingle(pageId)
                logger.error(msg + s"\nError: ${e.toString}")
                throw e
            }
          case SegmentChunk(pageId, chunk, offsetFrom, offsetTo, buffered) =>
            try {
              pageTrack.consume(pageId, PageTrackTask.Restore)
              logger.info("Reading {} - debug. Current chunk: p:{}, c:{}, {}, offsetFrom:{}, offsetTo:{}", objectId, pageId, chunk.id, chunk.bytesInData, offsetFrom, offsetTo)
              chunkReader.readSingle(pageId, chunk, 1, buffer, segmentData = Some(SegmentOffsetData(offsetFrom, offsetTo)), bufferedResult = buffered) match {
                case 0 =>
                  cur = null
                  Future.successful(())
                case x =>
                  // A partly written segment is kept without its buffered data, so the rest is
                  // read through chunkReader.
                  cur = SegmentChunk(pageId, chunk, offsetFrom, offsetTo)
                  Future.successful(())
              }
            } catch {
              case e: Throwable =>
                val msg = s"Unexpected error for object: $objectId in method consumeChunks. Current chunk: ${chunk.id} in page: $pageId "
                objectCorruptionsStore.append(objectId, s"${msg} Error: ${e.toString}")
                pageCorruptionsStore.persistSingle(pageId)
                logger.error(msg + s"\nError: ${e.toString}")
                throw e
            }

        }
      else
        Future.successful(())
    }

    /**
     * Collects synthetic links for provided chunk data for size-read
     */
    private def getSyntheticLinks(leftToRead: Long): ListBuffer[SyntheticData] = {

      // Describes cur as links whose sizes sum to at most leftToRead. Any pending bytesToSkip is
      // applied to the first chunk and then cleared. cur is always set to null afterwards.
      val resList = ListBuffer.empty[SyntheticData]

      // For example, a 1000-byte chunk repeated 5 times with leftToRead 2500 gives RepetitiveLink
      // of 2 (2000) plus segment 0..500. With leftToRead 1000 it gives one LinkToSingleChunk. With
      // 400 it gives only segment 0..400.
      def handleRepetitive(fullSize: Int, leftToRead: Long, sizePerChunk: Int, pageId: Int, chunkId: Short, count: Int): Unit = {
        if(fullSize > leftToRead) then
          // we will need only subset of the chunk
          // calculate full links count
          val fullLinksCountDouble = leftToRead.toDouble / sizePerChunk
          val fullLinksCount = fullLinksCountDouble.toInt
          val readData = fullLinksCount * sizePerChunk
          if (fullLinksCount > 1) then
            resList.addOne(SyntheticData(RepetitiveLink(pageId, chunkId, fullLinksCount), readData))
          else if (fullLinksCount == 1) then
            resList.addOne(SyntheticData(LinkToSingleChunk(pageId, chunkId), readData))
          // calculate the number of bytes that need to be read from from next chunk for segment
          if !fullLinksCountDouble.isWhole then
            val offsetTo = (leftToRead - readData).toInt
            val offsetFrom = 0
            checkOffsetRequirements(offsetFrom, offsetTo)
            resList.addOne(SyntheticData(LinkToChunkSegment(pageId, chunkId, offsetFrom, offsetTo), offsetTo))
        else if(count>1) then
          resList.addOne(SyntheticData(RepetitiveLink(pageId, chunkId, count), fullSize))
        else
          resList.addOne(SyntheticData(LinkToSingleChunk(pageId, chunkId), fullSize))

      }

      // Returns the offsets and whether the read ends inside this chunk. For example, size 4096
      // with skip 1000 and leftToRead 2000 gives ((1000, 3000), true). With no skip and 2000 left
      // it gives ((0, 2000), true). With no skip and 4096 or more left it gives None.
      def checkIfSingleChunkIsSegment(chunkSize: Int, leftToRead: Long): Option[((Int, Int), Boolean)] = {
        val skipOnStart = chunkReader.bytesToSkip
        var offsetFrom = 0
        var offsetTo = chunkSize
        var isSegment: Boolean = false
        var isEnd: Boolean = false

        if(skipOnStart > 0) then
          isSegment = true
          offsetFrom = skipOnStart
          // The pending skip is consumed here, so it applies only to the first chunk described.
          chunkReader.skipBytesOnNextRead(0)
          if chunkSize - skipOnStart > leftToRead then
            isEnd = true
            offsetTo = offsetFrom + leftToRead.toInt
        else if chunkSize > leftToRead then
          isEnd = true
          isSegment = true
          offsetTo = leftToRead.toInt

        if isSegment then
          checkOffsetRequirements(offsetFrom, offsetTo)
          Some(((offsetFrom, offsetTo), isEnd))
        else None

      }

      if(cur != null) {
        cur match {
          // A chunk linked once is described as one whole chunk, or as a segment if a skip is
          // pending or the read ends inside it.
          case SingleChunk(pageId, chunk, 1, _) =>
            // single link
            pageTrack.consume(pageId, PageTrackTask.Restore)
            checkIfSingleChunkIsSegment(chunk.bytesInData, leftToRead) match
              case Some(((offsetFrom, offsetTo), isEnd)) =>
                resList.addOne(SyntheticData(LinkToChunkSegment(pageId, chunk.id, offsetFrom, offsetTo), offsetTo - offsetFrom))
              case None =>
                resList.addOne(SyntheticData(LinkToSingleChunk(pageId, chunk.id), chunk.bytesInData))
          case SingleChunk(pageId, chunk, n, _) =>
            pageTrack.consume(pageId, PageTrackTask.Restore)
            // repetitive link
            // check for segment read
            if(chunkReader.bytesToSkip > 0) then
              // read chunk as segment
              val skipOnStart = chunkReader.bytesToSkip
              val offsetFrom = skipOnStart
              chunkReader.skipBytesOnNextRead(0)
              var offsetTo = chunk.bytesInData
              var isEnd = false
              if (chunk.bytesInData - skipOnStart > leftToRead) {
                isEnd = true
                offsetTo = offsetFrom+leftToRead.toInt
              }
              checkOffsetRequirements(offsetFrom, offsetTo)
              resList.addOne(SyntheticData(LinkToChunkSegment(pageId, chunk.id, offsetFrom, offsetTo), offsetTo-offsetFrom))
              val leftToReadFurtherLinks = leftToRead - (offsetTo - offsetFrom)
              if(!isEnd && leftToReadFurtherLinks>0) then
                handleRepetitive(chunk.bytesInData * (n-1), leftToReadFurtherLinks, chunk.bytesInData, pageId, chunk.id, n - 1)
            else
              handleRepetitive(chunk.bytesInData * n, leftToRead, chunk.bytesInData, pageId, chunk.id, n)
          case IterChunk(pageId, chunksIter, _) =>
            pageTrack.consume(pageId, PageTrackTask.Restore)

            // The header iterator is used up here. This is acceptable because cur is cleared after
            // the link is described.
            val chunks = chunksIter.toIndexedSeq
            val fullSize = chunks.view.map(_.bytesInData).sum
            // If the whole range fits and no skip is pending, one link covers it: a single chunk
            // link when the range holds one chunk.
            if(fullSize<=leftToRead && chunkReader.bytesToSkip <= 0) then
              val from = chunks.head.id
              val to = chunks.last.id
              if(from == to) then
                resList.addOne(SyntheticData(LinkToSingleChunk(pageId, from), fullSize))
              else
                resList.addOne(SyntheticData(LinkToChunkRange(pageId, from ,to), fullSize))
            else
            // iterate
              val chunkWithSizeListBuf = ListBuffer.empty[(Short, Int)]
              chunks.foreach{ chunk2 =>
                chunkWithSizeListBuf.addOne((chunk2.id, chunk2.bytesInData))
              }

              // rangeOpen is false while no range has been opened yet. handleRangeLink and
              // handleSegmentInTheEnd both test for it.
              var rangeOpen = false
              // Bounds and byte size of the range being built. to is advanced by one per chunk, so
              // chunk ids in the range are taken to be consecutive.
              var from: Short = 0
              var to: Short = 0
              var size: Int = 0

              // Extends the open range chunk by chunk until leftToRead runs out. A chunk that only
              // partly fits closes the range and is added as a segment through
              // handleSegmentInTheEnd.
              def handleRangeLink(list: List[(Short, Int)], leftToRead: Long, alreadyRead: Int): Unit = {
                list match {
                  case Nil => //nothing to do here
                  case head :: Nil =>
                    checkIfSingleChunkIsSegment(head._2, leftToRead) match
                      case Some(((offsetFrom, offsetTo), isEnd)) =>
                        handleSegmentInTheEnd(head._1, offsetFrom, offsetTo)
                      case None =>
                        if !rangeOpen then
                          resList.addOne(SyntheticData(LinkToSingleChunk(pageId, head._1), head._2))
                        else
                          to = (to+1).toShort
                          size = size + head._2
                          resList.addOne(SyntheticData(LinkToChunkRange(pageId, from, to), size))
                  case head :: tail  =>
                    checkIfSingleChunkIsSegment(head._2, leftToRead)  match
                      case Some(((offsetFrom, offsetTo), _)) =>
                        handleSegmentInTheEnd(head._1, offsetFrom, offsetTo)
                      case None =>
                        if !rangeOpen then
                          rangeOpen = true
                          from = head._1
                          to = from
                          size = head._2
                        else
                          to = (to + 1).toShort
                          size = size + head._2

                        val leftToReadMore = leftToRead - head._2
                        if (leftToReadMore > 0) then
                          handleRangeLink(tail, leftToReadMore, alreadyRead + head._2)
                        // requested bytes end exactly at this chunk
                        else if from == to then
                          resList.addOne(SyntheticData(LinkToSingleChunk(pageId, from), size))
                        else
                          resList.addOne(SyntheticData(LinkToChunkRange(pageId, from, to), size))
                }
              }

              // Emits the range collected so far, if one is open, followed by the trailing
              // segment. With no range open, only the segment is emitted.
              def handleSegmentInTheEnd(chunkId: Short, offsetFrom: Int, offsetTo: Int): Unit = {
                if !rangeOpen then
                  resList.addOne(SyntheticData(LinkToChunkSegment(pageId, chunkId, offsetFrom, offsetTo), offsetTo - offsetFrom))
                else
                  if from == to then
                    resList.addOne(SyntheticData(LinkToSingleChunk(pageId, from), size))
                  else
                    resList.addOne(SyntheticData(LinkToChunkRange(pageId, from, to), size))
                  resList.addOne(SyntheticData(LinkToChunkSegment(pageId, chunkId, offsetFrom, offsetTo), offsetTo - offsetFrom))
              }
              chunkWithSizeListBuf.toList match
                case Nil => //nothing to do
                case head :: tail =>
                  // The first chunk decides the start. A pending skip or a short read turns it
                  // into a segment, and otherwise it opens a range.
                  checkIfSingleChunkIsSegment(head._2, leftToRead)  match
                    case Some(((offsetFrom, offsetTo), isEnd)) =>
                      val readSize = offsetTo - offsetFrom
                      resList.addOne(SyntheticData(LinkToChunkSegment(pageId, head._1, offsetFrom, offsetTo), readSize))
                      val leftToReadMore = leftToRead - readSize
                      if !isEnd && tail.nonEmpty && leftToReadMore > 0 then
                        val sizeForRestLinks = tail.view.map(_._2).sum
                        // The rest does not fit, so it is walked chunk by chunk. Otherwise all
                        // remaining chunks go into one single or range link.
                        if sizeForRestLinks > leftToReadMore then
                          handleRangeLink(tail, leftToReadMore, alreadyRead = readSize)
                        else
                          val from = tail.head._1
                          val to = tail.last._1
                          if from == to then
                            resList.addOne(SyntheticData(LinkToSingleChunk(pageId, from), sizeForRestLinks))
                          else
                            resList.addOne(SyntheticData(LinkToChunkRange(pageId, from, to), sizeForRestLinks))

                    case None =>
                      rangeOpen = true
                      from = head._1
                      to = from
                      size = head._2
                      val leftToReadMore = leftToRead - head._2
                      if tail.nonEmpty && leftToReadMore>0 then
                        // try iterate until we find segment
                        handleRangeLink(tail, leftToReadMore, alreadyRead = head._2)
                      else
                        // only one chunk to read
                        resList.addOne(SyntheticData(LinkToSingleChunk(pageId, from), head._2))


          // For example, segment 100..900 with skip 200 and leftToRead 300 becomes 300..600.
          // Without a skip it would become 100..400.
          case SegmentChunk(pageId, chunk, offsetFrom, offsetTo, _) =>
            pageTrack.consume(pageId, PageTrackTask.Restore)
            val skipOnStart = chunkReader.bytesToSkip
            var segmentOffsetFrom = offsetFrom
            var segmentOffsetTo = offsetTo
            if(skipOnStart > 0) then
              //read new segment
              segmentOffsetFrom = segmentOffsetFrom+skipOnStart
              chunkReader.skipBytesOnNextRead(0)
              if(offsetTo-segmentOffsetFrom) > leftToRead then
                segmentOffsetTo = segmentOffsetFrom+leftToRead.toInt
            else if(offsetTo - offsetFrom) > leftToRead then
              segmentOffsetTo = offsetFrom + leftToRead.toInt

            checkOffsetRequirements(segmentOffsetFrom, segmentOffsetTo)
            resList.addOne(SyntheticData(LinkToChunkSegment(pageId, chunk.id, segmentOffsetFrom, segmentOffsetTo), segmentOffsetTo - segmentOffsetFrom))
        }
        // Any part of cur beyond leftToRead is not kept after this point. The next call therefore
        // starts from a new link.
        cur = null
      }

      resList
    }

    /**
     * Rejects empty or negative segments and offsets beyond MaxChunkSize. A failed check throws
     * IllegalArgumentException from require.
     */
    private def checkOffsetRequirements(offsetFrom: Int, offsetTo: Int): Unit = {
      require(offsetFrom != offsetTo, s"Offsets are the same (${offsetFrom}) - that is an 'empty' segment link")
      require(offsetFrom >= 0 && offsetTo >= 0, s"Offset(s) are negative - offsetFrom:$offsetFrom, offsetTo:$offsetTo")
      require(offsetFrom <= MaxChunkSize - 1, s"Segment offsetFrom is too big: ${offsetFrom}>${MaxChunkSize - 1}")
      require(offsetTo <= MaxChunkSize, s"Segment offsetTo is too big: ${offsetTo}>${MaxChunkSize}")
    }

    /**
     * Stops and empties the read-ahead queue first, because queued results would no longer match
     * the links after the new position.
     */
    def skip(bytes: Long): Long = {
      this.clearBufferedChunks()
      // For example, at position 900 of a 1000-byte object, skipping 200 fails, while skipping 100
      // succeeds.
      if (bytes + position > limit) fail("Not enough bytes in object left to satisfy skip request. " + s"skip=$bytes,pos=$position,size=$limit")
      else {
        // Short skips walk the chunks; longer ones seek with the object reader and walk only the
        // remainder.
        val skipped = if (bytes < objReader.checkpointThreshold) {
          skipWithChunks(bytes)
        } else {
          skipWithSeek(bytes)
        }

        //Setting position the same in the buffered reader
        objectReaderBuffered.setToPosition(objReader.getPosition)

        skipped
      }
    }

    /**
     * The read-ahead queue is emptied before the readers move, and reset clears cur, any pending
     * skip and position, so the next read starts from the first link.
     */
    def rewind(): Unit = {
      this.clearBufferedChunks()
      objectReaderBuffered.rewind()
      objReader.rewind()
      this.reset()
      logger.info("{} - Rewound. pos={},size={}", objectId, position, limit)
    }

    /**
     * Answered directly by the object reader, so it does not depend on the read position.
     */
    def getValue(key: String) = objReader.valueOf(key)

    /**
     * For example, a skip of 10_000_000 from position 0 where the seek lands at 9_990_000 walks
     * the last 10_000 bytes by chunks. The requested byte count is returned.
     */
    private def skipWithSeek(bytes: Long): Long = {
      val oldPos = position
      val toPos = position + bytes
      this.reset()
      position = objReader.seek(toPos)

      logger.debug("{} - Skipped by seek {} bytes. pos={},size={}", objectId, position - oldPos, position, limit)

      // remainder skipped via chunks
      val toSkip = toPos - position

      // The seek must land at or before the target; landing beyond it would need a backward move.
      require(toSkip >= 0, s"ToSkip bytes can not be negative number! ToSkip: ${toSkip}. Current position: ${position}, needed position: ${toPos}")

      if (toSkip > 0) skipWithChunks(toSkip)

      bytes
    }

    /**
     * Skips by walking chunk headers and stops at EOF or once the target is reached. Any offset
     * left inside a chunk is handed to chunkReader as bytes to skip on the next read.
     */
    private def skipWithChunks(bytes: Long): Long = {
      val state = new Restore.SkipState(bytes)

      // Applies SkipState to cur and returns what is left of it, or null once the link is fully
      // skipped.
      def processChunkData(): ChunkData = {
        cur match {
          case IterChunk(p, it, _) =>
            val result = state.skipIter(it)
            if (result.isEmpty) null
            else IterChunk(p, result)
          case SingleChunk(p, c, n, _) =>
            state.skipSingle(c, n) match {
              case 0 => null
              case s => SingleChunk(p, c, s)
            }
          case SegmentChunk(pageId, chunk, offsetFrom, offsetTo, _) =>
            state.skipSingle(chunk, 1, Some(SegmentOffsetData(offsetFrom, offsetTo))) match {
              case 0 => null
              case s => SegmentChunk(pageId, chunk, offsetFrom, offsetTo)
            }
        }
      }

      var eof = false
      var actualBytesToSkip = bytes

      // first use current chunk, if any
      if(cur !=null) then
        val bytesToSkip = chunkReader.bytesToSkip
        if(bytesToSkip > 0) then
          actualBytesToSkip+=bytesToSkip.toLong
          chunkReader.skipBytesOnNextRead(0)
        cur = processChunkData()
      while(state.skipped < actualBytesToSkip && !eof) {
        try {
          objReader.next() match {
            case None =>
              logger.debug("Eof reached. pos={},size={}", position, limit)
              eof = true
            case Some(l) =>
              // Each new link may be resolved only after the previous one was fully skipped; a
              // leftover cur at this point is treated as an error.
              require(cur == null, s"Inconsistent skip with chunks: $cur at ${state.skipped}/$bytes, off=${state.firstChunkOffset}")

              // read link
              readLinkSync(l)

              cur = processChunkData()
          }
        }
        catch{
          case e: Throwable =>
            val msg = s"Unexpected error for object: $objectId in method skipWithChunks. "
            objectCorruptionsStore.append(objectId, s"${msg} Error: ${e.toString}")
            logger.error(msg + s"\nError: ${e.toString}")
            throw e
        }
      }
      // Reaching EOF before the target fails the skip.
      require(state.skipped == actualBytesToSkip, s"Skipped ${state.skipped}/$bytes bytes. pos=$position,size=$limit")

      // Only the requested bytes are added to position. The earlier pending skip was already
      // counted by the skip that created it.
      position += bytes
      chunkReader.skipBytesOnNextRead(state.firstChunkOffset)
      logger.debug("{} - Skipped {} bytes. pos={},size={}",objectId, bytes, position, limit)
      logger.info("To skip on next read: {}", state.firstChunkOffset)

      bytes
    }
  }

  /**
   * Messages the actor sends to itself to run the workers.
   */
  object S3RestoreActor {
    sealed trait S3RestoreMsg
    case class ReadNextLinkToBuffer(link: ObjectDataLinkage, promise: Promise[Restore.BufferedResult]) extends S3RestoreMsg with Message[Unit]
    case object ContinueBuffering extends S3RestoreMsg with Message[Unit]
    /**
     * isFreshStart makes a worker also send ContinueBuffering after queuing a single-chunk or
     * segment link. The default is false.
     */
    case class GiveMeWork(isFreshStart: Boolean = false) extends S3RestoreMsg with Message[Unit]
  }
}
