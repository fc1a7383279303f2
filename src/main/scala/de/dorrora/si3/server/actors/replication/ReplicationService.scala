package de.dorrora.si3.server.actors.replication

import de.dorrora.si3.common.BBuffer
import de.dorrora.si3.connector.api.obj.ObjectHeader
import de.dorrora.si3.server.actors.{Message, RichActorRefs, SessionMessage}
import de.dorrora.si3.server.api.{ReplStatus, ReplicationApi, ReplicationSourceApi, ReplicationStarted}
import org.apache.pekko.actor.ActorRef

import scala.concurrent.Future

/**
 * Messages and API clients of the replication service.
 * It offers two different types of clients:
 *  '''[[ReplicationApi]]''' is an API for starting and monitoring replications
 *  '''[[ReplicationSourceApi]]''' is an API for the communication with the replication source
 */
object ReplicationService {
  /**
   * Placeholder session id for messages that name no session. abortByObjectId sends it together
   * with an object id, so such an abort is addressed by the object id and not by a session.
   */
  val unknownSessionId = 0

  case class Start(obj : ObjectHeader, sid : Int, protocol: String, host: String, port: Int, watch : Boolean, overwrite : Boolean) extends Message[ReplicationStarted] {
    /**
     * Builds a Pending status with zeroed counters and empty text fields, keeping only the object
     * id, session id and target. For example, host "a" and port 9000 give the target "a:9000".
     */
    def toReplStatus : ReplStatus = ReplStatus(ReplStatus.Pending, obj.id, sid, 0, 0, 0, "", 0, "", "", 0, s"${host}:${port}", None)
  }

  case class GiveMeWork() extends Message[Unit]
  case class WorkAvailable(start : Start) extends Message[ReplicationStarted]

  /**
   * Replication finished.
   * @param sid The session id
   */
  case class ReplicationFinished(sid : Int) extends Message[Unit]

  /**
   * Replication failed.
   * @param sid The session id
   * @param exception Optional a throwable exception
   */
  case class ReplicationFailed(sid : Int, exception : Option[Throwable] = None) extends Message[Unit]

  case class Init(id: String) extends Message[ReplicationStarted]
  case class StartByPattern(pattern: String, protocol: String, host: String, port: Int, watch : Boolean, overwrite : Boolean = true) extends Message[List[ReplicationStarted]]

  case class NextHashes(sid: Int) extends SessionMessage[Option[BBuffer]]
  case class GetKeyValuesList(override val sid: Int) extends SessionMessage[List[(String, String)]]
  case class PrepareChunks(override val sid: Int, bb: BBuffer) extends SessionMessage[Unit]
  case class NextChunk(override val sid: Int) extends SessionMessage[Option[BBuffer]]
  case class Abort(override val sid: Int, oid : Option[String] = None) extends SessionMessage[Unit]
  /**
   * Clears the replication session.
   * @param sid The session id
   */
  case class Clear(override val sid: Int) extends SessionMessage[Unit]

  case class Finish(override val sid: Int) extends SessionMessage[Unit]
  case class GetStatuses(args: Map[String, String]) extends Message[List[ReplStatus]]

  /**
   * Requests the statuses within the given time range.
   * @param range The time range
   */
  case class TimeRange(range : Long) extends Message[List[ReplStatus]]

  /**
   * Each call asks the master actor, and the reply type comes from the Message type parameter of
   * the request.
   */
  class Client(master : ActorRef) extends ReplicationApi {

    override def start(pattern: String, protocol: String, host: String, port: Int, watch : Boolean) : Future[List[ReplicationStarted]] = {
      // Overwrite is not passed, so every replication started through this client uses the default
      // of true.
      master ? StartByPattern(pattern, protocol, host, port, watch)
    }

    override def statuses(args : Map[String, String]) : Future[List[ReplStatus]] = {
      master ? GetStatuses(args)
    }

    override def statusesByRange(timeRange: Long): Future[List[ReplStatus]] = {
      master ? TimeRange(timeRange)
    }

    override def abort(sid: Int): Future[Unit] = {
      master ? Abort(sid)
    }

    override def clear(sid: Int): Future[Unit] = {
      master ? Clear(sid)
    }

    override def abortByObjectId(oid: String): Future[Unit] = {
      // No session id is known here, so the placeholder 0 is sent and the object id identifies
      // which replication to abort.
      master ? Abort(unknownSessionId, Some(oid))
    }
  }

  class Source(master : ActorRef) extends ReplicationSourceApi {

    override def start(id: String): Future[ReplicationStarted] = {
      master ? Init(id)
    }

    override def nextHashes(sid: Int): Future[Option[BBuffer]] = {
      master ? NextHashes(sid)
    }

    override def prepareChunks(sid: Int, bb: BBuffer): Future[Unit] = {
      master ? PrepareChunks(sid, bb)
    }

    override def nextChunk(sid: Int): Future[Option[BBuffer]] = {
      master ? NextChunk(sid)
    }

    override def getKeyValuesList(sid: Int): Future[List[(String, String)]] = {
      master ? GetKeyValuesList(sid)
    }

    override def finish(sid: Int): Future[Unit] = {
      master ? Finish(sid)
    }
  }
}
