/*
 * Writes an object's data straight through to a raw appender, with no hash testing, and closes it
 * once when the backup ends. finish and finishOnFailure share the finished field, so whichever
 * runs first closes the appender, logs sizes and publishes Finished; later calls only return the
 * stored header.
 */
package de.dorrora.si3.dedup.backup

import de.dorrora.si3.common.*
import de.dorrora.si3.connector.api.obj.*
import de.dorrora.si3.logger

import java.security.MessageDigest
import scala.compiletime.uninitialized

object RawBackup {
  class Impl(
      val objectId: String,
      appender: RawObjectAppender,
      objectStore: ObjectStore,
      bus: EventBus
  ) extends BufferedBackup {

    var finished: ObjectHeader = uninitialized
    val md: MessageDigest = MessageDigest.getInstance("SHA-1")

    override def testHashes(
        hashes: BBuffer
    ): (BufferedBitset, Long) = {
      logger.warn("testHashes called")

      null
    }

    /**
     * duplicate lets md read the bytes without moving the caller's position, and digest resets md
     * for the next call.
     */
    def hashOf(buffer: BBuffer): Hash = {
      md.update(buffer.duplicate())
      Hash(md.digest())
    }

    override def append(data: BBuffer): Long = {

      logger.info("{} - RAW bid:{}", objectId, data.remaining())

      appender.append(data)
    }

    override def flush(): Unit = {}

    override def snapshot(): ObjectAppender.Snap = null

    override def finish(isActorStopping: Boolean): ObjectHeader = {
      if finished != null then return finished

      finished = appender.close()

      logger.info(
        s"$objectId - Finished. " +
          s"Object size ${finished.objectSize.humanSize} (${finished.objectSize}). " +
          s"Bytes in repository ${finished.dedupSize.humanSize} (${finished.dedupSize}). " +
          s"Linked bytes ${appender.stats.linkedSize.humanSize}"
      )

      bus.publish(Backup.Finished(objectId))

      // Only the success path adds the header to the object store; the failure path publishes
      // Finished but stores nothing.
      objectStore.add(finished)

      finished
    }

    override def abort(): ObjectHeader = finishOnFailure()
    override def finishOnFailure(
        isActorStopping: Boolean
    ): ObjectHeader = {
      if finished != null then return finished

      finished = appender.close(isFailure = true)

      logger.info(
        s"$objectId - Failed. " +
          s"Object size ${finished.objectSize.humanSize} (${finished.objectSize}). " +
          s"Bytes in repository ${finished.dedupSize.humanSize} (${finished.dedupSize}). " +
          s"Linked bytes ${appender.stats.linkedSize.humanSize}"
      )

      bus.publish(Backup.Finished(objectId))

      finished
    }

    override def stats: ObjectAppender.Stats = appender.stats

    override def put(key: String, value: String): String = null
  }
}
