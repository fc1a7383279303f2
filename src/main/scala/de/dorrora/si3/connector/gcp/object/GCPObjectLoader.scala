/*
 * Serves object reads and key/value edits for objects that may exist only remotely. When the file
 * under conf.objectPath is present, the disk loader does the work; otherwise the actor ref is
 * asked to read the object's header bytes or to download the object. Listings join the disk
 * loader's local names with the names the actor returns. The companion parses key/value entries
 * from a fetched buffer by finding their offset in the header and handing the walk to
 * DiskObjectLoader. Edits made after a download are followed by a tracker update and an
 * UpdateObjectInfo message carrying the pre-edit size.
 */
package de.dorrora.si3.connector.gcp.`object`

import de.dorrora.si3.common.{BBuffer, FixedIterator, ObjectsDirTracker}
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.obj.{CurrentObjectHeaderBufferSize, ObjectHeader, ObjectLoader}
import de.dorrora.si3.connector.disk.obj.DiskObjectLoader
import de.dorrora.si3.connector.disk.obj.DiskObjectLoader.{GetAllValues, GetKeyValueStrategy, GetValue}
import de.dorrora.si3.connector.gcp.*
import org.apache.pekko.actor.ActorRef

import java.nio.file.Files
import java.time.Instant
import scala.collection.immutable.HashSet
import scala.concurrent.duration.Duration

class GCPObjectLoader(ref: ActorRef, disk: DiskObjectLoader)(implicit conf: RepoConfig) extends ObjectLoader:

  import de.dorrora.si3.server.actors.{*, given}

  /**
   * Local names come first, and the actor receives them as localObjects. The call waits with no
   * time limit and its answer is appended, so the iterator's size is the sum of both lists.
   */
  override def modifiedSince(names: scala.collection.Set[String], tm: Instant): FixedIterator[String] =
    val local = disk.modifiedSince(names, tm).toList
    logger.debug("Local objects count: {}", local.size)
    val result = local ++ ref.askWithRetries[List[String]](GetObjects(Some(tm), localObjects = HashSet.from(local)), Duration.Inf)
    FixedIterator.of(result.iterator, result.size)

  override def iterAll(updateTrackers: Boolean, isRaw: Boolean): FixedIterator[String] =
    val local = disk.iterAll(updateTrackers).toList
    logger.debug("Local objects count: {}", local.size)
    val result = local ++ ref.askWithRetries[List[String]](GetObjects(None, updateTrackers, HashSet.from(local), isRaw), Duration.Inf)
    FixedIterator.of(result.iterator, result.size)

  /**
   * A remote object is read by fetching only CurrentObjectHeaderBufferSize bytes, and the returned
   * Long is the object size that the actor sends with the buffer.
   */
  override def load(objectId: String, isRaw: Boolean): (ObjectHeader, Long) =
    if Files.exists(conf.objectPath(objectId)) then
      disk.load(objectId)
    else
      processObjectWithSize(objectId, CurrentObjectHeaderBufferSize)(buffer =>
        DiskObjectLoader.readObjHeader(objectId, buffer)
      )

  override def getValue(objectId: String, key: String): Option[String] =
    processObject(objectId)(bb =>
      GCPObjectLoader.objValueOf(key, bb, GCPObjectLoader.getKeyValueOffset(objectId, bb))
    )

  override def listValues(objectId: String): List[(String, String)] =
    processObject(objectId)(bb =>
      GCPObjectLoader.listObjValues(objectId, bb)
    )

  /**
   * An object that is not on disk is downloaded first. Its size before the edit is recorded for
   * UpdateObjectInfo, and the edit runs with isMoveToTrashNeeded false. If the download leaves no
   * file, the result is None.
   */
  override def setValue(objectId: String, key: String, value: String, isMoveToTrashNeeded: Boolean): Option[(String, String)] =
    if Files.exists(conf.objectPath(objectId)) then
      disk.setValue(objectId, key, value, isMoveToTrashNeeded)
    else
      ref.askWithRetries[Unit](DownloadObject(objectId))
      if Files.exists(conf.objectPath(objectId)) then
        val oldSize = Files.size(conf.objectPath(objectId))
        val res = disk.setValue(objectId, key, value, false)
        ObjectsDirTracker plus conf.objectPath(objectId)
        ref ! UpdateObjectInfo(objectId, oldSize)
        res
      else
        None

  override def clearValue(objectId: String, key: String, isMoveToTrashNeeded: Boolean): Option[(String, String)] =
    if Files.exists(conf.objectPath(objectId)) then
      disk.clearValue(objectId, key, isMoveToTrashNeeded)
    else
      // A header-only read checks for the key first, so objects without that key are never
      // downloaded just to clear it.
      val keyExist = getValue(objectId, key).isDefined
      if !keyExist then
        None
      else
        ref.askWithRetries[Unit](DownloadObject(objectId))
        if Files.exists(conf.objectPath(objectId)) then
          val oldSize = Files.size(conf.objectPath(objectId))
          val res = disk.clearValue(objectId, key, false)
          ObjectsDirTracker plus conf.objectPath(objectId)
          ref ! UpdateObjectInfo(objectId, oldSize)
          res
        else
          None

  /**
   * Only the buffer from the ReadObject reply is used; the size is discarded.
   */
  private def processObject[T](objectId: String, bytes: Int = CurrentObjectHeaderBufferSize, rw: Boolean = false)(f: BBuffer => T): T =
    f(ref.askWithRetries[(BBuffer, Long)](ReadObject(objectId, bytes))._1)

  private def processObjectWithSize[T](objectId: String, bytes: Int, rw: Boolean = false)(f: BBuffer => T): (T, Long) =
    ref.askWithRetries[(BBuffer, Long)](ReadObject(objectId, bytes)) match
      case (buffer, size) => (f(buffer), size)

  override def getLastCheckedObject: String = disk.getLastCheckedObject

  override def setLastCheckedObject(lastCheckedObject: String): Unit = disk.setLastCheckedObject(lastCheckedObject)

