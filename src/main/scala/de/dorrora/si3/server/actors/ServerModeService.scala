/*
 * Keeps the server's startup mode and coordinator inside one actor. The Master starts in
 * Bootstraping with no coordinator, and on ServerIsReady it stores the coordinator and switches to
 * Ready. ServerModeService asks that actor for the coordinator and returns the reply as a future.
 */
package de.dorrora.si3.server.actors

import de.dorrora.si3.server.actors.ServerModeService._
import de.dorrora.si3.server.actors.core.MasterActor
import de.dorrora.si3.server.api.{ServerCoordinatorApi, ServerModeApi}
import org.apache.pekko.actor.{ActorRef, Props}

import scala.concurrent.Future

class ServerModeService(ref: ActorRef) extends ServerModeApi {

  override def getServerCoordinator(): Future[Option[ServerCoordinatorApi]] = {
    // The result is None until the actor has handled ServerIsReady.
    ref ? GetServerCoordinator()
  }
}

object ServerModeService {

  class Master extends MasterActor {
    var mode: Mode = Bootstraping()
    var coordinator: Option[ServerCoordinatorApi] = None

    override def receive: Receive = {
      case msg: GetMode => msg.success(mode)
      case msg: GetServerCoordinator => msg.success(coordinator)
      // A repeated ServerIsReady replaces the stored coordinator, and the mode stays Ready.
      case ServerIsReady(c: ServerCoordinatorApi) =>
        coordinator = Some(c)
        mode = Ready()
    }
  }

  def props(): Props = Props(new Master())

  trait Mode
  case class Bootstraping() extends Mode
  case class Ready() extends Mode

  case class GetMode() extends Message[Mode]
  case class GetServerCoordinator() extends Message[Option[ServerCoordinatorApi]]

  case class ServerIsReady(c: ServerCoordinatorApi) extends Message[Unit]
}
