/*
 * Reads a page body stored as an S3 object by fetching byte ranges and wrapping them in a
 * PageBodyReader kept in the mutable reader field. updateReader blocks on getReader under a
 * seven-minute timeout and retries timeouts, while getRequestWithRetries retries other failures
 * asynchronously with growing sleeps. The companion Factory asks the connector actor whether a
 * page lives in S3 and otherwise falls back to disk channels. Touch and retention checks also
 * consult disk before asking the actor.
 */
package de.dorrora.si3.connector.s3.page

import org.apache.pekko.actor.ActorRef
import de.dorrora.si3.common
import de.dorrora.si3.common.BBuffer
import de.dorrora.si3.common.Execs.syncEc
import de.dorrora.si3.common.richerJavaCompletableFutureWrapper
import de.dorrora.si3.connector.api.chunk.ChunkHeader
import de.dorrora.si3.connector.api.page.{PageBodyChannel, PageBodyReader}
import de.dorrora.si3.connector.disk.chunk.DiskChunkReader
import de.dorrora.si3.connector.disk.page.DiskPageBodyChannel
import de.dorrora.si3.connector.s3._
import de.dorrora.si3.connector.api.page.MaxSingleChunkBodySize
import de.dorrora.si3.server.actors.RichActorRefs
import software.amazon.awssdk.core.async.AsyncResponseTransformer
import software.amazon.awssdk.services.s3.model.GetObjectRequest

import java.nio.file.{Files, Paths}
import java.util.function.Consumer
import scala.annotation.tailrec
import scala.concurrent.duration.{Duration, DurationInt}
import scala.concurrent.{Await, Future, TimeoutException}

class S3PageBodyChannel(pageId: Int,
                        s3: S3,
                        val size: Long,
                        customPath: String = "") extends PageBodyChannel {

	override def id: Int = pageId

	/**
	 * Page body file key
	 */
	private[this] val key = if (customPath.isEmpty)
		// An empty customPath selects the standard key for this page id; any other value is used
		// verbatim as the object key.
		s3.pageBodyKey(pageId)
	else
		customPath

	/**
	 * Stays null until updateReader succeeds; releaseReader and close set it back to null.
	 */
	var reader: PageBodyReader = _

	override def releaseReader(): Unit = {
		reader = null
	}

	/**
	 * Passing 3 allows up to four blocking attempts (retry 3, 2, 1, 0), each bounded by seven
	 * minutes; the timeout from the last attempt is rethrown.
	 */
	def updateReader(start: ChunkHeader, expectedAmount: Int, customLength: Option[Int]): Unit = updateWithRetries(start, expectedAmount, customLength, 3)

	@tailrec
	private def updateWithRetries(start: ChunkHeader, expectedAmount: Int, customLength: Option[Int], retry: Int): Unit = {
		// Only a TimeoutException is caught here; any other failure from Await propagates at once
		// without a retry.
		var timeoutEx: Option[TimeoutException] = None
		try {
			val f = getReader(start, expectedAmount, customLength)
			reader = Await.result(f, 7.minutes)
		} catch {
			case t: TimeoutException => timeoutEx = Some(t)
		}

		// The retry decision sits outside the try block because a call inside try/catch is not in
		// tail position, which @tailrec requires.
		timeoutEx match {
			case Some(t) =>
				if (retry <= 0) {
					throw t
				} else {
					updateWithRetries(start, expectedAmount, customLength, retry - 1)
				}
			case None => ()
		}
	}

	def getReader(start: ChunkHeader, expectedAmount: Int, customLength: Option[Int]): Future[PageBodyReader] = {
		getRequestWithRetries(start, expectedAmount, customLength, 0)
	}

	def getRequestWithRetries(start: ChunkHeader, expectedAmount: Int, customLength: Option[Int], retry: Int): Future[PageBodyReader] = {
		common.require(expectedAmount >= 0, "Chunks count should be positive")

		val offset = start.offset
		// With expectedAmount 3, this requests 3 × MaxSingleChunkBodySize bytes, capped at
		// DiskChunkReader.MaxSingleRead; a customLength overrides both.
		val len = customLength.getOrElse(
			// fetch "expectedAmount" chunks in a single request
			// never fetch more than DiskChunkReader.MaxSingleRead
			Math.min(expectedAmount * MaxSingleChunkBodySize, DiskChunkReader.MaxSingleRead)
		)

		val bodyReq = GetObjectRequest.builder()
			.bucket(s3.bucket)
			.key(key)
			.range(s"bytes=$offset-${offset + len - 1}")
			.build()

		s3.client.getObject(
			bodyReq,
			AsyncResponseTransformer.toBytes()
		).asScala.map(r => {
			// The reader is positioned at the chunk's offset and reports the whole object's size
			// from the channel.
			new PageBodyReader(pageId, BBuffer(r.asByteArray()), start.offset, this.size)
		}).recoverWith {
			case e: Throwable =>
				// A missing object fails immediately instead of being retried.
				if (e.getMessage.contains("NoSuchKeyException")) {
					throw common.fail(e.getMessage)
				}
				// Sleeps 0, 100, 200, 300 and 400 ms for retries 0 to 4, then 500 ms at retry 5,
				// which then fails; six attempts in all. The sleep blocks the thread running the
				// recovery.
				Thread.sleep(retry * (if (retry > 5) 200 else 100))
				if (retry >= 5) {
					logger.warn(
						"Unexpected error on reading p:{} c:{} after {} retries. Error: {}",
						pageId, start.id, retry + 1, e.toString
					)

					throw common.fail(e.toString)
				}
				getRequestWithRetries(start, expectedAmount, customLength, retry + 1)
		}
	}

	override def close(): Unit = releaseReader()
}

