package de.dorrora.si3.connector.azureblob.`object`

import java.nio.file.Files
import java.time.Instant
import de.dorrora.si3.common.{BBuffer, FixedIterator}
import de.dorrora.si3.common.ObjectsDirTracker
import de.dorrora.si3.server.actors.RichActorRefs
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.obj.{CurrentObjectHeaderBufferSize, ObjectHeader, ObjectLoader}
import de.dorrora.si3.connector.api.obj.ObjectHeader.decodeWithExtractedVersion
import de.dorrora.si3.connector.azureblob.{GetObjects, ReadObject, ReadRawObject, UpdateObjectInfo, logger}
import de.dorrora.si3.connector.azureblob.`object`.AzureBlobObjectLoader.{getKeyValueOffset, listObjValues, objValueOf}
import de.dorrora.si3.connector.disk.obj.DiskObjectLoader
import de.dorrora.si3.connector.disk.obj.DiskObjectLoader.{GetAllValues, GetValue}
import org.apache.pekko.actor.ActorRef
import de.dorrora.si3.connector.azureblob.DownloadObject

import scala.collection.immutable.HashSet
import scala.concurrent.duration.Duration

/**
 * The object loader for azure blob storage
 * provides functionality to load objects from the cloud or disk
 *
 * @param ref  actor reference of the azure blob storage actor
 * @param disk object loader to work with the local disk
 *
 */
class AzureBlobObjectLoader(ref: ActorRef, disk: DiskObjectLoader)(implicit conf: RepoConfig) extends ObjectLoader {
  /**
   * returns an iterator for all objects for a specific repository modified since a specific ts
   *
   * @param names list of uids the iterator should check for modification
   * @param tm    the timestamp the objects should check for modification
   */
  override def modifiedSince(names: collection.Set[String], tm: Instant): FixedIterator[String] = {

    val local = disk.modifiedSince(names, tm).toList

    logger.debug("Local objects count: {}", local.size)

    // Local names come first and are also passed to GetObjects as localObjects; Duration.Inf makes
    // this call wait with no time limit.
    val result = local concat (ref.askWithRetries[List[String]](GetObjects(Some(tm), localObjects = HashSet.from(local)), Duration.Inf))

    // The whole result is already a List, so its size is known for FixedIterator.
    FixedIterator.of(result.iterator, result.size)
  }

  /**
   * method to iterate over all objects ()
   */
  override def iterAll(updateTrackers: Boolean, isRaw: Boolean): FixedIterator[String] = {

    val local = disk.iterAll(updateTrackers, isRaw).toList
    val set = HashSet.from(local)

    logger.debug("Local objects count: {}", local.size)

    // The local name set goes to GetObjects together with the same updateTrackers and isRaw flags
    // used for the disk scan.
    val result = local.concat(ref.askWithRetries[List[String]](GetObjects(None, updateTrackers, set, isRaw), Duration.Inf))

    FixedIterator.of(result.iterator, result.size)
  }

  /**
   * returns the object header of the requested object
   *
   * @param objectId name of the object to load
   * @return object header of the requested object and the size of the object
   **/
  override def load(objectId: String, isRaw: Boolean): (ObjectHeader, Long) = if (Files.exists(conf.objectPath(objectId))) {
    // A local copy always wins over the remote blob.
    return disk.load(objectId)

  } else {
    if (isRaw) {
      getRawObjectHeader(objectId)
    } else {
      // Only the first 256 bytes are fetched for the header; the size in the result comes from the
      // actor's reply, not from the buffer.
      processObjectWithSize(objectId, bytes=CurrentObjectHeaderBufferSize) { implicit b => //read first 256 bytes
        DiskObjectLoader.readObjHeader(objectId)
      }
    }
  }

  /**
   * returns the requested key-value pair value, if exists, else None
   *
   * @param objectId uid of the object
   * @param key      key of the requested key-value pair
   */
  override def getValue(objectId: String, key: String): Option[String] = processObject(objectId) { implicit bb =>
    objValueOf(key, bb, getKeyValueOffset(objectId, bb))
  }

  /**
   * returns a list of all key-value pairs of a object
   *
   * @param objectId uid of the object
   */
  override def listValues(objectId: String): List[(String, String)] = processObject(objectId) { implicit bb =>
    listObjValues(objectId, bb)
  }

  // KeyValue Updates

