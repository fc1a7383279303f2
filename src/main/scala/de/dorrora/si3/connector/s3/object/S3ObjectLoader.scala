/*
 * Serves object reads and key/value edits from local disk when the object file is present, and
 * otherwise asks the S3 actor through askWithRetries. Listings join local names with the actor's
 * reply, and edits to a remote object first download it, edit it on disk, then report the old size
 * with UpdateObjectInfo. The companion walks the key/value section of a fetched header buffer,
 * keeping the buffer position unchanged for the caller.
 */
package de.dorrora.si3.connector.s3.`object`

import de.dorrora.si3.common.BBuffer
import de.dorrora.si3.common.FixedIterator
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.obj.{CurrentObjectHeaderBufferSize, ObjectHeader, ObjectLoader}
import de.dorrora.si3.connector.disk.obj.DiskObjectLoader
import de.dorrora.si3.connector.s3._
import de.dorrora.si3.server.actors.RichActorRefs
import org.apache.pekko.actor.ActorRef

import java.nio.file.Files
import java.time.Instant
import scala.concurrent.duration._

class S3ObjectLoader(ref: ActorRef, disk: DiskObjectLoader)(implicit conf: RepoConfig) extends ObjectLoader {
  import de.dorrora.si3.connector.s3.logger

  import scala.collection.immutable

  /**
   * Local names come first, then the actor's list; the local set is sent along in GetObjects, and
   * the iterator size is the combined count.
   */
  override def modifiedSince(names: scala.collection.Set[String], tm: Instant): FixedIterator[String] = {
    val local: List[String] = disk.modifiedSince(names, tm).toList
    logger.debug("Local objects count: {}", local.size)
    val set = immutable.HashSet.from(local)
    val list = ref.askWithRetries(GetObjects(Some(tm), localObjects = set), Duration.Inf)
    val result: immutable.List[String] = local ++ list
    FixedIterator.of(result.iterator, result.size)
  }

  /**
   * Same merge as modifiedSince but without a time bound, forwarding updateTrackers and isRaw to
   * both the disk listing and the actor.
   */
  override def iterAll(updateTrackers: Boolean, isRaw: Boolean): FixedIterator[String] = {
    val local = disk.iterAll(updateTrackers, isRaw).toList
    val set = immutable.HashSet.from(local)
    logger.debug("Local objects count: {}", local.size)
    val list: List[String] = ref.askWithRetries(GetObjects(None, updateTrackers, set, isRaw = isRaw), Duration.Inf)
    val result: List[String] = local ++ list
    FixedIterator.of(result.iterator, result.size)
  }

  /**
   * Either file existing locally sends the call to disk.load, which gets no isRaw; otherwise raw
   * headers come from ReadRawObject and normal ones from ReadObject, paired with the size the
   * actor returns.
   */
  override def load(objectId: String, isRaw: Boolean): (ObjectHeader, Long) = {
    val path = conf.objectPath(objectId)
    val rawPath = conf.rawObjectPath(objectId)
    if (Files.exists(path) || Files.exists(rawPath)) {
      disk.load(objectId)
    } else {
      if (isRaw)
        getRawObjectHeader(objectId)
      else
        processObjectWithSize(objectId, CurrentObjectHeaderBufferSize)(buf => DiskObjectLoader.readObjHeader(objectId, buf))
    }
  }

  override def getValue(objectId: String, key: String): Option[String] = {
    processObject(objectId)(bb => {
      S3ObjectLoader.objValueOf(key, bb, S3ObjectLoader.getKeyValueOffset(objectId, bb))
    })
  }

  override def listValues(objectId: String): List[(String, String)] = {
    processObject(objectId)(bb => {
      S3ObjectLoader.listObjValues(objectId, bb)
    })
  }

  /**
   * A remote object is downloaded first; if the file still does not appear, the result is None and
   * nothing is sent. The size is read before the edit so UpdateObjectInfo carries the pre-edit
   * size, and trash is never requested for a freshly downloaded copy.
   */
  override def setValue(objectId: String, key: String, value: String, isMoveToTrashNeeded: Boolean): Option[(String, String)] = {
    import de.dorrora.si3.common.ObjectsDirTracker
    val path = conf.objectPath(objectId)
    if (Files.exists(path)) {
      disk.setValue(objectId, key, value, isMoveToTrashNeeded = isMoveToTrashNeeded)
    } else {
      ref.askWithRetries(DownloadObject(objectId))
      if (Files.exists(conf.objectPath(objectId))) {
        val oldSize = Files.size(conf.objectPath(objectId))
        val res = disk.setValue(objectId, key, value, isMoveToTrashNeeded = false)
        ObjectsDirTracker.plus(conf.objectPath(objectId))
        ref ! UpdateObjectInfo(objectId, oldSize)
        res
      } else None
    }
  }

