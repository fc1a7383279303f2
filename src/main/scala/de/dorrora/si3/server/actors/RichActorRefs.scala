package de.dorrora.si3.server.actors

import de.dorrora.si3.common.Logging
import org.apache.pekko.actor.{Actor, ActorRef}

import java.util.concurrent.TimeoutException
import scala.concurrent.duration.{Duration, DurationInt}
import scala.concurrent.{Await, Future}

/**
 * Asking an actor with a [[Message]]: the message is told to the actor, and its promise, which the
 * receiver (or a child the message is forwarded to) completes, carries the answer.
 */
implicit class RichActorRefs(val ref: ActorRef) extends AnyVal {

  /** Tells the message and returns the future of its answer. */
  def ?[T](m: Message[T])(implicit sender: ActorRef = Actor.noSender): Future[T] = {
    ref.tell(m, sender)
    m.p.future
  }

  /** Tells the message and blocks until its answer, at most atMost. */
  def askNow[M <: Message[T], T](m: M, atMost: Duration = AskTimeout): T =
    Await.result(this ? m, atMost)

  /**
   * Tells the message once and blocks until its answer. A wait that times out is repeated up to
   * `retries` times on the same promise; the message is not sent again, so it is answered once.
   */
  def askWithRetries[T](m: Message[T], atMost: Duration = AskTimeout, retries: Int = 3): T = {
    val f = this ? m
    def await(left: Int): T =
      try Await.result(f, atMost)
      catch {
        case e: TimeoutException if left > 0 =>
          askLogger.warn("No answer to {} from {} within {}, waiting again", m, ref, atMost)
          await(left - 1)
      }
    await(retries)
  }
}

/** how long an ask waits when the caller names no time */
val AskTimeout: Duration = 1.minute

private val askLogger = Logging.newLogger("ASK")
