package de.dorrora.si3.connector.api.utils

import de.dorrora.si3.common.{Errors, error}

import scala.concurrent.Future

object ServerBlocker {

  case class Snapshot(snapshotType: Int)

  /**
   * A service that can be blocked.
   */
  sealed trait BlockableService
  case object GC extends BlockableService
  case object FSCK extends BlockableService
  case object Delete extends BlockableService
  case object Purge extends BlockableService
  case object Backup extends BlockableService
  case object Restore extends BlockableService
  case object Upload extends BlockableService

  /**
   * Contains the currently blocked services as a List.
   */
  trait BlockedServices {
    def getBlockedServices(): List[BlockableService]

    def isServiceBlocked(service: BlockableService): Boolean
    def setBlockedService(service: BlockableService): Unit
    def setUnblockedService(service: BlockableService): Unit
  }

  /**
   * execute block on non blocked services.
   * @return
   *         Returns a failed future if the given service is currently blocked, else the result of the callback.
   */
  def allowed[T](service: BlockableService)(cb: () => Future[T])(implicit blockedServices: BlockedServices): Future[T] = {
    // Checked once before cb runs; blocking the service later does not stop a callback already
    // started.
    val block = blockedServices.getBlockedServices().contains(service)

    // When blocked, cb is never invoked, so none of its side effects run; the caller only gets the
    // failed future.
    if (block) Future.failed(error("Service is blocked", Errors.ServiceBlocked))
    else {
      // An exception thrown directly by cb escapes here rather than becoming a failed future.
      cb()
    }
  }
}
