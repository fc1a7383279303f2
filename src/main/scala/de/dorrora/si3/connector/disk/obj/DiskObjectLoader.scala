package de.dorrora.si3.connector.disk.obj

import de.dorrora.si3.common.{BBuffer, FileChannelBBuffer, FixedIterator, ObjectsDirTracker, ReadableBBuffer, TrashDirTracker, fail, require}
import de.dorrora.si3.common.Errors.ObjectNotFound
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.obj.{CurrentObjectHeaderBufferSize, ObjectHeader, ObjectLoader, ObjectMetaMagic, ObjectPostMetaDataSeparatorMagic}

import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path, StandardCopyOption}
import java.nio.file.StandardOpenOption.{READ, WRITE}
import java.nio.file.attribute.BasicFileAttributes
import java.time.Instant
import scala.jdk.CollectionConverters._
import scala.util.Using

/**
 * Loads object headers and key-values from objectDir/<id> (raw objects from rawObjectDir/<id>).
 */
class DiskObjectLoader()(implicit conf: RepoConfig) extends ObjectLoader {
  import DiskObjectLoader._

  /** The ids among names whose local file was modified after tm. */
  override def modifiedSince(names: collection.Set[String], tm: Instant): FixedIterator[String] = {
    val ids = names.iterator.filter { id =>
      val p = if (Files.exists(conf.objectPath(id))) conf.objectPath(id) else conf.rawObjectPath(id)
      Files.exists(p) && Files.getLastModifiedTime(p).toInstant.isAfter(tm)
    }.toList
    FixedIterator.of(ids.iterator, ids.size)
  }

  /**
   * Every regular file of the object (or raw object) directory; with updateTrackers each file's
   * size is added to the objects directory tracker.
   */
  override def iterAll(updateTrackers: Boolean, isRaw: Boolean): FixedIterator[String] = {
    val dir = if (isRaw) conf.rawObjectDir else conf.objectDir
    val files = Using.resource(Files.list(dir))(_.iterator().asScala.filter(Files.isRegularFile(_)).toList)
    if (updateTrackers) files.foreach(p => ObjectsDirTracker.plus(Files.size(p)))
    FixedIterator.of(files.iterator, files.size)(_.getFileName.toString)
  }

  /**
   * The header and the file size. A raw object, which has no header in its file, gets one made
   * from its file's size and times.
   */
  override def load(objectId: String, isRaw: Boolean): (ObjectHeader, Long) = {
    val path = conf.objectPath(objectId)
    val rawPath = conf.rawObjectPath(objectId)
    if (Files.exists(path)) {
      val header = Using.resource(FileChannel.open(path, READ))(c => readObjHeader(objectId, FileChannelBBuffer(c, CurrentObjectHeaderBufferSize)))
      (header, Files.size(path))
    } else if (Files.exists(rawPath)) {
      val attrs = Files.readAttributes(rawPath, classOf[BasicFileAttributes])
      val size = attrs.size()
      (ObjectHeader.createWithInstant(objectId, attrs.creationTime().toInstant, attrs.lastModifiedTime().toInstant,
        size, size, 0, isRaw = true, isSynthetic = false, None), size)
    } else fail(objectId, ObjectNotFound)
  }

  override def getValue(objectId: String, key: String): Option[String] =
    withObject(objectId, READ) { (_, b) => objValueOf(key, b, keyValueOffset(objectId, b)) }

  override def listValues(objectId: String): List[(String, String)] =
    withObject(objectId, READ) { (_, b) => listObjValues(objectId, b) }

  override def setValue(objectId: String, key: String, value: String, isMoveToTrashNeeded: Boolean): Option[(String, String)] = {
    val values = listValues(objectId)
    val old = values.find(_._1 == key)
    val updated = if (old.isDefined) values.map(kv => if (kv._1 == key) (key, value) else kv) else values :+ (key -> value)
    rewriteValues(objectId, updated, isMoveToTrashNeeded)
    old
  }

  override def clearValue(objectId: String, key: String, isMoveToTrashNeeded: Boolean): Option[(String, String)] = {
    val values = listValues(objectId)
    val old = values.find(_._1 == key)
    // Without the key the file stays untouched.
    if (old.isDefined) rewriteValues(objectId, values.filterNot(_._1 == key), isMoveToTrashNeeded)
    old
  }

  /**
   * Replaces the key-values at the end of the object file. With isMoveToTrashNeeded the old file
   * is first copied to the object trash and the trackers follow both files; otherwise the caller
   * keeps the trackers.
   */
  private def rewriteValues(objectId: String, values: List[(String, String)], isMoveToTrashNeeded: Boolean): Unit = {
    val path = conf.objectPath(objectId)
    val oldSize = Files.size(path)
    if (isMoveToTrashNeeded) {
      Files.copy(path, conf.objectTrashDir.resolve(s"$objectId.${System.currentTimeMillis()}"), StandardCopyOption.REPLACE_EXISTING)
      TrashDirTracker.plus(oldSize)
    }
    withObject(objectId, READ, WRITE) { (c, b) =>
      val kvo = keyValueOffset(objectId, b)
      c.truncate(kvo)
      encodeValues(values).write(c.position(kvo))
    }
    if (isMoveToTrashNeeded) ObjectsDirTracker.plus(Files.size(path) - oldSize)
  }

