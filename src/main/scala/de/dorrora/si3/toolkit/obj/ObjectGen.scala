package de.dorrora.si3.toolkit.obj

import de.dorrora.si3.common.*
import de.dorrora.si3.common.util.*
import de.dorrora.si3.connector.disk.obj.DiskObjectLoader
import de.dorrora.si3.toolkit.*

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption.*
import java.nio.file.*
import scala.util.Using

class ObjectGen(templateId: String, amount: Int) extends Tool.Runnable {

  override def apply(out: Output)(implicit conf: ToolkitConfig): Unit = {
    val prefix = BBuffer(10)
    val allBytes  = BBuffer(Files.readAllBytes(conf.objectPath(templateId)))
    // Layout: int meta, int mgc, short id length, id bytes, then the rest, copied with its absolute
    // checkpoint and key-value offsets moved by the id's growth.
    val meta      = allBytes.getInt()
    val mgc       = allBytes.getInt()
    val idSize    = allBytes.getShort()
    prefix
      .putInt(meta)
      .putInt(mgc)
    val id        = String(new BBuffer(allBytes).get(idSize))
    // The template file must carry its own id.
    require(id == templateId, id)
    val suffix = allBytes.slice()
    // Both offsets sit before the links: the checkpoint offset 20 bytes, the key-value offset 8.
    val cpoAt = DiskObjectLoader.readObjHeader(id, allBytes.duplicate().rewind()).linksOffset - 20 - allBytes.position()
    val (cpo, kvo) = (suffix.buf.getLong(cpoAt), suffix.buf.getLong(cpoAt + 12))
    for (i <- 1 to amount) {
      val newId = s"$templateId-$i"
      // Byte length, not character count, since the length field counts bytes.
      val idSize = newId.getBytes.length
      suffix.buf.putLong(cpoAt, cpo + idSize - id.getBytes.length).putLong(cpoAt + 12, kvo + idSize - id.getBytes.length)
      Using.resource(FileChannel.open(conf.objectDir.resolve(newId), CREATE_NEW, WRITE)) { dest =>
        // Only the id length at offset 8 differs between copies; meta and mgc stay.
        prefix
          .position(8)
          .putShort(idSize.toShort)
        dest.write(prefix.rewind())
        dest.write(ByteBuffer.wrap(newId.getBytes), 10)
        // Example: "tpl-3" is 5 bytes, so the suffix starts at offset 15.
        dest.write(suffix.rewind(), 10 + idSize)
        out(newId)
      }
    }
  }
}
