/*
 * Declares a controllable task whose start, status, stop, lock and unlock calls each yield a
 * TaskStatus asynchronously, while block and unblock yield Unit.
 */
package de.dorrora.si3.server.api

import java.util.function.Consumer
import scala.concurrent.Future

trait ServerTaskApi {
    /**
     * Shared do-nothing default for both start consumers, so callers may leave them out.
     */
    val NoopConsumer: Consumer[Boolean] = new Consumer[Boolean] {
        override def accept(t: Boolean): Unit = ()
    }

    def start(args: Map[String, String],
              sequentialConsumer: Consumer[Boolean] = NoopConsumer,
              lockConsumer: Consumer[Boolean] = NoopConsumer,
              isInSequence: Boolean = false): Future[TaskStatus]

    def status(waitForResponse: Boolean = true): Future[TaskStatus]

    def stop(force: Boolean): Future[TaskStatus]

    def lock(locker: String): Future[TaskStatus]

    def unlock(): Future[TaskStatus]

    def block(force: Boolean): Future[Unit]
    
    def unblock(): Future[Unit]
}
