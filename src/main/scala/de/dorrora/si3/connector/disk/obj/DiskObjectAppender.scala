package de.dorrora.si3.connector.disk.obj

import de.dorrora.si3.common.{BBuffer, ObjectsDirTracker, fail, require}
import de.dorrora.si3.common.Errors.ObjectAlreadyExists
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.obj.{ObjectAppender, ObjectDataLinkage, ObjectHeader, ObjectLinkageMaxBufferSize, ObjectLinksEofMagic, ObjectMetaMagic, RawObjectAppender}
import de.dorrora.si3.connector.api.utils.TrashService

import java.nio.channels.FileChannel
import java.nio.file.{Files, Path}
import java.nio.file.StandardCopyOption.ATOMIC_MOVE
import java.nio.file.StandardOpenOption.{CREATE, TRUNCATE_EXISTING, WRITE}
import java.util.function.Consumer

/**
 * Writes an object to tmpObjectsDir/<id>: the object meta magic, the header, the checkpoint
 * offset, the checkpoint threshold and the key-value offset, then the links. Closing adds the
 * end-of-links marker, the checkpoints and the key-values, writes the final header and moves the
 * file to objectDir/<id>.
 */
class DiskObjectAppender(id: String,
                         channel: FileChannel,
                         path: Path,
                         cpt: Int,
                         ows: DiskObjectAppender.OverwriteStrategy,
                         onClose: Consumer[String],
                         onFailure: Consumer[(String, Boolean)],
                         isSynthetic: Boolean,
                         replSource: Option[String]
                        ) extends ObjectAppender.Abstract(id, cpt, isSynthetic, replSource) {

  /** Links wait here and go to the channel whenever the buffer cannot take another one. */
  private val links = BBuffer(64 * 1024)

  writeMeta(makeHeader, 0, 0)
  require(channel.position() == ObjectHeader.newestLinksOffset(id, isSynthetic, replSource), s"Inconsistent object file $id")

  /** Writes the meta magic, the header and the three offsets at the file's start. */
  private def writeMeta(header: ObjectHeader, cpo: Long, kvo: Long): Unit = {
    val encoded = header.encode
    BBuffer(4 + encoded.remaining + 20)
      .putInt(ObjectMetaMagic).put(encoded).putLong(cpo).putInt(cpt).putLong(kvo)
      .flip().write(channel.position(0))
  }

  private def flushLinks(): Unit = links.flip().write(channel).clear()

  /** Returns the file offset after the link. */
  override protected def append(linkage: ObjectDataLinkage): Long = {
    if (links.remaining < ObjectLinkageMaxBufferSize) flushLinks()
    links.put(linkage.encode)
    channel.position() + links.position()
  }

  /** The written part of the file; links still buffered are not in it. */
  override def snapshot(): ObjectAppender.Snap = ObjectAppender.Snap(path, channel.position(), id)

  override def close(isFailure: Boolean): ObjectHeader = {
    val header = makeHeader
    if (isFailure) {
      channel.close()
      onFailure.accept((id, false))
    } else {
      flushLinks()
      BBuffer(1).put(ObjectLinksEofMagic).flip().write(channel)
      val cpo = channel.position()
      // The first entry is where the links start; every further one is the distance to the
      // previous one, in object bytes and in file bytes.
      val cps = BBuffer(checkpoints.size * 6 + 4)
      checkpoints.foreach { case (o, f) => cps.putInt(o).putShort(f.toShort) }
      cps.putInt(-1).flip().write(channel)
      val kvo = channel.position()
      DiskObjectLoader.encodeValues(entries).write(channel)
      writeMeta(header, cpo, kvo)
      channel.force(true)
      channel.close()
      ObjectsDirTracker.plus(Files.size(path))
      ows.overwrite()
      onClose.accept(id)
    }
    header
  }
}

object DiskObjectAppender {

  /**
   * Publishes a finished object file at its place; an object already there is moved to the trash
   * first.
   */
  class OverwriteStrategy(id: String, tmp: Path, target: Path, isRaw: Boolean, trash: TrashService) {
    def overwrite(): Unit = {
      if (Files.exists(target)) trash.removeObject(id, (_: (String, Long)) => (), isRaw = isRaw)
      Files.move(tmp, target, ATOMIC_MOVE)
    }
  }

  /**
   * Objects are written under tmpObjectsDir and published on close. Without overwrite an id that
   * already names an object fails with ObjectAlreadyExists; a failed object goes to the trash.
   */
  class Factory(trash: TrashService)(implicit conf: RepoConfig) extends ObjectAppender.Factory {

    private val onFailure: Consumer[(String, Boolean)] = (x: (String, Boolean)) => trash.moveTmpObjectToTrash(x._1, conf.tmpObjectsPath(x._1))

    private def open(id: String, overwrite: Boolean): FileChannel = {
      if (!overwrite && (Files.exists(conf.objectPath(id)) || Files.exists(conf.rawObjectPath(id)))) fail(id, ObjectAlreadyExists)
      FileChannel.open(conf.tmpObjectsPath(id), CREATE, WRITE, TRUNCATE_EXISTING)
    }

    override def create(id: String, overwrite: Boolean, cpt: Int, onClose: Consumer[String], isSynthetic: Boolean = false, replSource: Option[String]): DiskObjectAppender = {
      val tmp = conf.tmpObjectsPath(id)
      new DiskObjectAppender(id, open(id, overwrite), tmp, cpt, new OverwriteStrategy(id, tmp, conf.objectPath(id), isRaw = false, trash),
        onClose, onFailure, isSynthetic, replSource)
    }

    override def createRaw(id: String, overwrite: Boolean, onClose: Consumer[String], replSource: Option[String]): RawObjectAppender = {
      val tmp = conf.tmpObjectsPath(id)
      new DiskRawObjectAppender(id, open(id, overwrite), new OverwriteStrategy(id, tmp, conf.rawObjectPath(id), isRaw = true, trash),
        onClose, onFailure, replSource)
    }
  }
}