object S3PageBodyChannel {

	/**
	 * Provides S3 page body channels
	 *
	 * @param ref S3 connector
	 * @param disk Disk page body channels
	 */
	class Factory(ref: ActorRef, disk: DiskPageBodyChannel.Factory) extends PageBodyChannel.Factory {

		/**
		 * Fetched once on first use and awaited without a time limit.
		 */
		private lazy val s3 = RichActorRefs(ref).askWithRetries[Option[S3]](GetS3Config(), Duration.Inf)

		/**
		 * Open channel
		 *
		 * @param id             page id
		 * @param onCloseConsumer unused
		 * @return instance
		 */
		override def open(id: Int, onCloseConsumer: Consumer[Int]): PageBodyChannel = {
			// Some yields an S3 channel sized by the returned content length. None opens the disk
			// channel, whose close consumer sends ReleasePage to the actor.
			RichActorRefs(ref).askWithRetries[Option[(S3, Long)]](CreatePageBodyReader(id), 20.seconds) match {
				case Some((s3, contentLength)) =>
					new S3PageBodyChannel(id, s3, contentLength)
				case None =>
					disk.open(id, x => ref ! ReleasePage(x))
			}
		}

		/**
		 * Disk is checked first, so the actor is asked only when the page is not present locally.
		 */
		override def hasPage(id: Int): Boolean = disk.hasPage(id) || RichActorRefs(ref).askWithRetries[Boolean](IsPageBodyExist(id), Duration.Inf)

		override def openWithPath(id: Int, pathToFile: String): PageBodyChannel = {
			// An empty path, or one that is not an existing regular file, is treated as an S3 key.
			if (pathToFile.isEmpty || !Files.isRegularFile(Paths.get(pathToFile))) {
				RichActorRefs(ref).askWithRetries[Option[(S3, Long)]](CreatePageBodyReader(id, pathToFile), 20.seconds) match {
					case Some((s3, contentLength)) =>
						new S3PageBodyChannel(id, s3, contentLength, pathToFile)
					case None =>
						throw common.fail(s"Can not open page body file $pathToFile")
				}
			} else {
				disk.openWithPath(id, pathToFile)
			}
		}

		override def touch(id: Int): Unit = {
			s3 match {
				case Some(value) =>
					// Touching has an effect only when an S3 config with a retention period
					// exists. It refreshes the local copy, or else sends TouchPageBody to the
					// actor.
					value.opts.retentionPeriod match {
						case Some(_) =>
							if (disk.hasPage(id)) {
								disk.touch(id)
							} else {
								RichActorRefs(ref).askNow(TouchPageBody(id), 1.minutes)
							}
						case None => ()
					}
				case None => ()
			}
		}

		/**
		 * Returns whether page retention period is expired
		 */
		override def isPageRetentionPeriodExpired(id: Int): Boolean = {
			// A page present on disk counts as expired without asking the actor.
			disk.hasPage(id) ||
				RichActorRefs(ref).askWithRetries[Boolean](IsPageRetentionExpired(id), 2.minutes, 1)
		}

	}

}
