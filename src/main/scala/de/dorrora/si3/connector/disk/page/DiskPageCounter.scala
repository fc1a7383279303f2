package de.dorrora.si3.connector.disk.page

import de.dorrora.si3.common.BBuffer
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.page.PageCounter

import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger

/**
 * The id of the last page handed out, kept in memory and written to conf.pageCounterFile (a
 * 4-byte int) by flush. A new counter resumes from that file, or from 0 without it.
 */
class DiskPageCounter(implicit conf: RepoConfig) extends PageCounter {

  private val current = new AtomicInteger(
    if (Files.exists(conf.pageCounterFile)) BBuffer(Files.readAllBytes(conf.pageCounterFile)).getInt() else 0
  )

  override def get(): Int = current.get()

  override def nextPage(): Int = current.incrementAndGet()

  override def setPage(id: Int): Unit = current.set(id)

  override def flush(): Unit = synchronized {
    Files.write(conf.pageCounterFile, BBuffer(4).putInt(current.get()).array)
  }
}
