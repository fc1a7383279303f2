/*
 * Declares a Props factory and a restore-session message for an actor that wraps an S3 client and
 * holds a stream materializer; the actor logs when it starts and stops.
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.server.actors.Message
import de.dorrora.si3.server.actors.core.MasterActor
import org.apache.pekko.actor.{ Props, Timers }
import org.apache.pekko.stream.Materializer

object S3BufferedChunkReader {
  /**
   * Passing the constructor inside Props lets the actor system build each Master with the given S3
   * instance.
   */
  def props(s3: S3): Props = Props(new Master(s3))

  // **********************************
  //  MESSAGES
  // **********************************
  case class StartRestoreSession(oid: String) extends Message[Unit]

  // **********************************
  //  MASTER
  // **********************************
  class Master(s3: S3) extends MasterActor with Timers {
    /**
     * Implicit, so stream runs inside this actor find it without passing it explicitly.
     */
    implicit val mat: Materializer = Materializer(context.system)
    override def preStart(): Unit              = logger.warn(s"S3 buffered restore actor started")
    override def postStop(): Unit              = logger.debug(s"S3 buffered restore stopped")
    override def receive: Receive              = ???
  }
}
