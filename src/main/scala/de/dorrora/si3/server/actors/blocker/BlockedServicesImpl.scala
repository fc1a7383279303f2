/*
 * Tracks which services are currently blocked, for use across threads: reads take the volatile
 * immutable set directly, while additions and removals are serialized.
 */
package de.dorrora.si3.server.actors.blocker

import de.dorrora.si3.connector.api.utils

class BlockedServicesImpl extends utils.ServerBlocker.BlockedServices {
  @volatile private var services: Set[utils.ServerBlocker.BlockableService] = Set.empty[utils.ServerBlocker.BlockableService]

  override def isServiceBlocked(service: utils.ServerBlocker.BlockableService): Boolean = getBlockedServices().contains(service)

  override def getBlockedServices(): List[utils.ServerBlocker.BlockableService] = services.toList

  /**
   * The lock stops concurrent read-modify-write updates from losing each other; adding an already
   * blocked service leaves the set as it is.
   */
  override def setBlockedService(service: utils.ServerBlocker.BlockableService): Unit = synchronized {
    services = services + service
  }

  override def setUnblockedService(service: utils.ServerBlocker.BlockableService): Unit = synchronized {
    services = services - service
  }
}
