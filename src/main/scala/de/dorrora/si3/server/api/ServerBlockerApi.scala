/*
 * Declares asynchronous blocking and unblocking of BlockableService values, singly or as a Seq,
 * with a force flag only when blocking, plus activating, deactivating and reading an optional
 * Snapshot.
 */
package de.dorrora.si3.server.api

import de.dorrora.si3.connector.api.utils.ServerBlocker.{BlockableService, Snapshot}

import scala.concurrent.Future

trait ServerBlockerApi {
    def blockService(service: BlockableService, force: Boolean): Future[Unit]
    def unblockService(service: BlockableService): Future[Unit]
    def blockServices(services: Seq[BlockableService], force: Boolean): Future[Unit]
    def unblockServices(services: Seq[BlockableService]): Future[Unit]
    def activateSnapshot(snapshot: Snapshot): Future[Unit]
    def deactivateSnapshot(): Future[Unit]
    def getSnapshot(): Future[Option[Snapshot]]
}
