package de.dorrora.si3.connector.azureblob

import de.dorrora.si3.server.actors.Message

import java.time.Instant

/**
  * Performing synchronization of pages. The connector must start tracking the container it is providing.
  *
  * @param time the time when the service was stopped last. None if it was never running before
  */
case class PerformPagesSynchronization(time: Option[Instant], maxPage: Int, updateTrackers: Boolean = false, localPgc: Set[Int], localPg: Set[Int]) extends Message[List[Int]] with PageMsg