  /**
   * For a remote object the key is looked up on the fetched header first, so a missing key returns
   * None without a download.
   */
  override def clearValue(objectId: String, key: String, isMoveToTrashNeeded: Boolean): Option[(String, String)] = {
    import de.dorrora.si3.common.ObjectsDirTracker
    val path = conf.objectPath(objectId)
    if (Files.exists(path)) {
      disk.clearValue(objectId, key, isMoveToTrashNeeded = isMoveToTrashNeeded)
    } else {
      val keyExist = getValue(objectId, key).isDefined
      if (keyExist) {
        ref.askWithRetries(DownloadObject(objectId))
        if (Files.exists(conf.objectPath(objectId))) {
          val oldSize = Files.size(conf.objectPath(objectId))
          val res = disk.clearValue(objectId, key, isMoveToTrashNeeded = false)
          ObjectsDirTracker.plus(conf.objectPath(objectId))
          ref ! UpdateObjectInfo(objectId, oldSize)
          res
        } else None
      } else None
    }
  }

  /**
   * Only the buffer from ReadObject's reply is used; bytes and rw are not read here.
   */
  private def processObject[T](objectId: String, bytes: Int = CurrentObjectHeaderBufferSize, rw: Boolean = false)(f: BBuffer => T): T = {
    f(ref.askWithRetries(ReadObject(objectId), 5.minutes, 5)._1)
  }

  /**
   * Like processObject, but also returns the size from the same ReadObject reply.
   */
  private def processObjectWithSize[T](objectId: String, bytes: Int, rw: Boolean = false)(f: BBuffer => T): (T, Long) = {
    val (buf, size) = ref.askWithRetries(ReadObject(objectId), 5.minutes, 5)
    (f(buf), size)
  }

  private def getRawObjectHeader(objectId: String): (ObjectHeader, Long) = {
    ref.askWithRetries(ReadRawObject(objectId), Duration.Inf)
  }

  override def getLastCheckedObject: String = {
    disk.getLastCheckedObject
  }

  override def setLastCheckedObject(lastCheckedObject: String): Unit = {
    disk.setLastCheckedObject(lastCheckedObject)
  }

}

object S3ObjectLoader {

  def objValueOf(searchedKey: String, buffer: BBuffer, keyValueOffset: Long): Option[String] = {
    val strategy = new DiskObjectLoader.GetValue(searchedKey)

    iterate(keyValueOffset, strategy, buffer)

    strategy.result
  }

  def listObjValues(id: String, buffer: BBuffer): List[(String, String)] = {
    val strategy = new DiskObjectLoader.GetAllValues(List.empty)

    // the offset lookup moves the buffer, so the caller's position is kept here
    val currPos = buffer.position()
    iterate(getKeyValueOffset(id, buffer), strategy, buffer)
    buffer.position(currPos)

    strategy.list
  }

  /**
   * The version is decoded from byte 4. Only version 4 headers are decoded further to get
   * replSource, which the version uses with the id to locate the stored long giving the key/value
   * start offset.
   */
  private def getKeyValueOffset(id: String, buffer: BBuffer): Long = {
    val objVersion = ObjectHeader.decodeVersion(buffer.position(4))
    val replSource = if (objVersion.version == 4) {
      ObjectHeader.decodeWithExtractedVersion(objVersion, buffer).replSource
    } else None
    val offset = objVersion.keyValueOffsetPosition(id, replSource)
    buffer.position(offset).getLong()
  }

  /**
   * keyValueOffset is narrowed with toInt before positioning, so offsets above Int.MaxValue would
   * wrap.
   */
  private def iterate(keyValueOffset: Long, strategy: DiskObjectLoader.GetKeyValueStrategy, buffer: BBuffer): Unit = {
    // The caller's position is saved and restored; the records are read by the disk loader's walk.
    val currPos = buffer.position()
    DiskObjectLoader.walkKeyValues(strategy, buffer.position(keyValueOffset.toInt))
    buffer.position(currPos)
  }
}
