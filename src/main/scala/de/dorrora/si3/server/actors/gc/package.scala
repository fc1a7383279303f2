package de.dorrora.si3.server.actors

import com.typesafe.scalalogging._
import de.dorrora.si3.common.Logging

// add package as logger
package object gc {
  /**
   * Shared logger named GC for everything in this package.
   */
  val logger: Logger = Logging.newLogger("GC")
}
