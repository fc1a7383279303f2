/*
 * Shuts the server down in one of two ways: one stops only the actor system and the I/O executor,
 * and the final one first closes named resources, then stops the executors, then reports the
 * outcome. The final variant publishes Stopping, closes each resource in list order, and hands
 * executor shutdown to its parent class before publishing Stopped or UnexpectedError. The hooks
 * flag is passed through so that the JVM is exited explicitly only when it is false.
 */
package de.dorrora.si3

import de.dorrora.si3.ServerLifecycle.ExitStrategy
import de.dorrora.si3.common.{EventBus, Logging}
import de.dorrora.si3.http.{HttpEndpoint, HttpRestrictedEndpoint, HttpsEndpoint, HttpsRestrictedEndpoint}
import de.dorrora.si3.Server.ServerEvent.{Stopped, Stopping, UnexpectedError}
import de.dorrora.si3.server.actors.core.EscalatingSupervisorStrategy
import org.apache.pekko.actor.ActorSystem

import java.util.concurrent.TimeUnit
import scala.concurrent.duration.DurationInt
import scala.concurrent.{Await, ExecutionContextExecutorService, Future}

object ServerLifecycle extends Logging {
  trait ExitStrategy {
    def exit(error: Option[Throwable]): Unit

    def exit(event: Server.ServerEvent): Unit
  }

  def finalServer(
                   bus: EventBus,
                   s: ActorSystem,
                   io: ExecutionContextExecutorService,
                   res: List[(String, AutoCloseable)]

                 ): ServerLifecycle = {
    new FinalServer(bus, s, io, res)
  }

  def onlyExecutors(s: ActorSystem, io: ExecutionContextExecutorService): ServerLifecycle = {
    new WithExecutors(s, io)
  }

  /**
   * Publishes the outcome and logs termination; when hooks is false it also ends the JVM, with
   * code 1 for an error and 0 otherwise.
   */
  class ExitVm(bus: EventBus, hooks: Boolean) extends ExitStrategy {

    override def exit(error: Option[Throwable]): Unit = {
      val code = error match {
        case Some(t) =>
          bus publish UnexpectedError(t)
          1
        case None =>
          bus publish Stopped
          0
      }

      logger info "Server is terminated"
      if (!hooks) {
        sys exit code
      }
    }

    override def exit(event: Server.ServerEvent): Unit = {
      bus publish event
      logger info "Server is terminated"
      if (!hooks) {
        // This overload exits with code 1 whatever event was published.
        sys exit 1
      }
    }
  }

  private class FinalServer(
                             bus: EventBus,
                             s: ActorSystem,
                             io: ExecutionContextExecutorService,
                             res: List[(String, AutoCloseable)]

                           ) extends WithExecutors(s, io) {
    /**
     * Set on the first call so that a repeated shutdown returns without closing or publishing
     * again.
     */
    @volatile private var shutdownInProgress = false

    override def shutdown(hooks: Boolean): Unit = {
      if (!shutdownInProgress) {
        shutdownInProgress = true
        bus publish Stopping
        res.foreach {
          case (name, service) =>
            try {
              // The name picks the type to cast to, and such services are closed only if not
              // already closed; any other name is closed unconditionally.
              name match {
                case "lock" =>
                  val lock = service.asInstanceOf[RepoLock]
                  if (!lock.isAlreadyClosed) {
                    lock.close()
                  }
                case "endpoint" =>
                  val endpoint = service.asInstanceOf[HttpEndpoint]
                  if (!endpoint.isAlreadyClosed) {
                    endpoint.close()
                  }
                case "restrictedEndpoint" =>
                  val endpoint = service.asInstanceOf[HttpRestrictedEndpoint]
                  if (!endpoint.isAlreadyClosed) {
                    endpoint.close()
                  }
                case "secureEndpoint" =>
                  val endpoint = service.asInstanceOf[HttpsEndpoint]
                  if (!endpoint.isAlreadyClosed) {
                    endpoint.close()
                  }
                case "restrictedEndpointTls" =>
                  val endpoint = service.asInstanceOf[HttpsRestrictedEndpoint]
                  if (!endpoint.isAlreadyClosed) {
                    endpoint.close()
                  }
                case _ => service.close()
              }
            } catch {
              // Failures are logged per resource so the remaining resources are still closed.
              case e: Throwable => ServerLifecycle.logger.error("Caught exception during closing " + name, e)
            }
        }
        super.shutdown(hooks)
        // Option turns a null error into None, giving Stopped and exit code 0; a non-null error
        // gives UnexpectedError and code 1.
        new ExitVm(bus, hooks).exit(Option(EscalatingSupervisorStrategy.error))
      }
    }
  }

  private class WithExecutors(system: ActorSystem, io: ExecutionContextExecutorService) extends ServerLifecycle {

    override def shutdown(hooks: Boolean): Unit = {
      io.shutdown()
      system.terminate()
      import scala.concurrent.ExecutionContext.Implicits.global
      // Both waits run in parallel, each for up to 10 seconds, so the 12-second bound covers them;
      // beyond it Await.ready throws a TimeoutException.
      Await.ready(Future.sequence(
        List(
          Future(io.awaitTermination(10, TimeUnit.SECONDS)),
          Future(Await.result(system.whenTerminated, 10.seconds))
        )),
        12.seconds)
    }
  }

}

trait ServerLifecycle {
  def shutdown(hooks: Boolean): Unit
}