  private def withObject[T](objectId: String, options: java.nio.file.OpenOption*)(f: (FileChannel, FileChannelBBuffer) => T): T = {
    val path = conf.objectPath(objectId)
    if (!Files.exists(path)) fail(objectId, ObjectNotFound)
    Using.resource(FileChannel.open(path, options: _*))(c => f(c, FileChannelBBuffer(c, 4096)))
  }

  private def lastCheckedObjectPath: Path = conf.dumpsDir.resolve("last-checked-object")

  /** Empty when no check was interrupted. */
  override def getLastCheckedObject: String =
    if (Files.exists(lastCheckedObjectPath)) Files.readString(lastCheckedObjectPath, StandardCharsets.UTF_8) else ""

  /** A null or empty id forgets the stopping point. */
  override def setLastCheckedObject(lastCheckedObject: String): Unit =
    if (lastCheckedObject == null || lastCheckedObject.isEmpty) Files.deleteIfExists(lastCheckedObjectPath)
    else Files.writeString(lastCheckedObjectPath, lastCheckedObject, StandardCharsets.UTF_8)
}

object DiskObjectLoader {

  /** Told each key-value in file order; returns true to stop the walk. */
  trait GetKeyValueStrategy {
    def process(key: String, value: Array[Byte]): Boolean
  }

  /** Stops at the first entry with the key; result holds its value. K is the key's type. */
  class GetValue[K <: String](key: K) extends GetKeyValueStrategy {
    var result: Option[String] = None

    override def process(key: String, value: Array[Byte]): Boolean =
      if (key == this.key) {
        result = Some(new String(value))
        true
      } else false
  }

  /** Collects every entry after the given ones (of type L). */
  class GetAllValues[L <: List[(String, String)]](initial: L) extends GetKeyValueStrategy {
    var list: List[(String, String)] = initial

    override def process(key: String, value: Array[Byte]): Boolean = {
      list = list :+ (key -> new String(value))
      false
    }
  }

  /**
   * Reads the object meta magic and the header from the buffer's position (the file's start),
   * leaving the buffer where the checkpoint offset follows.
   */
  def readObjHeader(id: String, buf: ReadableBBuffer): ObjectHeader = {
    val meta = buf.getInt()
    require(meta == ObjectMetaMagic, s"Object $id starts with $meta instead of the object meta magic")
    val header = ObjectHeader.decode(buf)
    require(header.id == id, s"Object file $id holds object ${header.id}")
    header
  }

  def readObjHeader(id: String)(implicit buf: BBuffer): ObjectHeader = readObjHeader(id, buf)

  def objValueOf(searchedKey: String, buffer: FileChannelBBuffer, keyValueOffset: Long): Option[String] = {
    val strategy = new GetValue(searchedKey)
    iterate(keyValueOffset, strategy, buffer)
    strategy.result
  }

  def listObjValues(id: String, buffer: FileChannelBBuffer): List[(String, String)] = {
    val strategy = new GetAllValues(List.empty)
    // the offset lookup moves the buffer, so the caller's position is kept here
    val currPos = buffer.position()
    iterate(keyValueOffset(id, buffer), strategy, buffer)
    buffer.position(currPos)
    strategy.list
  }

  /**
   * The key-value offset stored after the header; the header's version (at byte 4) tells where.
   * Only version 4 headers carry a replSource, which moves it.
   */
  private def keyValueOffset(id: String, buffer: FileChannelBBuffer): Long = {
    val version = ObjectHeader.decodeVersion(buffer.position(4L))
    val replSource = if (version.version == 4) ObjectHeader.decodeWithExtractedVersion(version, buffer).replSource else None
    buffer.position(version.keyValueOffsetPosition(id, replSource).toLong).getLong()
  }

  private def iterate(keyValueOffset: Long, strategy: GetKeyValueStrategy, buffer: FileChannelBBuffer): Unit = {
    // The caller's position is restored after the walk.
    val currPos = buffer.position()
    walkKeyValues(strategy, buffer.position(keyValueOffset))
    buffer.position(currPos)
  }

  /**
   * Walks the key-values from the buffer's position: each an int key length, the key bytes, an
   * int value length and the value bytes, until the end marker or until the strategy stops.
   */
  def walkKeyValues(strategy: GetKeyValueStrategy, buffer: ReadableBBuffer): Unit = {
    var keySize = 0
    var stop = false
    while (keySize != ObjectPostMetaDataSeparatorMagic && !stop) {
      keySize = buffer.getInt()
      if (keySize != ObjectPostMetaDataSeparatorMagic) {
        val key = buffer.get(keySize)
        val valueSize = buffer.getInt()
        val value = buffer.get(valueSize)
        stop = strategy.process(new String(key), value)
      }
    }
  }

  /** The key-values as walkKeyValues reads them, end marker included, ready to write. */
  private[obj] def encodeValues(values: Iterable[(String, String)]): BBuffer = {
    val encoded = values.map { case (k, v) => (k.getBytes, v.getBytes) }
    val b = BBuffer(encoded.foldLeft(4)((n, kv) => n + 8 + kv._1.length + kv._2.length))
    encoded.foreach { case (k, v) => b.putInt(k.length).put(k).putInt(v.length).put(v) }
    b.putInt(ObjectPostMetaDataSeparatorMagic).flip()
  }
}
