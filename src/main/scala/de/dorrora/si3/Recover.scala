/*
 * Starts S3Recover with the optional threshold instant and blocks the calling thread, with no
 * timeout, until its future completes, so a failed recovery rethrows here.
 */
package de.dorrora.si3

import java.time.Instant
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.stream.Materializer
import de.dorrora.si3.connector.s3.S3Recover
import scala.concurrent.{Await, ExecutionContext}
import scala.concurrent.duration.Duration

class Recover(implicit conf: MainConfig, system: ActorSystem, ec: ExecutionContext, kernel: SepKernel) {
  def start(threshold: Option[Instant]): Unit = {
    implicit val mat: Materializer = Materializer(system)
    val f = new S3Recover().start(threshold)
    Await.result(f, Duration.Inf)
  }
}
