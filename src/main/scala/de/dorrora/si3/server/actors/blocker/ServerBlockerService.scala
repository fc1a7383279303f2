/*
 * An actor serialises requests to block or unblock server background tasks and keeps an optional
 * snapshot that holds a fixed set of services blocked. Callers use the facade at the bottom, which
 * sends typed messages to the Master actor and returns their reply futures. Master runs block or
 * unblock calls against the gc, occk and pcck task handles and then records the outcome in the
 * shared BlockedServices store. The snapshot field is written only when the actor handles
 * SetSnapshot, so activation blocks first and then sets it, while deactivation clears it first and
 * then unblocks.
 */
package de.dorrora.si3.server.actors.blocker

import de.dorrora.si3.connector.api.utils.ServerBlocker
import de.dorrora.si3.server.actors.core.MasterActor
import de.dorrora.si3.server.actors.{Message, RichActorRefs}
import de.dorrora.si3.server.api.{ServerBlockerApi, ServerTaskApi}
import de.dorrora.si3.common
import org.apache.pekko.actor.Props

import scala.collection.mutable.ListBuffer
import scala.concurrent.Future
import scala.util.{Failure, Success}

object ServerBlockerService {
  /**
   * force is passed unchanged to each task handle's block call; it does not skip the
   * already-blocked check.
   */
  case class BlockServices(services: Seq[ServerBlocker.BlockableService], force: Boolean) extends Message[Unit]
  case class UnblockServices(services: Seq[ServerBlocker.BlockableService]) extends Message[Unit]
  case class ActivateSnapshot(snapshot: ServerBlocker.Snapshot) extends Message[Unit]
  case class DeactivateSnapshot() extends Message[Unit]
  case class SetSnapshot(snapshot: Option[ServerBlocker.Snapshot]) extends Message[Unit]
  case class GetSnapshot() extends Message[Option[ServerBlocker.Snapshot]]

  def props(blockedServices: ServerBlocker.BlockedServices,
            gc: ServerTaskApi, occk: ServerTaskApi, pcck: ServerTaskApi): Props = Props(new Master(blockedServices, gc, occk, pcck))

