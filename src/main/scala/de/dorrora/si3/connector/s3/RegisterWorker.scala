/*
 * Message of type Message[Unit] carrying the Pekko ActorRef of a worker to register.
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.server.actors.Message
import org.apache.pekko.actor.ActorRef

case class RegisterWorker(worker: ActorRef) extends Message[Unit]
