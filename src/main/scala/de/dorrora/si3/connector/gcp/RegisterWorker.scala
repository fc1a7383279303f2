/*
 * Defines a message carrying one Pekko ActorRef, declared as a Message of Unit.
 */
package de.dorrora.si3.connector.gcp

import de.dorrora.si3.server.actors.Message
import org.apache.pekko.actor.ActorRef

case class RegisterWorker(worker:ActorRef) extends Message[Unit]
