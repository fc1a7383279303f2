package de.dorrora.si3.server.actors

import com.typesafe.scalalogging.Logger
import de.dorrora.si3.common.Logging

// add package as logger
package object repair {
  /**
   * Shared logger named REPAIR for this package, used next to the actor's own log.
   */
  val logger: Logger = Logging.newLogger("REPAIR")
}
