/*
 * Declares the service container for pages and objects: an abstract trait of getters, plus a
 * companion Factory that builds one container from a page counter, page and object tracks, an
 * object lock and a page progress logger.
 */
package de.dorrora.si3.connector.api

import de.dorrora.si3.connector.api.obj.{ObjectAppender, ObjectLoader, ObjectLock, ObjectReader, ObjectsTrack}
import de.dorrora.si3.connector.api.page.{PageAppenders, PageBodyChannel, PageContentLoader, PageCounter, PageHashReader, PageModifier, PageTrack}
import de.dorrora.si3.connector.api.page.PageFilesTracker.ProgressLogger
import de.dorrora.si3.connector.api.utils.{DirSize, FileBrowser, TrashService, UserDefinedKeysManager}

/**
 * holds instances of all page/object-services and provides getters for it
 */
trait ConnectorContainer {

  /**
   * Appenders, readers and body channels are handed out as factories, while loaders, the modifier,
   * the iterator and the utilities come back as ready instances.
   */
  def objectAppender: ObjectAppender.Factory

  def objectReader: ObjectReader.Factory

  def objectLoader: ObjectLoader

  def pageAppenders: PageAppenders.Factory

  def bodyReader: PageBodyChannel.Factory

  def contentLoader: PageContentLoader

  def pageModifier: PageModifier

  def pageIterator: PageIterator

  def trashService: TrashService

  def userDefinedKeysManager: UserDefinedKeysManager

  def pageHashReader: PageHashReader

  def dirSize: DirSize

  def fileBrowser: FileBrowser

}

object ConnectorContainer{
  trait Factory {

    def create(counter: PageCounter, pageTrack: PageTrack, objectTrack: ObjectsTrack, objectLock: ObjectLock, pagesProgressLogger: ProgressLogger): ConnectorContainer

  }
}
