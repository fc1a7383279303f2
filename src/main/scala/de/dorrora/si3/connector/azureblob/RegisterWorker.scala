/*
 * Defines a message carrying a single worker actor's reference.
 */
package de.dorrora.si3.connector.azureblob

import de.dorrora.si3.server.actors.Message
import org.apache.pekko.actor.ActorRef

case class RegisterWorker(worker: ActorRef) extends Message[Unit]
