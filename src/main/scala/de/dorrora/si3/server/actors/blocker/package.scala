/*
 * Gives the blocker package one logger named BLOCKER, created on first use.
 */
package de.dorrora.si3.server.actors

import de.dorrora.si3.common.Logging

package object blocker {
  lazy val logger = Logging.newLogger("BLOCKER")
}
