/*
 * Assembles the disk-backed implementations of the connector components into one immutable
 * container. Factory.create builds every component on each call and hands several instances to
 * more than one consumer: the content loader, page appender factory, body channel factory and
 * trash service sit in the container and are also passed to the page modifier. Among the built
 * components, only the page modifier receives the page lock. The implicit RepoConfig and
 * ExecutionContext come from the factory's constructor.
 */
package de.dorrora.si3.connector.disk

import de.dorrora.si3.connector.api.encryption.Encryption
import de.dorrora.si3.connector.api.obj.{ObjectLock, ObjectsTrack}
import de.dorrora.si3.connector.api.page.{PageCounter, PageFilesTracker, PageLock, PageTrack}
import de.dorrora.si3.connector.api.utils.{DirSize, FileBrowser, TrashService}
import de.dorrora.si3.connector.api.{ConnectorContainer, RepoConfig}
import de.dorrora.si3.connector.disk.obj.{DiskObjectAppender, DiskObjectLoader, DiskObjectReader}
import de.dorrora.si3.connector.disk.page._
import de.dorrora.si3.connector.disk.utils.{AllocateDirSize, DiskFileBrowser, DiskPurgeTrash, DiskUserDefinedKeysManager}

import scala.concurrent.ExecutionContext

object DiskConnectorContainer {
	/**
	 * pageLock is the lock the page readers wait on; the page modifier holds it while it swaps a
	 * page's files.
	 */
	class Factory(encrypt : Encryption.Factory, pageLock : PageLock.Impl = new PageLock.Impl)(implicit conf : RepoConfig, ex : ExecutionContext) extends ConnectorContainer.Factory {
		override def create(counter : PageCounter, pageTrack : PageTrack, objectTrack : ObjectsTrack, objectLock : ObjectLock, pagesProgressLogger : PageFilesTracker.ProgressLogger) : DiskConnectorContainer = {
			val contentLoader = new DiskPageContentLoader()
			val bodyReader = new DiskPageBodyChannel.Factory()
			// The pass hash is read once, when create runs, and given to the appender factory,
			// while the page modifier gets the whole encryption factory.
			val pageAppenderFactory = new DiskPageAppenders.Factory(encrypt.currentPassHash)
			// The trash service works on the page track, object track and object lock passed to
			// create, and the same instance also goes to the object appender and the page
			// modifier.
			val trashService = new DiskPurgeTrash(pageTrack, objectTrack, objectLock)
			val keysManager = new DiskUserDefinedKeysManager()
			val fileBrowser = new DiskFileBrowser(using conf)

			DiskConnectorContainer(
				objectAppender = new DiskObjectAppender.Factory(trashService),
				objectReader = new DiskObjectReader.Factory(),
				objectLoader = new DiskObjectLoader(),
				pageAppenders = pageAppenderFactory,
				bodyReader = bodyReader,
				contentLoader = contentLoader,
				pageModifier = new DiskPageModifier(contentLoader, pageAppenderFactory, trashService, bodyReader, encrypt, pageTrack, pageLock),
				pageIterator = new DiskPageIterator(pagesProgressLogger),
				trashService = trashService,
				userDefinedKeysManager = keysManager,
				pageHashReader = new DiskPageHashReader(),
				dirSize = AllocateDirSize(),
				fileBrowser = fileBrowser
			)
		}
	}
}

/**
 * Holds the instances built by Factory.create, so the same object is reached through a field and
 * through the page modifier.
 */
case class DiskConnectorContainer(
                                   objectAppender : DiskObjectAppender.Factory,
                                   objectReader : DiskObjectReader.Factory,
                                   objectLoader : DiskObjectLoader,
                                   pageAppenders : DiskPageAppenders.Factory,
                                   bodyReader : DiskPageBodyChannel.Factory,
                                   contentLoader : DiskPageContentLoader,
                                   pageModifier : DiskPageModifier,
                                   pageIterator : DiskPageIterator,
                                   trashService : TrashService,
                                   userDefinedKeysManager : DiskUserDefinedKeysManager,
                                   pageHashReader : DiskPageHashReader,
                                   dirSize : DirSize,
                                   fileBrowser : FileBrowser
                                 ) extends ConnectorContainer
