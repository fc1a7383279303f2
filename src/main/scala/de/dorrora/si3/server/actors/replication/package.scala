/*
 * Gives every file in the replication package two loggers, created on first use.
 */
package de.dorrora.si3.server.actors

import de.dorrora.si3.common.Logging

package object replication {

	lazy val logger = Logging.newLogger("REPL")
	lazy val replStatusLogger = Logging.newLogger("REPL_STORE")
}
