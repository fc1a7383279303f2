/*
 * Migrates each object the loader lists by inserting an 8-byte key-value offset slot after the
 * header and appending -1 markers. Each object is built in a "<id>.tmp-mig" file with patched
 * offsets. The original is then copied to the trash directory and replaced by the temp file.
 * Objects already ending in -1 are skipped, failures are counted and printed, and totals follow.
 */
package de.dorrora.si3.toolkit.obj

import java.nio.channels.FileChannel
import java.nio.file._
import java.nio.file.StandardOpenOption._

import scala.sys.process._
import scala.util.control.NonFatal

import de.dorrora.si3.common._
import de.dorrora.si3.common.util._
import de.dorrora.si3.connector.api.obj.CurrentObjectHeaderBufferSize
import de.dorrora.si3.connector.disk.obj._
import de.dorrora.si3.toolkit._

object ObjectFix2 extends Tool.Runnable {

  override def apply(out: Output)(implicit conf: ToolkitConfig): Unit = {
    val snap = conf.objectDir.resolve("snap").toAbsolutePath
    // If the delete throws, for example on a non-empty directory, it falls back to rm -rf.
    try Files.deleteIfExists(snap)
    catch { case _ => Seq("rm", "-rf", snap.toString).!! }

    val loader = new DiskObjectLoader()

    var migratedObj = 0
    var failedObj   = 0
    var skippedObj  = 0
    for (id <- loader.iterAll()) {
      var src: FileChannel  = null
      var dest: FileChannel = null
      try {
        src       = FileChannel.open(conf.objectPath(id), READ)
        if (BBuffer(4).read(src, src.size - 4).getInt() == -1) {
          out(s"ALREADY MIGRATED $id")
          skippedObj += 1
        } else {
          src.position(0)
          val srcBuffer = FileChannelBBuffer(src, CurrentObjectHeaderBufferSize)

          val tmp  = conf.objectDir.resolve(s"$id.tmp-mig")
          dest = FileChannel.open(tmp, CREATE_NEW, WRITE)

          DiskObjectLoader.readObjHeader(id, srcBuffer)
          val endOfAllMetaPos = srcBuffer.position() + 8 + 4 // 8 bytes kvo + 4 bytes Next (i.e. the first 12 bytes of page 0)
          // The checkpoint offset follows the header; the kvo slot inserted below moves the table 8 bytes on.
          val cpo = srcBuffer.getLong()
          // transferFrom reads from src's current position, which reading the header moved, so it
          // is reset to 0.
          src.position(0)
          var destPos = dest.transferFrom(src, 0, endOfAllMetaPos)
          val kvoPos  = destPos
          // Writes a 0 placeholder that is patched once the final length is known.
          destPos += dest.write(BBuffer(8).putLong(0).rewind(), destPos)
          destPos += dest.transferFrom(src, destPos, src.size - endOfAllMetaPos)
          destPos += dest.write(BBuffer(4).putInt(-1).rewind(), destPos)
          // Example: a 1000-byte source with header end 100 gives a slot at 100, data up to 1008,
          // -1 at 1008 and a kvo of 1012.
          dest.write(BBuffer(8).putLong(destPos).rewind(), kvoPos) // update kvo
          // The checkpoint offset was read at kvoPos - 12, so that slot is overwritten in place.
          dest.write(BBuffer(8).putLong(cpo + 8).rewind(), kvoPos - 12) // update cpo
          destPos += dest.write(BBuffer(4).putInt(-1).rewind(), destPos) // next
          dest.close()

          Files.copy(conf.objectPath(id), conf.objectTrashDir.resolve(s"$id.${System.currentTimeMillis}"))
          Files.move(tmp, conf.objectPath(id), StandardCopyOption.REPLACE_EXISTING)
          out(s"MIGRATED $id")
          migratedObj += 1
        }

        src.close()
      } catch {
        case NonFatal(e) =>
          out(s"CANNOT MIGRATE $id")
          failedObj += 1
          // Closes whatever channels were opened and ignores close errors, so the loop goes on.
          if (dest != null) try dest.close() catch { case NonFatal(_) => }
          if (src != null) try src.close() catch { case NonFatal(_) => }
          e.printStackTrace()
      }
    }
    out(s"MIGRATED: $migratedObj")
    out(s"FAILED: $failedObj")
    out(s"SKIPPED: $skippedObj")
  }
}
