/*
 * Holds an exclusive lock on si3.lock in the repository root from construction until close, which
 * releases the lock before closing the channel.
 */
package de.dorrora.si3

import de.dorrora.si3.common.fail

import java.nio.channels.{FileChannel, FileLock, OverlappingFileLockException}
import java.nio.file.Path
import java.nio.file.StandardOpenOption.{CREATE, WRITE}

/** Holds the repository for one server: a second lock on the same root is refused. */
class RepoLock(root: Path) extends AutoCloseable {
  private val channel = FileChannel.open(root.resolve("si3.lock"), CREATE, WRITE)
  private val lock: FileLock =
    // A null from tryLock (another process holds it) fails here; the Throwable case below then
    // catches that exception, closes the channel and rethrows.
    try Option(channel.tryLock()).getOrElse(fail(s"Repository $root is used by another server"))
    catch {
      case _: OverlappingFileLockException =>
        channel.close()
        fail(s"Repository $root is used by another server")
      case e: Throwable =>
        channel.close()
        throw e
    }

  override def close(): Unit = {
    lock.release()
    channel.close()
  }

  def isAlreadyClosed: Boolean = !channel.isOpen
}
