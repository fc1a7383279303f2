/*
 * Tracks a current page id, hands out next ids and flushes.
 */
package de.dorrora.si3.connector.api.page

trait PageCounter {

  def get(): Int

  def nextPage(): Int

  def setPage(id: Int): Unit

  def flush(): Unit
}