object GCPObjectLoader:

  /**
   * The strategy gathers the matching value during the walk and is read once the walk ends.
   */
  def objValueOf(searchedKey: String, buffer: BBuffer, keyValueOffset: Long): Option[String] =
    val strategy = GetValue[String](searchedKey)
    iterate(keyValueOffset, strategy, buffer)
    strategy.result

  def listObjValues(id: String, buffer: BBuffer): List[(String, String)] =
      val strategy = GetAllValues[List[(String, String)]](List.empty)
      // the offset lookup moves the buffer, so the caller's position is kept here
      val currPos = buffer.position()
      val offset = getKeyValueOffset(id, buffer)

      iterate(offset, strategy, buffer)
      buffer.position(currPos)
      strategy.list

  private def getKeyValueOffset(id: String, buffer: BBuffer): Long =
    // The version is decoded starting at byte 4. Only version 4 headers are decoded in full, to
    // obtain the replSource that the offset position depends on.
    val objVersion: ObjectHeader.Version = ObjectHeader.decodeVersion(buffer.position(4))
    val replSource: Option[String] = if objVersion.version == 4 then
      ObjectHeader.decodeWithExtractedVersion(objVersion, buffer).replSource
    else None

    val offset = objVersion.keyValueOffsetPosition(id, replSource)
    // jump to key-value infos
    buffer.position(offset).getLong()

  // walks the key/value entries from the given offset until the magic marker or the strategy stops; restores the buffer position afterwards
  private def iterate(keyValueOffset: Long, strategy: GetKeyValueStrategy, buffer: BBuffer): Unit =
    val currPos = buffer.position()
    // the records are read by the disk loader's walk
    DiskObjectLoader.walkKeyValues(strategy, buffer.position(keyValueOffset.toInt))
    // Putting the position back lets the caller keep reading the buffer as if the walk had not
    // moved it.
    buffer.position(currPos)
