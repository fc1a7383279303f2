/*
 * Base for actors whose child failures escalate through the shared recording strategy.
 */
package de.dorrora.si3.server.actors.core

import org.apache.pekko.actor.{Actor, ActorLogging, SupervisorStrategy}

trait MasterActor extends Actor with ActorLogging {
  override def supervisorStrategy: SupervisorStrategy = EscalatingSupervisorStrategy.strategy
}
