package de.dorrora.si3.legacy

import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.StandardCopyOption.{ATOMIC_MOVE, REPLACE_EXISTING}
import java.nio.file.StandardOpenOption.{CREATE, READ, TRUNCATE_EXISTING, WRITE}
import scala.annotation.tailrec
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Using

import de.dorrora.si3.common.{BBuffer, FileChannelBBuffer, ObjectsDirTracker}
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.obj.{CurrentObjectHeaderBufferSize, ObjectHeader, ObjectMetaMagic, ObjectStore}
import de.dorrora.si3.connector.api.page.PageStore

/**
 * Rewrites every object whose file holds a legacy header (ObjectHeaderVersionLegacy) with the
 * header bumped to the current version; the store then holds the rewritten header.
 */
object MigrateObjects:
  def apply(objects: ObjectStore, pages: PageStore)(implicit conf: RepoConfig, ioec: ExecutionContext): Future[Unit] = Future {
    var n = 0
    for id <- objects.names(sorted = false) do
      rewrite(id).foreach { header =>
        objects.update(header)
        n += 1
      }
    Legacy.logger.info("Rewrote {} legacy objects", n)
  }

  @tailrec
  private def current(header: ObjectHeader.Intermediate): ObjectHeader = header match
    case h: ObjectHeader => h
    case h => current(h.bump)

  /**
   * The file keeps its layout (meta magic, header, checkpoint offset, checkpoint threshold,
   * key-value offset, then the links); the new header's size moves both offsets by the same bytes.
   */
  private def rewrite(id: String)(implicit conf: RepoConfig): Option[ObjectHeader] =
    val path = conf.objectPath(id)
    val tmp = conf.tmpObjectsPath(id)
    val shift = Using.resource(FileChannel.open(path, READ)) { src =>
      val buf = FileChannelBBuffer(src, CurrentObjectHeaderBufferSize).position(4L)
      val old = ObjectHeader.decodeVersion(buf).decode(buf)
      if !old.isLegacy then None
      else
        val oldBytes = buf.position() - 4
        val (cpo, cpt, kvo) = (buf.getLong(), buf.getInt(), buf.getLong())
        val links = buf.position()
        val encoded = current(old).encode
        val shift = encoded.remaining - oldBytes
        Using.resource(FileChannel.open(tmp, CREATE, WRITE, TRUNCATE_EXISTING)) { dst =>
          BBuffer(4 + encoded.remaining + 20)
            .putInt(ObjectMetaMagic).put(encoded).putLong(cpo + shift).putInt(cpt).putLong(kvo + shift)
            .flip().write(dst)
          var pos = links
          while pos < src.size() do pos += src.transferTo(pos, src.size() - pos, dst)
          dst.force(true)
        }
        Some(shift)
    }
    shift.map { s =>
      Files.move(tmp, path, ATOMIC_MOVE, REPLACE_EXISTING)
      ObjectsDirTracker.plus(s)
      Using.resource(FileChannel.open(path, READ))(c => ObjectHeader.decode(FileChannelBBuffer(c, CurrentObjectHeaderBufferSize).position(4L)))
    }
