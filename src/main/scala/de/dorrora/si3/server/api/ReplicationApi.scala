/*
 * Declares both sides of a replication. ReplicationSourceApi works on one session, keyed by the
 * integer sid carried in ReplicationStarted, and hands out hashes, chunks and key/value lists.
 * ReplicationApi starts replications against a remote protocol, host and port and then reports on
 * or controls them. The companion's Factory builds source apis for a remote server, and progress
 * is reported as ReplStatus records.
 */
package de.dorrora.si3.server.api

import de.dorrora.si3.common.BBuffer
import de.dorrora.si3.connector.api.obj.ObjectHeader
import de.dorrora.si3.server.api.ReplStatus.State

import scala.concurrent.Future

trait ReplicationSourceApi {

  def start(id: String): Future[ReplicationStarted]

  def nextHashes(sid: Int): Future[Option[BBuffer]]

  def prepareChunks(sid: Int, bb: BBuffer): Future[Unit]

  def nextChunk(sid: Int): Future[Option[BBuffer]]

  def getKeyValuesList(sid: Int): Future[List[(String, String)]]

  def finish(sid: Int): Future[Unit]
}

object ReplicationSourceApi {

  // creates source apis for a remote server
  trait Factory {
    def prepareObjectsList(pattern: String,
                           protocol: String,
                           host: String,
                           port: Int): Future[List[ObjectHeader]]

    def create(protocol: String,
               host: String,
               port: Int, bb: BBuffer): ReplicationSourceApi

  }

}

trait ReplicationApi {

  def start(pattern: String,
            protocol: String,
            host: String,
            port: Int, watch: Boolean): Future[List[ReplicationStarted]]

  def statuses(args: Map[String, String]): Future[List[ReplStatus]]

  def statusesByRange(timeRange: Long): Future[List[ReplStatus]]

  def abort(sid: Int): Future[Unit]

  def abortByObjectId(oid: String): Future[Unit]

  def clear(sid: Int): Future[Unit]

}

case class ReplicationStarted(id: String, sid: Int, size: Long, message: String)

case class ReplStatus(state: State, id: String, sid: Int, size: Long, transBrutto: Long, transNetto: Long,
                      speedUp: String, throughput: Double, started: String, finished: String, runtime: Long,
                      source: String, error: Option[String]) extends Statuses

object ReplStatus {

  /**
   * State is sealed, so all of its subtypes are the four objects below, and a match over them can
   * be exhaustive.
   */
  sealed trait State

  case object Running extends State

  case object Finished extends State

  case object Failure extends State

  case object Pending extends State

}
