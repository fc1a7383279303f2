/*
 * Builds the Azure Blob storage connector by layering Azure-backed components over a disk
 * connector container. The factory first creates the disk container from the tracking and locking
 * objects it is given. It then wraps most disk components in an Azure counterpart that also
 * receives the shared Azure actor reference. The resulting case class carries these components,
 * plus the disk container itself, as a ConnectorContainer.
 */
package de.dorrora.si3.connector.azureblob

import de.dorrora.si3.connector.api.encryption.Encryption
import de.dorrora.si3.connector.api.obj.{ObjectAppender, ObjectLoader, ObjectLock, ObjectReader, ObjectsTrack}
import de.dorrora.si3.connector.api.page.{PageContentLoader, PageCounter, PageFilesTracker, PageHashReader, PageModifier, PageTrack}
import de.dorrora.si3.connector.api.utils.{DirSize, FileBrowser, TrashService, UserDefinedKeysManager}
import de.dorrora.si3.connector.api.{ConnectorContainer, PageIterator, RepoConfig}
import de.dorrora.si3.connector.azureblob.`object`.{AzureBlobObjectAppender, AzureBlobObjectLoader, AzureBlobObjectReader}
import de.dorrora.si3.connector.azureblob.page.{AzureBlobPageAppenders, AzureBlobPageBodyChannel, AzureBlobPageContentLoader, AzureBlobPageIterator, AzurePageHashReader}
import de.dorrora.si3.connector.disk.DiskConnectorContainer
import de.dorrora.si3.connector.disk.page.DiskAsyncPageModifier
import org.apache.pekko.actor.ActorRef

import scala.concurrent.ExecutionContext

/**
 * Plain holder of wired components; all construction and wiring happens in Factory.create, so new
 * fields must be supplied there too.
 */
case class AzureBlobConnectorContainer(
  disk:                  DiskConnectorContainer,
  pageAppenders:         AzureBlobPageAppenders.Factory,
  bodyReader:            AzureBlobPageBodyChannel.Factory,
  contentLoader:         PageContentLoader,
  pageModifier:          PageModifier,
  trashService:          TrashService,
  userDefinedKeysManager: UserDefinedKeysManager,
  pageIterator:          PageIterator,
  objectLoader:          ObjectLoader,
  objectAppender:        ObjectAppender.Factory,
  pageHashReader:        PageHashReader,
  objectReader:          ObjectReader.Factory,
  fileBrowser:           FileBrowser,
) extends ConnectorContainer {
  override def dirSize: DirSize = disk.dirSize // TODO Get non local dirsize
}

object AzureBlobConnectorContainer {

  /**
   * Holds what every created container shares: the Azure actor reference, the disk factory and the
   * encryption factory, plus the implicit repo config and execution context.
   */
  class Factory(val azureBlobRef: ActorRef, diskFactory: DiskConnectorContainer.Factory, encrypt: Encryption.Factory)
               (implicit conf: RepoConfig, ec: ExecutionContext)
    extends ConnectorContainer.Factory
  {
    /**
     * Each call builds a fresh disk container and a fresh set of Azure wrappers around the given
     * counter, trackers, lock and progress logger.
     */
    override def create(
      counter: PageCounter,
      pageTrack: PageTrack,
      objectTrack: ObjectsTrack,
      objectLock: ObjectLock,
      pagesProgressLogger: PageFilesTracker.ProgressLogger
    ): AzureBlobConnectorContainer = {

      // Created first because almost every Azure component below is handed the matching component
      // of this disk container.
      val disk = diskFactory.create(counter, pageTrack, objectTrack, objectLock, pagesProgressLogger)

      val pageAppenderFactory = new AzureBlobPageAppenders.Factory(azureBlobRef, disk.pageAppenders)

      val trashService = new AzureBlobPurgeTrash(azureBlobRef, pageTrack, objectTrack, objectLock, disk.trashService)
      val pageBodyReader = new AzureBlobPageBodyChannel.Factory(azureBlobRef, disk.bodyReader)
      // Unlike the other factories this one is resolved immediately, so a single content loader
      // instance is shared by the hash reader and the page modifier.
      val contentLoader = new AzureBlobPageContentLoader.Factory(azureBlobRef, disk.contentLoader).create()
      val pageIterator = new AzureBlobPageIterator(azureBlobRef, disk.pageIterator)
      val objectLoader = new AzureBlobObjectLoader(azureBlobRef, disk.objectLoader)
      val objectAppender = new AzureBlobObjectAppender.Factory(azureBlobRef, disk.objectAppender)
      val objectReader = new AzureBlobObjectReader.Factory(azureBlobRef, disk.objectReader)
      // Takes the Azure content loader rather than the actor reference, together with the disk
      // hash reader.
      val hashReader = new AzurePageHashReader(contentLoader, disk.pageHashReader)
      // Has no disk counterpart and depends only on the Azure actor reference.
      val fileBrowser = new AzureBlobFileBrowser(azureBlobRef)

      // The page modifier reuses the disk async implementation, but is wired with the Azure
      // loader, appenders, trash service and body reader, plus the encryption factory.
      AzureBlobConnectorContainer(
        disk,
        pageAppenderFactory,
        pageBodyReader,
        contentLoader,
        new DiskAsyncPageModifier(contentLoader, pageAppenderFactory, trashService, pageBodyReader, encrypt, pageTrack),
        new AzureBlobPurgeTrash(azureBlobRef, pageTrack, objectTrack, objectLock, disk.trashService),
        new AzureBlobUserDefinedKeysManager(azureBlobRef, disk.userDefinedKeysManager),
        pageIterator,
        objectLoader,
        objectAppender,
        hashReader,
        objectReader,
        fileBrowser
      )
    }
  }
}
