package de.dorrora.si3.server.api

import scala.concurrent.Future

trait PagesApi {

  /**
   * Matches ObjectsApi.getObjectTrackerHolders, so one implementation satisfies both traits.
   */
  def getObjectTrackerHolders: Future[Seq[String]]

  def getCorruptedPages: Future[Seq[Int]]
}
