/*
 * Generic asynchronous task mapping an In to an Out, with a running check.
 */
package de.dorrora.si3.server.api

import scala.concurrent.Future

trait ServerShortTaskApi[In, Out] {
  def run(in: In, force: Boolean): Future[Out]
  def isRunning: Boolean
}
