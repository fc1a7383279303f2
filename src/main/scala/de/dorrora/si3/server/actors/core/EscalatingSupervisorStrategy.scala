/*
 * Shares one one-for-one strategy that escalates every child failure to the parent, and the
 * configurator hands out that same instance.
 */
package de.dorrora.si3.server.actors.core

import org.apache.pekko.actor.{OneForOneStrategy, SupervisorStrategy, SupervisorStrategyConfigurator}

object EscalatingSupervisorStrategy {
  @volatile var error: Throwable = null
  val strategy = OneForOneStrategy() {
    case err: Throwable =>
      // Each failure overwrites this field, so only the latest one is kept.
      error = err
      SupervisorStrategy.Escalate
  }
}

class EscalatingSupervisorStrategy extends SupervisorStrategyConfigurator {
  override def create(): SupervisorStrategy = EscalatingSupervisorStrategy.strategy
}
