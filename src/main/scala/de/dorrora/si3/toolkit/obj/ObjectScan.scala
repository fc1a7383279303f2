/*
 * Opens the on-disk object named by the id, prints its header, then pulls linkages from the reader
 * until it returns None, counting each kind in a State. It then reads the checkpoints and
 * key-values that follow the links from the reader's buffer, and prints the totals and the parse
 * time. Full mode also prints every link, checkpoint and key-value entry. The reader is closed in
 * a finally block even if parsing fails.
 */
package de.dorrora.si3.toolkit.obj

import de.dorrora.si3.toolkit.ToolkitConfig
import de.dorrora.si3.common.*
import de.dorrora.si3.common.util.Output
import de.dorrora.si3.connector.api.obj.{
  LinkToChunkRange,
  LinkToChunkSegment,
  LinkToSingleChunk,
  ObjectPostMetaDataSeparatorMagic,
  RepetitiveLink
}
import de.dorrora.si3.connector.disk.obj.DiskObjectReader
import de.dorrora.si3.toolkit.Tool

import java.nio.file.Files

class ObjectScan(id: String, isFullMode: Boolean) extends Tool.Runnable {

  /**
   * Per-scan counters: ranges, singles and rep count links of each kind, while chunks counts every
   * chunk the links reference.
   */
  class State {
    var ranges, singles, rep, chunks, checkpoints = 0L
    var keyValues = 0L
  }

  override def apply(out: Output)(implicit conf: ToolkitConfig): Unit = {

    val state = new State

    // Returns before the reader is opened, so nothing needs closing on this path.
    if (!Files.exists(conf.objectPath(id))) {
      out(s"NO SUCH OBJECT: '$id'")
      return
    }

    val start = System.currentTimeMillis()
    val reader = new DiskObjectReader.Factory()(conf).open(id)
    try {

    out(s"OBJECT ID: ${reader.header.id}")
    out(s"CREATED: ${reader.header.created} (${reader.header.created.toEpochMilli})")
    out(s"UPDATED: ${reader.header.updated} (${reader.header.updated.toEpochMilli})")
    out(s"OBJECT SIZE: ${reader.header.objectSize.humanSize} (${reader.header.objectSize})")
    out(s"DEDUP SIZE: ${reader.header.dedupSize.humanSize} (${reader.header.dedupSize})")
    out("LINKAGES: ")

    var done = false

    // The loop ends only in the None branch, which parses the trailing metadata and then sets
    // done.
    while !done do
      reader.next() match
        case None =>
          out("CHECKPOINTS: ")

          // the reader's buffer is private; reach it to read the metadata after the links
          val m = reader.getClass.getDeclaredField("buffer")
          m.setAccessible(true)
          val bb = m.get(reader).asInstanceOf[FileChannelBBuffer]

          // The first checkpoint holds an Int object value and an unsigned short file offset,
          // shifted by the header's linksOffset. For example, a short of 10 with linksOffset 100
          // gives 110.
          var objOff: Long = bb.getInt()
          var fileOff: Long = bb.getShort().toUnsignedInt + reader.header.linksOffset
          var objOffSum = objOff
          state.checkpoints += 1
          if isFullMode then out(s"$objOff -> $fileOff")

          // Reads Int values until the separator magic; the short is read only for non-separator
          // entries. For example, a next short of 5 moves fileOff from 110 to 115.
          while objOff != ObjectPostMetaDataSeparatorMagic do
            objOff = bb.getInt()
            if objOff != ObjectPostMetaDataSeparatorMagic then
              objOffSum += objOff
              fileOff += bb.getShort().toUnsignedInt
              state.checkpoints += 1
              if isFullMode then out(s"$objOff -> $fileOff")

          var keySize, valueSize = 0
          var key, value: Array[Byte] = null

          out("KEY-VALUES: ")
          // keySize starts at 0, so the loop is entered. Each entry is an Int length plus key
          // bytes, then an Int length plus value bytes; it stops at the separator or when the
          // buffer is exhausted.
          while keySize != ObjectPostMetaDataSeparatorMagic && bb.hasRemaining() do
            keySize = bb.getInt()
            if keySize != ObjectPostMetaDataSeparatorMagic then
              key = bb.get(keySize)
              valueSize = bb.getInt()
              value = bb.get(valueSize)
              state.keyValues += 1
              if isFullMode then out(s"${new String(key)} -> ${new String(value)}")

          if isFullMode then out("EOF")
          out(s"TOTAL CHECKPOINTS: ${state.checkpoints}")
          out(s"TOTAL SINGLE LINKS: ${state.singles}")
          out(s"TOTAL RANGE LINKS: ${state.ranges}")
          out(s"TOTAL REPETITIVE LINKS: ${state.rep}")
          out(s"TOTAL CHUNKS: ${state.chunks}")
          out(s"TOTAL KEY-VALUES: ${state.keyValues}")
          done = true
        case Some(linkage) =>
          linkage match
            case LinkToSingleChunk(p, c) =>
              if isFullMode then out(s"SINGLE-LINK: page=$p, $c")
              state.singles += 1; state.chunks += 1
            case LinkToChunkRange(p, f, t) =>
              if isFullMode then out(s"RANGE-LINK: page=$p, $f-$t")
              // Range bounds are inclusive: f=3, t=7 adds 5 chunks.
              state.ranges += 1; state.chunks += (t - f + 1)
            case RepetitiveLink(p, c, n) =>
              if isFullMode then out(s"REPETITIVE: page=$p, $c X $n")
              // A repetitive link adds its repeat count n to the chunk total.
              state.rep += 1; state.chunks += n
            case LinkToChunkSegment(p, c, f, t) =>
              if isFullMode then out(s"SEGMENT-LINK: page=$p, $c, $f-$t")
              // Segment links add one chunk but have no counter of their own, so they appear in no
              // per-kind total.
              state.chunks += 1

    // The duration includes opening the reader, because start was taken before it.
    val dur = System.currentTimeMillis() - start
    out(s"PARSE DURATION: ${dur.humanDuration} ($dur)")
    } finally reader.close()
  }
}