  class Master(blockedServices: ServerBlocker.BlockedServices,
               gc: ServerTaskApi,
               occk: ServerTaskApi,
               pcck: ServerTaskApi) extends MasterActor {

    import context.dispatcher

    /**
     * Maps a snapshot type to the services it pins. For example, type 2 pins GC, Purge and Delete.
     * Because blockService has no task call for Purge or Delete, those two are only recorded in
     * the store. A type other than 1 or 2 makes Map.apply throw inside receive.
     */
    val snapshotBlockedServices = Map(
      1 -> List(ServerBlocker.GC, ServerBlocker.Purge),
      2 -> List(ServerBlocker.GC, ServerBlocker.Purge, ServerBlocker.Delete)
    )
    /**
     * Read by snapshotServices, which also runs inside future callbacks, so writes are routed
     * through self ? SetSnapshot instead of being assigned from a callback.
     */
    var snapshot: Option[ServerBlocker.Snapshot] = None


    override def receive: Receive = {
      // The reply is completed from the future's callback, so the actor goes on handling other
      // messages while blocking is in flight.
      case m @ BlockServices(services: Seq[ServerBlocker.BlockableService], force) =>
        blockAndStoreServices(services, force).onComplete {
          case Success(_) => m.success(())
          case Failure(t) => m.failure(t)
        }

      case m @ UnblockServices(services: Seq[ServerBlocker.BlockableService]) =>
        unblockAndStoreServices(services).onComplete {
          case Success(_) => m.success(())
          case Failure(t) => m.failure(t)
        }

      // Answers from the field at once, without waiting for any block or unblock that is still
      // running.
      case m: GetSnapshot =>
        m.success(snapshot)

      case m @ ActivateSnapshot(s: ServerBlocker.Snapshot) =>
        activateSnapshot(s).onComplete {
          case Success(_) => m.success(())
          case Failure(t) => m.failure(t)
        }

      case m: DeactivateSnapshot =>
        deactivateSnapshot().onComplete {
          case Success(_) => m.success(())
          case Failure(t) => m.failure(t)
        }

      case m @ SetSnapshot(s: Option[ServerBlocker.Snapshot]) =>
        snapshot = s
        m.success(())

    }

    def activateSnapshot(s: ServerBlocker.Snapshot): Future[Unit] = {
      logger.info("Activate snapshot type {}", s.snapshotType)
      // Only one snapshot may be active; a second activation fails without blocking anything.
      if (snapshot.isDefined) {
        Future.failed(common.error("Snapshot is already activated"))
      } else {
        val servicesToBlock = snapshotBlockedServices(s.snapshotType)
        // Snapshots never force the block, and services already in the store are skipped.
        blockAndStoreServices(servicesToBlock, false).flatMap(_ => {
          self ? SetSnapshot(Some(s))
        })
      }
    }

    def deactivateSnapshot(): Future[Unit] = {
      logger.info("Deactivate snapshot")
      // Deactivating when nothing is active succeeds as a no-op.
      if (snapshot.isEmpty) {
        Future.successful(())
      } else {
        // The type must be read before the snapshot is cleared. Clearing has to come first,
        // because unblockService refuses any service that snapshotServices still lists.
        val servicesToUnblock = snapshotBlockedServices(snapshot.get.snapshotType)
        (self ? SetSnapshot(None)).flatMap(_ => {
          unblockAndStoreServices(servicesToUnblock)
        })
      }
    }

    def blockAndStoreServices(services: Seq[ServerBlocker.BlockableService], force: Boolean): Future[Unit] = {
      // Services already in the store are skipped. For example, if the store holds GC and the
      // request is [GC, FSCK], only FSCK is blocked and then stored.
      val (alreadyBlocked, toBlock) = services.partition(s => blockedServices.getBlockedServices().contains(s))

      logBlockServices(alreadyBlocked, toBlock, force)
      blockServices(toBlock, force)
        .flatMap(_ => setBlockedServices(toBlock))
    }

    def unblockAndStoreServices(services: Seq[ServerBlocker.BlockableService]): Future[Unit] = {
      val (blocked, notBlocked) = services.partition(s => blockedServices.getBlockedServices().contains(s))
      // Services pinned by the active snapshot and services that were never blocked are only
      // logged. The call still succeeds without touching them.
      val (snapshotBlocked, toUnblock) = blocked.partition(s => snapshotServices().contains(s))

      logUnblockServices(toUnblock, snapshotBlocked, notBlocked)
      unblockServices(toUnblock)
        .flatMap(_ => setUnblockedServices(toUnblock))
    }

    private def blockServices(services: Seq[ServerBlocker.BlockableService], force: Boolean): Future[Unit] = {
      // Each outcome becomes a successful pair of service and Either, so Future.sequence waits for
      // every block instead of failing at the first error.
      val actions = for (service <- services) yield blockService(service, force)
        .transform {
          case Success(value) => Success(service, Right(()))
          case Failure(t) => Success(service, Left(t.getMessage))
        }

      Future.sequence(actions).flatMap(results => {
        val (succeeded, failed) = results
          .partition({ case (_, result) => result.isRight })

        val failedServices = failed.map(_._1)
        val failedMessages = failed.map(_._2)
        if (failed.size > 0) {
          logger.info("Cannot block the following service(s): {}. Reason(s): {}", failedServices.mkString(","), failedMessages.mkString(";"))

          // The revert is started but not awaited, and its own failure does not change the result
          // below.
          if (succeeded.size > 0) {
            logger.info("Revert back the blockade on successfully blocked service(s): {}", succeeded.map(_._1).mkString(","))
            unblockServices(succeeded.map(_._1))
          }

          // Because this future fails, setBlockedServices is not reached and the store stays
          // unchanged.
          Future.failed(common.error("Cannot block services because blocking " + failedServices.mkString(",") + " failed"))
        } else {
          Future.successful(())
        }
      })
    }

    /**
     * All unblocks start together. The result fails if any one of them fails.
     */
    private def unblockServices(services: Seq[ServerBlocker.BlockableService]): Future[Unit] = {
      Future.sequence(
        services.map(service => unblockService(service))
      ).map(_ => ())
    }

    /**
     * Any service other than GC or FSCK counts as blocked without a task call.
     */
    private def blockService(service: ServerBlocker.BlockableService, force: Boolean): Future[Unit] = {
      service match {
        case ServerBlocker.GC => gc.block(force)
        case ServerBlocker.FSCK => blockFsck(force)
        case _ => Future.successful(())
      }
    }

    private def unblockService(service: ServerBlocker.BlockableService): Future[Unit] = {
      // Guards the snapshot's services, including during the revert in blockServices.
      if (snapshotServices().contains(service)) {
        Future.failed(common.error("Cannot unblock service because snapshot is active"))
      } else {
        service match {
          case ServerBlocker.GC => gc.unblock()
          case ServerBlocker.FSCK => unblockFsck()
          case _ => Future.successful(())
        }
      }
    }

    private def snapshotServices(): Seq[ServerBlocker.BlockableService] = {
      snapshot
        .map(s => {
          snapshotBlockedServices(s.snapshotType)
        })
        .getOrElse(Seq.empty)
    }

    /**
     * Runs only after every task block has succeeded, so the store lists only services whose block
     * calls completed.
     */
    private def setBlockedServices(services: Seq[ServerBlocker.BlockableService]): Future[Unit] = {
      services.foreach(blockedServices.setBlockedService)
      Future.successful(())
    }

    private def setUnblockedServices(services: Seq[ServerBlocker.BlockableService]): Future[Unit] = {
      services.foreach(blockedServices.setUnblockedService)
      Future.successful(())
    }

    /**
     * Both block calls start at once. For example, if OCCK fails and PCCK succeeds, PCCK is
     * unblocked and the result fails with the OCCK message.
     */
    private def blockFsck(force: Boolean): Future[Unit] = {
      // Block OCCK and PCCK together; if only one of them could be blocked,
      // revert that one and fail

      val o = occk.block(force).transform(toTry => Success(toTry match {
        case Success(value) => true
        case Failure(e) => false
      }))
      val p = pcck.block(force).transform(toTry => Success(toTry match {
        case Success(value) => true
        case Failure(e) => false
      }))
      Future.sequence(List(o, p)).flatMap({
        case List(occkSucceeded, pcckSucceeded) => {
          if (occkSucceeded && pcckSucceeded) {
            Future.successful(())
          } else if (!occkSucceeded && pcckSucceeded) {
            pcck.unblock()
              .flatMap(_ => Future.failed(common.error("FSCK block failed because OCCK is running")))
          } else if (occkSucceeded && !pcckSucceeded) {
            occk.unblock()
              .flatMap(_ => Future.failed(common.error("FSCK block failed because PCCK is running")))
          } else {
            // Both failed, so there is nothing to revert.
            Future.failed(common.error("FSCK block failed"))
          }
        }
      })
    }

    private def unblockFsck(): Future[Unit] = {
      // Both unblocks start together; a failure in either fails the result.
      Future.sequence(List(occk.unblock(), pcck.unblock()))
        .map(_ => ())
    }

    /**
     * The parts are joined with "." and the force flag is always included, so the log line is
     * never empty.
     */
    private def logBlockServices(alreadyBlocked: Seq[ServerBlocker.BlockableService], toBlock: Seq[ServerBlocker.BlockableService], force: Boolean): Unit = {
      val messages = ListBuffer[String]()

      if (!toBlock.isEmpty) {
        messages.addOne("Try to block service(s): " + toBlock.map(_.toString).mkString(","))
      }
      if (!alreadyBlocked.isEmpty) {
        messages.addOne("Already blocked service(s): " + alreadyBlocked.map(_.toString).mkString(","))
      }
      messages.addOne("Force: " + force)

      logger.info(messages.mkString("."))
    }

    /**
     * With all three lists empty the logged message is an empty string.
     */
    private def logUnblockServices(toUnblock: Seq[ServerBlocker.BlockableService], snapshotBlocked: Seq[ServerBlocker.BlockableService], notBlocked: Seq[ServerBlocker.BlockableService]): Unit = {
      val messages = ListBuffer[String]()

      if (toUnblock.size > 0) {
        messages.addOne("Unblock services: " + toUnblock.mkString(","))
      }
      if (snapshotBlocked.size > 0) {
        messages.addOne("Blocked from snapshot (cannot unblock): " + snapshotBlocked.mkString(","))
      }
      if (notBlocked.size > 0) {
        messages.addOne("Not blocked: " + notBlocked.mkString(","))
      }

      logger.info(messages.mkString("."))
    }
  }

}

