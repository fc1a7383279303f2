/*
 * Wires an S3-backed connector by building a disk connector first and wrapping each disk component
 * in an S3 counterpart that shares one actor reference. The factory's create call builds the disk
 * container from the same trackers, counter, lock and progress logger, then passes each disk part
 * into its S3 wrapper. The resulting case class exposes these wrappers through the
 * ConnectorContainer contract. Directory size is the only member handed straight to the disk
 * container.
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.connector.api.page.{PageContentLoader, PageCounter, PageFilesTracker, PageModifier, PageTrack}
import de.dorrora.si3.connector.api.obj.{ObjectAppender, ObjectLoader, ObjectLock, ObjectReader, ObjectsTrack}
import de.dorrora.si3.connector.api.utils.{DirSize, FileBrowser, TrashService, UserDefinedKeysManager}
import de.dorrora.si3.connector.api.encryption.Encryption
import de.dorrora.si3.connector.api._
import de.dorrora.si3.connector.disk.DiskConnectorContainer
import de.dorrora.si3.connector.disk.page.DiskAsyncPageModifier
import de.dorrora.si3.connector.s3.`object`._
import de.dorrora.si3.connector.s3.page._
import org.apache.pekko.actor.ActorRef

import scala.concurrent.ExecutionContext

case class S3ConnectorContainer(
                                 disk: DiskConnectorContainer,
                                 pageAppenders: S3PageAppenders.Factory,
                                 bodyReader: S3PageBodyChannel.Factory,
                                 contentLoader: PageContentLoader,
                                 pageModifier: PageModifier,
                                 trashService: TrashService,
                                 userDefinedKeysManager: UserDefinedKeysManager,
                                 pageIterator: PageIterator,
                                 objectLoader: ObjectLoader,
                                 objectAppender: ObjectAppender.Factory,
                                 pageHashReader: S3PageHashReader,
                                 objectReader: ObjectReader.Factory,
                                 fileBrowser: FileBrowser
                               ) extends ConnectorContainer {
  /**
   * No S3 variant is built for directory size, so the value always comes from the wrapped disk
   * container.
   */
  override def dirSize: DirSize = disk.dirSize
}

object S3ConnectorContainer {
  /**
   * Every S3 component built in create receives s3ref; the implicit config and execution context
   * are in scope for those constructors.
   */
  class Factory(val s3ref: ActorRef,
                diskFactory: DiskConnectorContainer.Factory,
                encrypt: Encryption.Factory)
               (implicit conf: RepoConfig, ec: ExecutionContext) extends ConnectorContainer.Factory {

    override def create(counter: PageCounter,
                        pageTrack: PageTrack,
                        objectTrack: ObjectsTrack,
                        objectLock: ObjectLock,
                        pagesProgressLogger: PageFilesTracker.ProgressLogger): S3ConnectorContainer = {

      // Built before anything else because every S3 component below takes a disk component as its
      // second argument.
      val disk: DiskConnectorContainer =
        diskFactory.create(counter, pageTrack, objectTrack, objectLock, pagesProgressLogger)

      // Held in a val because the same factory instance goes both into the container and into the
      // page modifier.
      val pageAppenderFactory = new S3PageAppenders.Factory(s3ref, disk.pageAppenders)

      // This instance is the one handed to the page modifier; the container's trashService field
      // is given a separate S3PurgeTrash built with the same arguments.
      val trashService = new S3PurgeTrash(s3ref, pageTrack, objectTrack, objectLock, disk.trashService)
      val pageBodyReader = new S3PageBodyChannel.Factory(s3ref, disk.bodyReader)

      // Created once and shared by the container, the page hash reader and the page modifier, so
      // all three use the same loader instance.
      val contentLoader = new S3PageContentLoader.Factory(
        s3ref,
        disk.contentLoader
      ).create()

      S3ConnectorContainer(
        disk = disk,
        pageAppenders = pageAppenderFactory,
        bodyReader = pageBodyReader,
        contentLoader = contentLoader,
        pageIterator = new S3PageIterator(s3ref, disk.pageIterator),
        objectLoader = new S3ObjectLoader(s3ref, disk.objectLoader),
        objectAppender = new S3ObjectAppender.Factory(s3ref, disk.objectAppender),
        objectReader = new S3ObjectReader.Factory(s3ref, disk.objectReader),
        pageHashReader = new S3PageHashReader(contentLoader, disk.pageHashReader),
        fileBrowser = new S3FileBrowser(s3ref),
        // the modifier works on the S3 loaders and appenders built above
        pageModifier = new DiskAsyncPageModifier(
          contentLoader,
          pageAppenderFactory,
          trashService,
          pageBodyReader,
          encrypt,
          pageTrack
        ),
        trashService = new S3PurgeTrash(s3ref, pageTrack, objectTrack, objectLock, disk.trashService),
        userDefinedKeysManager = new S3UserDefinedKeysManager(s3ref, disk.userDefinedKeysManager)
      )
    }
  }
}
