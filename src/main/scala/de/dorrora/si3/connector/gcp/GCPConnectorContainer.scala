/*
 * Assembles the GCP connector container by first building a full disk container and then wrapping
 * most of its services in GCP counterparts, each given the same actor ref plus the matching disk
 * service. The case class only holds these parts. Directory size is answered by the disk
 * container. One GCP content loader instance is shared by the hash reader, the page modifier and
 * the container.
 */
package de.dorrora.si3.connector.gcp

import de.dorrora.si3.connector.api.*
import de.dorrora.si3.connector.api.encryption.Encryption
import de.dorrora.si3.connector.api.obj.*
import de.dorrora.si3.connector.api.page.*
import de.dorrora.si3.connector.api.utils.*
import de.dorrora.si3.connector.disk.DiskConnectorContainer
import de.dorrora.si3.connector.disk.page.DiskPageModifier
import de.dorrora.si3.connector.gcp.`object`.{GCPObjectAppender, GCPObjectLoader, GCPObjectReader}
import de.dorrora.si3.connector.gcp.page.*
import org.apache.pekko.actor.ActorRef

import scala.concurrent.ExecutionContext

case class GCPConnectorContainer(
  disk: DiskConnectorContainer,
  pageAppenders: GCPPageAppenders.Factory,
  bodyReader: GCPPageBodyChannel.Factory,
  contentLoader: PageContentLoader,
  pageModifier: PageModifier,
  trashService: TrashService,
  userDefinedKeysManager: UserDefinedKeysManager,
  pageIterator: PageIterator,
  objectLoader: ObjectLoader,
  objectAppender: ObjectAppender.Factory,
  pageHashReader: PageHashReader,
  objectReader: ObjectReader.Factory,
  fileBrowser: FileBrowser
) extends ConnectorContainer:
  /**
   * Size comes from the wrapped disk container alone; no GCP call is made.
   */
  override def dirSize: DirSize = disk.dirSize


object GCPConnectorContainer:
  /**
   * gcpRef goes to every GCP wrapper; RepoConfig and ExecutionContext come from the caller's given
   * scope.
   */
  class Factory(
    val gcpRef: ActorRef,
    diskFactory: DiskConnectorContainer.Factory,
    encrypt: Encryption.Factory,
  )(using conf: RepoConfig, ec: ExecutionContext) extends ConnectorContainer.Factory:
    override def create(
      counter: PageCounter,
      pageTrack: PageTrack,
      objectTrack: ObjectsTrack,
      objectLock: ObjectLock,
      pagesProgressLogger: PageFilesTracker.ProgressLogger
    ): GCPConnectorContainer = {
      // Must run first, since each wrapper below except the file browser takes its disk
      // counterpart as an argument.
      val disk = diskFactory.create(counter, pageTrack, objectTrack, objectLock, pagesProgressLogger)
      val pageAppender  = GCPPageAppenders.Factory(gcpRef, disk.pageAppenders)
      val trashService = new GCPPurgeTrash(gcpRef, pageTrack, objectTrack, objectLock, disk.trashService)
      val pageBodyReader = GCPPageBodyChannel.Factory(gcpRef, disk.bodyReader)
      val contentLoaderFactory = GCPPageContentLoader.Factory(gcpRef, disk.contentLoader)
      // Created once so the same loader instance reaches the hash reader, page modifier and
      // container.
      val contentLoader = contentLoaderFactory.create()
      val pageIterator = new GCPPageIterator(gcpRef, disk.pageIterator)
      val objectLoader = new GCPObjectLoader(gcpRef, disk.objectLoader)
      val objectAppender = new GCPObjectAppender.Factory(gcpRef, disk.objectAppender)
      val objectReader = new GCPObjectReader.Factory(gcpRef, disk.objectReader)
      val pageHashReader = GCPPageHashReader(contentLoader, disk.pageHashReader)
      // Unlike the other parts, the file browser gets no disk counterpart.
      val fileBrowser = GCPFileBrowser(gcpRef)

      GCPConnectorContainer(
        disk = disk,
        pageAppenders = pageAppender,
        bodyReader = pageBodyReader,
        contentLoader = contentLoader,
        pageModifier = new DiskPageModifier(contentLoader, pageAppender, trashService, pageBodyReader, encrypt, pageTrack),
        trashService = GCPPurgeTrash(gcpRef, pageTrack, objectTrack, objectLock, disk.trashService),
        userDefinedKeysManager = GCPUserDefinedKeysManager(gcpRef, disk.userDefinedKeysManager),
        pageIterator = pageIterator,
        objectLoader = objectLoader,
        objectAppender = objectAppender,
        pageHashReader = pageHashReader,
        objectReader = objectReader,
        fileBrowser = fileBrowser
      )
    }