/**
 * The facade holds no state of its own. Every call is a single message to the Master actor, and
 * the returned future completes when the actor replies.
 */
class ServerBlockerService(ref: org.apache.pekko.actor.ActorRef, blockedServices: ServerBlocker.BlockedServices) extends ServerBlockerApi {

  /**
   * A single service is wrapped in a one-element Seq, so it follows the same partition, block and
   * revert path as a batch.
   */
  override def blockService(service: ServerBlocker.BlockableService, force: Boolean): Future[Unit] = {
    ref ? ServerBlockerService.BlockServices(Seq(service), force)
  }

  override def unblockService(service: ServerBlocker.BlockableService): Future[Unit] = {
    ref ? ServerBlockerService.UnblockServices(Seq(service))
  }

  override def blockServices(services: Seq[ServerBlocker.BlockableService], force: Boolean): Future[Unit] = {
    ref ? ServerBlockerService.BlockServices(services, force)
  }

  override def unblockServices(services: Seq[ServerBlocker.BlockableService]): Future[Unit] = {
    ref ? ServerBlockerService.UnblockServices(services)
  }

  override def activateSnapshot(snapshot: ServerBlocker.Snapshot): Future[Unit] = {
    ref ? ServerBlockerService.ActivateSnapshot(snapshot)
  }

  override def deactivateSnapshot(): Future[Unit] = {
    ref ? ServerBlockerService.DeactivateSnapshot()
  }

  override def getSnapshot(): Future[Option[ServerBlocker.Snapshot]] = {
    ref ? ServerBlockerService.GetSnapshot()
  }

}
