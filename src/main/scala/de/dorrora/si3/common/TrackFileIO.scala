/*
 * Keeps running byte totals for three directories; every update is submitted as a task to exec
 * rather than applied on the caller's thread. A recount is bracketed by resetTracker and then
 * recalculationFinished or recalculationFailed. While it runs, currentSize is rebuilt from zero
 * and getSize reports oldSize, which still receives ordinary updates.
 */
package de.dorrora.si3.common

import java.io.File
import java.nio.file.{Files, NoSuchFileException, Path}

trait TrackFileIO {
  val exec = Execs.single("track-file-io")

  class Tracker {
    @volatile
    private var currentSize = 0L
    @volatile
    private var recalculationRunning = false

    @volatile
    private var oldSize = 0L

    def resetTracker(): Unit = {
      oldSize = currentSize
      currentSize = 0L
      recalculationRunning = true
    }

    def recalculationFinished(): Unit = {
      recalculationRunning = false
      oldSize = 0L
    }

    def recalculationFailed(): Unit = {
      // A failed recount discards the partial total and restores oldSize, including changes made
      // during the recount.
      currentSize = oldSize
      recalculationRunning = false
      oldSize = 0L
    }

    def getSize: Long = if (recalculationRunning) oldSize else currentSize

    def plus(x: Long, addOnlyForNewSize: Boolean = false): Unit = exec.execute { () =>
      // With addOnlyForNewSize set, x goes only into currentSize and leaves oldSize unchanged
      // during a recount.
      if (recalculationRunning && !addOnlyForNewSize) oldSize += x
      currentSize += x
    }

    def plus(p: Path): Unit = exec.execute { () =>
      val sizeToAdd = size(p)

      if (recalculationRunning) oldSize += sizeToAdd
      currentSize += sizeToAdd
    }

    def minus(x: Long): Unit = exec.execute { () =>
      if (recalculationRunning) oldSize -= x
      currentSize -= x
    }

    def minus(p: Path): Unit = exec.execute { () =>
      val sizeToSubtract = size(p)

      if (recalculationRunning) oldSize -= sizeToSubtract
      currentSize -= sizeToSubtract
    }

    /**
     * Missing, unreadable or failing paths count as 0, so adding or subtracting them changes
     * nothing.
     */
    private def size(p: Path): Long = {
      val file = new File(p.toString)
      if(Files.exists(p) && file.canRead) {
        try {
          Files.size(p)
        } catch {
          case _: NoSuchFileException => 0L
          case _: Throwable => 0L
        }
      } else 0L
    }
  }

  val PagesDirTracker = new Tracker

  val ObjectsDirTracker = new Tracker

  val TrashDirTracker = new Tracker

}
