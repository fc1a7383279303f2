/*
 * Answers page-store queries for the pages API by wrapping each synchronous store result in an
 * already-completed Future.
 */
package de.dorrora.si3.server.actors.page

import de.dorrora.si3.common.Logging
import de.dorrora.si3.connector.api.page.PageStore
import de.dorrora.si3.server.api.PagesApi

import scala.concurrent.Future

object PageService extends Logging {
  class Impl(store: PageStore) extends PagesApi {
    /**
     * The store call runs before the Future exists, so a store exception is thrown to the caller
     * instead of failing the Future.
     */
    override def getPageTrackerHolders: Future[Seq[String]] =
      Future.successful(store.getPageTrackerHolders)

    override def getCorruptedPages: Future[Seq[Int]] = {
      Future.successful(store.getCorruptedPagesList)
    }
  }
}
