/*
 * Copies the fsck bookkeeping from MainState into an immutable record, serializes it to a buffer
 * and reads it back, then writes it into a MainState again. The layout is four epoch-millisecond
 * longs, a sanity byte, an int length and the message bytes.
 */
package de.dorrora.si3.server.actors.fsck

import java.time.Instant

import de.dorrora.si3.common.BBuffer
import de.dorrora.si3.connector.api.dump.Dump.{Der, Ser}
import de.dorrora.si3.server.actors.fsck.Fsck.MainState

case class FsckDump(
    lastSuccessful: Instant,
    lastFullSuccessful: Instant,
    lastFinished: Instant,
    lastFullFinished: Instant,
    sanity: Boolean,
    sanityMsg: String
) {
  /**
   * Overwrites every tracked field; instants read from a truncated buffer arrive here as null.
   */
  def into(s: MainState): Unit = {
    s.lastSuccessful       = lastSuccessful
    s.lastFullSuccessful   = lastFullSuccessful
    s.lastFinished         = lastFinished
    s.lastFullFinished     = lastFullFinished
    s.sanity               = sanity
    s.sanityMsg            = sanityMsg
  }
}

object FsckDump {
  val ser: Ser[FsckDump] =
    (fd: FsckDump) => {

      import fd._

      // As a capacity example, the message "ok" gives 32 + 1 + 4 + 2 = 39 bytes.
      val bb =
        BBuffer (   8 + 8 + 8 + 8         // 4 longs (timetamps: last*)
                 +  1                     // 1 byte (sanity)
                 +  4                     // 4 bytes (sanityMsg length)
                 +  strBytes (sanityMsg)  // n bytes (sanityMsg)
                )
          .putLong (lastSuccessful.toEpochMilli)
          .putLong (lastFullSuccessful.toEpochMilli)
          .putLong (lastFinished.toEpochMilli)
          .putLong (lastFullFinished.toEpochMilli)
          .put     ((if (sanity) 0 else 1).toByte)

      // A null message writes no length, and der then finds no length or a zero length and yields
      // null. An empty message also comes back as null.
      if (sanityMsg != null) {
        bb.putInt (sanityMsg.getBytes.length)

        bb.put (sanityMsg.getBytes)
      }

      bb.rewind ()
    }

  val der: Der[FsckDump] = {
    (bb: BBuffer) =>
      // Each field is read only when enough bytes remain, so a shorter buffer yields null
      // instants, sanity true and a null message.
      val ls = if (bb.remaining >= 8) Instant.ofEpochMilli (bb.getLong()) else null
      val lfs = if (bb.remaining >= 8) Instant.ofEpochMilli (bb.getLong()) else null
      val lf = if (bb.remaining >= 8) Instant.ofEpochMilli (bb.getLong()) else null
      val lff = if (bb.remaining >= 8) Instant.ofEpochMilli (bb.getLong()) else null
      // Zero means sane, matching ser, which writes 0 for true and 1 for false.
      val s = if (bb.remaining >= 1) bb.get() == 0x0 else true
      val i   = if (bb.remaining >= 4) bb.getInt() else 0
      val sm = i match {
        case 0 => null
        case _ => new String (bb.get (i))
      }

      FsckDump (ls, lfs, lf, lff, s, sm)
  }

  def apply (s: MainState): FsckDump = {
    import s._

    // Null instants become EPOCH because ser calls toEpochMilli on each of them, which would throw
    // on null.
    val ls = if (lastSuccessful != null)     lastSuccessful     else Instant.EPOCH
    val lfs = if (lastFullSuccessful != null) lastFullSuccessful else Instant.EPOCH
    val lf = if (lastFinished != null)       lastFinished       else Instant.EPOCH
    val lff = if (lastFullFinished != null)   lastFullFinished   else Instant.EPOCH

    FsckDump (ls, lfs, lf, lff, s.sanity, s.sanityMsg)
  }

  private def strBytes(s: String): Int = {
    if (s != null) s.getBytes.length
    else           0
  }
}
