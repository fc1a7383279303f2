/*
 * Rewrites stored pages through the page modifier, either for every page the iterator yields or
 * for a single id. The class only forwards to the private companion object along with its loader
 * and modifier. Each existing page with at least one chunk is loaded, and every chunk is passed to
 * updateAndRemove with the page's body path from the configuration. Failures are logged and
 * retried once per page, and they are never rethrown.
 */
package de.dorrora.si3.connector.disk.page

import de.dorrora.si3.common.Logging
import de.dorrora.si3.connector.api.page.{ PageContentLoader, PageModifier, PageUpdater }
import de.dorrora.si3.connector.api.{ PageIterator, RepoConfig }

class DiskPageUpdater(loader: PageContentLoader, pageModifier: PageModifier) extends PageUpdater {

  def updateStore(iterator: PageIterator)(implicit conf: RepoConfig): Unit = {
    DiskPageUpdater.updateStore(loader, iterator, pageModifier)
  }

  def extraStoreCheck(iterator: PageIterator)(implicit conf: RepoConfig): Unit = {
    DiskPageUpdater.extraStoreCheck(loader, iterator, pageModifier)
  }

  def updateSingle(pageId: Int)(implicit conf: RepoConfig): Unit = {
    DiskPageUpdater.updateSingle(loader, pageId, pageModifier)
  }
}

private object DiskPageUpdater extends Logging {

  def updateStore(loader: PageContentLoader, iterator: PageIterator, pageModifier: PageModifier)(implicit conf: RepoConfig): Unit = {
    val pages = iterator.get(-1)
    for (pageId <- pages) {
      updateSingle(loader, pageId, pageModifier)
    }
  }

  /**
   * Probes only the smallest page id. If it exists and its content has chunks, a full updateStore
   * runs; if it is absent, has no chunks or fails to load, nothing is updated. E.g. for pages {7,
   * 3, 9}, only page 3 decides.
   */
  def extraStoreCheck(loader: PageContentLoader, iterator: PageIterator, pageModifier: PageModifier)(implicit conf: RepoConfig): Unit = {
    val pageIterator = iterator.get(-1)
    if (pageIterator.nonEmpty) {
      val pageToCheck = pageIterator.min

      if (loader.hasPage(pageToCheck)) {
        try {
          val pgc = loader.load(pageToCheck)
          if (pgc.chunks.nonEmpty) {
            logger.warn("Started pages update. It may take some time...")
            updateStore(loader, iterator, pageModifier)
          }
        } catch {
          case t: Throwable ⇒
            logger.error("Unexpected error during page p:{} content loading. Error: {}. Skipping...", pageToCheck, t.getMessage)
        }
      }
    }
  }

  private def loadAndUpdate(pageId: Int, loader: PageContentLoader, pageModifier: PageModifier)(implicit conf: RepoConfig): Unit = {
    val pgc = loader.load(pageId)
    // Pages whose content lists no chunks are skipped without calling the modifier.
    if (pgc.chunks.nonEmpty) {
      pageModifier.updateAndRemove(pageId,
        pgc.chunks.map(chunk => (chunk, conf.pageBodyPath(pageId).toString)),
        null, null, oldPagesFix = true)
      logger.info("Page {} updated successfully", pageId)
    }
  }

  /**
   * Pages the loader does not report are skipped. The second attempt reloads the content from
   * scratch, and a second failure is only logged.
   */
  def updateSingle(loader: PageContentLoader, pageId: Int, pageModifier: PageModifier)(implicit conf: RepoConfig): Unit = {
    if (loader.hasPage(pageId)) {
      try {
        loadAndUpdate(pageId, loader, pageModifier)
      } catch {
        case t: Throwable ⇒
          logger.error("Can not update page {}. Error: {}", pageId, t.getMessage)
          try {
            logger.warn("Second attempt to update page {}", pageId)
            loadAndUpdate(pageId, loader, pageModifier)
          } catch {
            case t: Throwable ⇒
              logger.error("Can not update page {}. Error: {}", pageId, t.getMessage)
          }
      }
    }
  }
}
