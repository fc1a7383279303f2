package de.dorrora.si3.common.util

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.{Paths, StandardOpenOption}
import java.util.concurrent.TimeUnit

import de.dorrora.si3.common.Execs
import de.dorrora.si3.common._

/**
  * Simplifies handling of output.
  * Allows also for testing.
  */
trait Output {
  def apply(line: String): Unit
  def flush(): Unit
  def close(): Unit
}

/**
  * Output function that just prints every line to the console
  */
object ConsoleOutput extends Output {
  override def apply(line: String): Unit = println(line)
  override def flush(): Unit = {}
  override def close(): Unit = {}
}

object NoneOutput extends Output {
  override def apply(line: String): Unit = {}
  override def flush(): Unit = {}
  override def close(): Unit = {}
}

object FileOutput {

  /** buffer that contains only a line break symbol for writing to the channel */
  private val nextLine = ByteBuffer.wrap("\n".utf8bytes)

  /**
    * Encodes the line and writes it into the file-channel
    *
    * @param line to write
    */
  def apply(line: String, c: FileChannel): Unit = {
    c.write(ByteBuffer.wrap(line.utf8bytes))
    // Each write uses its own view of the shared buffer, so the shared position never moves and
    // the line break is always written in full.
    c.write(nextLine.duplicate())
  }

  /** creates a synchronous file-output */
  def sync(path: String): Sync = {
    // CREATE without TRUNCATE_EXISTING keeps existing content, so new lines are appended.
    val c = FileChannel.open(Paths.get(path), StandardOpenOption.CREATE, StandardOpenOption.WRITE)

    // position = size = end-of-file -> append!
    c.position(c.size())

    new Sync(c)
  }

  /** creates as asynchronous file-output */
  def async(path: String): Async = {
    val s = sync(path)
    // A single thread runs the writes in submission order, so lines keep their order and the
    // channel is never written concurrently.
    val io = Execs.single("out")

    new Async(s, io)
  }

  /**
    * a synchronous file-based output
    *
    * @param c the channel to write to
    */
  class Sync(c: FileChannel) extends Output {
    override def apply(line: String): Unit = FileOutput(line, c)

    /**
      * flushes the changes to the disk. this does not reflect operating systems caches!
      */
    override def flush(): Unit = c.force(false)

    /** closes the channel */
    override def close(): Unit = c.close()
  }

  class Async(sync: FileOutput.Sync, io: java.util.concurrent.ExecutorService) extends Output {
    /**
     * Returns before the line is written; once closed, the executor rejects new lines.
     */
    override def apply(line: String): Unit = io.execute(() => sync(line))

    /**
      * flushes the changes to the disk. this does not reflect operating systems caches!
      */
    override def flush(): Unit = io.submit(new Runnable { def run(): Unit = sync.flush() }).get()

    /** shuts the executor down, waits up to 3 seconds for pending writes and closes the channel */
    override def close(): Unit = {
      // Writes already queued still run after shutdown; only new submissions are refused.
      io.shutdown()
      io.awaitTermination(3, TimeUnit.SECONDS)
      sync.close()
    }
  }
}
