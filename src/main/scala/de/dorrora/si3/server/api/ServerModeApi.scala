/*
 * Declares one call that asynchronously yields a ServerCoordinatorApi or None.
 */
package de.dorrora.si3.server.api

import scala.concurrent.Future

trait ServerModeApi {
    def getServerCoordinator(): Future[Option[ServerCoordinatorApi]]
}
