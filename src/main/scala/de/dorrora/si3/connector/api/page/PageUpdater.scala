package de.dorrora.si3.connector.api.page

import de.dorrora.si3.connector.api.{PageIterator, RepoConfig}

/**
 * updateStore both writes pages and deletes stale ones; extraStoreCheck only deletes, updateSingle
 * only writes one page.
 */
trait PageUpdater:
  /**
   * updates or adds all pages from iterator to store. Deletes no longer occurring pages from store
   */
  def updateStore(iterator: PageIterator)(implicit conf: RepoConfig): Unit
  /**
   * Find no longer occurring pages and delete them from store
   */
  def extraStoreCheck(iterator: PageIterator)(implicit conf: RepoConfig): Unit
  /**
   * Adds or updates a single page to store
   */
  def updateSingle(pageId: Int)(implicit conf: RepoConfig): Unit
