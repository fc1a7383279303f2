package de.dorrora.si3.connector.s3.page

import org.apache.pekko.actor.Props
import de.dorrora.si3.connector.api.page.PageCounter
import de.dorrora.si3.connector.api.utils.ServerBlocker
import de.dorrora.si3.connector.s3.{S3, S3ConnectorConfig}
import de.dorrora.si3.connector.api.page.PageFilesTracker

object S3Pages {
  def props(
      conf: S3ConnectorConfig,
      s3: S3,
      pgCounter: PageCounter,
      blockedServices: ServerBlocker.BlockedServices,
      pagesProgressLogger: PageFilesTracker.ProgressLogger
  ): Props =
    // The by-name creator runs again on every actor start or restart, building a fresh Master each
    // time.
    Props(new S3Pages.Master(conf, s3, pgCounter, blockedServices, pagesProgressLogger))
}
