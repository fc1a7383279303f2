/*
 * Asynchronously reports page tracker holders and corrupted pages, the latter as integers.
 */
package de.dorrora.si3.server.api

import scala.concurrent.Future

trait PagesApi {

  def getPageTrackerHolders: Future[Seq[String]]

  def getCorruptedPages: Future[Seq[Int]]
}
