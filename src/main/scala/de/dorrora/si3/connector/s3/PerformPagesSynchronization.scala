/*
 * Page message holding an optional time, a maxPage value and two local Int sets, typed on
 * List[Int].
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.server.actors.Message

import java.time.Instant

/**
 * To use the updateTrackers default, callers must pass localPgc and localPg by name, since they
 * follow it.
 */
case class PerformPagesSynchronization(time: Option[Instant], maxPage: Int, updateTrackers: Boolean = false,
                                        localPgc: Set[Int], localPg: Set[Int]) extends Message[List[Int]] with PageMsg