  /**
   * Sets a new / updates an existing key-value pair to an object
   *
   * @param objectId uid of the object
   * @param key      the key of the key-value pair
   * @param value    the new value of the key-value pair
   * @return an optional key-value pair of the old state
   */
  override def setValue(objectId: String, key: String, value: String, isMoveToTrashNeeded: Boolean): Option[(String, String)] = {
    //todo think about locking
    if (Files.exists(conf.objectPath(objectId))) {
      return disk.setValue(objectId, key, value, isMoveToTrashNeeded = isMoveToTrashNeeded)
    }

    // The blob is downloaded so the edit can be made through the disk loader.
    ref.askWithRetries[Unit](DownloadObject(objectId))

    // If the download produced no local file, nothing is changed and None is returned.
    if (!Files.exists(conf.objectPath(objectId))) {
      return None
    }

    // The size is read before the edit so UpdateObjectInfo carries the pre-edit size.
    val oldSize = Files.size(conf.objectPath(objectId))

    // The trash flag is forced to false for the downloaded copy.
    val res = disk.setValue(objectId, key, value, isMoveToTrashNeeded = false)

    ObjectsDirTracker.plus(conf.objectPath(objectId))

    // Fire-and-forget: the result is returned without waiting for the actor.
    ref ! UpdateObjectInfo(objectId, oldSize)

    res
  }

  /**
   * Clears a key-value pair of an object
   *
   * @param objectId uid of the object
   * @param key      the key of the key-value pair
   * @return an optional key-value pair of the old state
   */
  override def clearValue(objectId: String, key: String, isMoveToTrashNeeded: Boolean): Option[(String, String)] = {
    //todo think about locking
    if (Files.exists(conf.objectPath(objectId))) {
      return disk.clearValue(objectId, key, isMoveToTrashNeeded = isMoveToTrashNeeded)
    }

    // The key is checked on the remote blob first, so no download happens when it is absent.
    val keyExist = getValue(objectId, key).isDefined

    if (!keyExist) {
      return None
    }

    ref.askWithRetries[Unit](DownloadObject(objectId))

    if (!Files.exists(conf.objectPath(objectId))) {
      return None
    }

    val oldSize = Files.size(conf.objectPath(objectId))

    val res = disk.clearValue(objectId, key, isMoveToTrashNeeded = false)

    ObjectsDirTracker.plus(conf.objectPath(objectId))

    ref ! UpdateObjectInfo(objectId, oldSize)

    res
  }

  private def processObject[T](objectId: String, bytes: Int = CurrentObjectHeaderBufferSize, rw: Boolean = false)(f: BBuffer => T): T = {
    val buffer = ref.askWithRetries[(BBuffer, Long)](ReadObject(objectId, bytes))._1

    f(buffer)
  }

  private def processObjectWithSize[T](objectId: String, bytes: Int, rw: Boolean = false)(f: BBuffer => T): (T, Long) = {
    var (buffer, size) = ref.askWithRetries[(BBuffer, Long)](ReadObject(objectId, bytes))

    (f(buffer), size)
  }

  private def getRawObjectHeader(objectId: String): (ObjectHeader, Long) = {
    return ref.askWithRetries[(ObjectHeader, Long)](m = ReadRawObject(objectId), Duration.Inf)
  }

  override def getLastCheckedObject: String = disk.getLastCheckedObject

  override def setLastCheckedObject(lastCheckedObject: String): Unit = disk.setLastCheckedObject(lastCheckedObject)
}

object AzureBlobObjectLoader {
  def objValueOf(searchedKey: String, buffer: BBuffer, keyValueOffset: Long): Option[String] = {
    val strategy = GetValue(searchedKey)

    iterate(keyValueOffset, strategy, buffer)

    strategy.result
  }

  def listObjValues(id: String, buffer: BBuffer): List[(String, String)] = {
    val strategy = GetAllValues(List.empty)

    // the offset lookup moves the buffer, so the caller's position is kept here
    val currPos = buffer.position()
    iterate(getKeyValueOffset(id, buffer), strategy, buffer)
    buffer.position(currPos)

    strategy.list
  }

  private def getKeyValueOffset(id: String, buffer: BBuffer): Long = {
    // The version is decoded starting at byte 4.
    val objVersion = ObjectHeader.decodeVersion(buffer.position(4))
    // Only version 4 headers are fully decoded, because their replSource changes where the
    // key-value offset is stored.
    val replSource = if (objVersion.version == 4) {
      val objHeader = decodeWithExtractedVersion(objVersion, buffer)
      objHeader.replSource
    } else None

    val offset = objVersion.keyValueOffsetPosition(id, replSource)

    // The long stored at that position is the start of the key-value section.
    buffer.position(offset).getLong()
  }

  private def iterate(keyValueOffset: Long, strategy: DiskObjectLoader.GetKeyValueStrategy, buffer: BBuffer): Unit = {
    // The caller's buffer position is restored at the end.
    val currPos = buffer.position()
    // the records are read by the disk loader's walk
    DiskObjectLoader.walkKeyValues(strategy, buffer.position(keyValueOffset.toInt))

    buffer.position(currPos)
  }
}
