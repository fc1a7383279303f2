/*
 * Lays out where the Azure Blob connector keeps its data inside a container and wires up its
 * actors and factories. Default turns the configured prefix into a store root ending in "/" (or
 * empty) and builds every page, trash, object and run-state key from that root, so all keys of one
 * store share it. The companion object builds Props for the master actor and the connector
 * factory, and picks an active or inactive service API by the factory's runtime type. unwrapError
 * removes CompletionException layers from async client failures.
 */
package de.dorrora.si3.connector.azureblob

import com.azure.storage.blob.BlobServiceAsyncClient
import de.dorrora.si3.connector.api.ConnectorContainer.Factory
import de.dorrora.si3.connector.api.kernel.SepKernelApi
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.disk.DiskConnectorContainer
import de.dorrora.si3.server.api.{ AzureBlobApi, AzureBlobOptions }
import de.dorrora.si3.connector.api.page.{ PageCounter, PageFilesTracker }
import de.dorrora.si3.connector.api.obj.{ ObjectLock, ObjectsTrack }
import de.dorrora.si3.connector.api.page.PageTrack
import de.dorrora.si3.connector.api.utils.ServerBlocker.BlockedServices
import de.dorrora.si3.connector.api.encryption.Encryption
import org.apache.pekko.actor.{ ActorRef, Props }

import scala.concurrent.ExecutionContext
import java.util.concurrent.CompletionException

object AzureBlob {

  case class Default(
      client: BlobServiceAsyncClient,
      conf: AzureBlobConfig
  ) extends AzureBlob:

    override def opts: AzureBlobOptions = conf.opts

    /**
     * An empty prefix stays empty, so keys start at the container root; "tenant" becomes "tenant/"
     * and "tenant/" is kept as is. With "a/", pageBodyKey(7) gives "a/pages/7.pg".
     */
    private val prefix: String = if conf.opts.prefix.endsWith("/") || conf.opts.prefix.isEmpty() then
      conf.opts.prefix
    else
      conf.opts.prefix + "/"

    override def storePrefix: String = prefix

    override def pagePrefix: String = s"${storePrefix}pages/"

    override def pageBodyKey(pageId: Int): String = s"$pagePrefix$pageId.pg"

    override def pageContentKey(pageId: Int): String = s"$pagePrefix$pageId.pgc"

    override def pageTrashPrefix: String = s"${storePrefix}page-trash/"

    /** generate the path/key in trash for a given page with the page-id (and its corresponding files)
      * @param pageId
      * @param suffix
      * @param isCorrupted
      * @return
      *   the generated key
      */
    override def pageTrashKey(
        pageId: Int,
        suffix: String,
        when: Long,
        isCorrupted: Boolean
    ): String = if isCorrupted then s"$pageTrashPrefix$pageId.$suffix.corrupted.$when"
    else s"$pageTrashPrefix$pageId.$suffix.$when"

    override def lastRunConfKey: String = s"${storePrefix}last-run.conf"

    override def userDefinedKeysFile: String = s"${storePrefix}user-defined-keys.si3"

    override def objectKey(id: String): String = s"$objectsPrefix$id"

    override def rawObjectKey(id: String): String = s"$rawObjectPrefix$id"

    override def rawObjectPrefix: String = s"${objectsPrefix}raw/"

    override def objectsPrefix: String = s"${storePrefix}objects/"

    /**
     * This val is set when the object is built, and storePrefix reads prefix, so it must stay
     * below prefix; placed above it, it would be built from a prefix that is still null.
     */
    override val objectTrashPrefix: String = s"${storePrefix}object-trash/"

    /** generate a path for the object inside the trash directory
      *
      * @param id
      *   of object
      * @return
      *   the generated path
      */
    override def objectTrashKey(id: String, when: Long): String = s"$objectTrashPrefix$id.$when"

    override def stripPrefix(key: String, prefix: String): String = ""

  end Default

  /**
   * Only an AzureBlobConnectorContainer.Factory gives a live service bound to its actor; any other
   * factory gets the inactive AzureBlobOff.
   */
  def serviceFrom(fact: Factory): AzureBlobApi = fact match
    case f: AzureBlobConnectorContainer.Factory => new AzureBlobService.AzureBlobOn(f.azureBlobRef)
    case _ => AzureBlobService.AzureBlobOff

  def props(
      pgCounter: PageCounter,
      pageTrack: PageTrack,
      objectTrack: ObjectsTrack,
      objectLock: ObjectLock,
      kernel: SepKernelApi,
      blockedServices: BlockedServices,
      pagesProgressLogger: PageFilesTracker.ProgressLogger
  )(using conf: AzureBlobConnectorConfig): Props =
    // Props gets the constructor by name, so the Master is only built when the actor is started,
    // with AzureBlobProvider as its client source.
    Props(
      new AzureBlobService.Master(
        conf,
        pageTrack,
        objectTrack,
        objectLock,
        AzureBlobProvider,
        kernel,
        pgCounter,
        blockedServices,
        pagesProgressLogger
      )
    )

  def makeConnectorFactory(
      master: ActorRef,
      disk: DiskConnectorContainer.Factory,
      encrypt: Encryption.Factory
  )(using
      conf: RepoConfig,
      ec: ExecutionContext
  ) =
    AzureBlobConnectorContainer.Factory(
      master,
      disk,
      encrypt
    )

  /** unwraps an CompletableFuture CompletionException
    *
    * @param t
    *   exception
    * @return
    *   the real exception
    */
  @annotation.tailrec
  def unwrapError(t: Throwable): Throwable = t match {
    // Async client calls wrap failures in CompletionException, possibly more than once; each layer
    // is removed in turn. A CompletionException with no cause returns null, because null matches
    // only the catch-all case.
    case ce: CompletionException => unwrapError(ce.getCause)
    case e                       => e
  }

}

/** implementation specific functions for the azure blob connector
  */
trait AzureBlob:

  def storePrefix: String

  def opts: AzureBlobOptions

  def client: BlobServiceAsyncClient

  /**
   * The container comes from the options, so the Default case class gets it from its
   * AzureBlobConfig.
   */
  def container: String = opts.container

  def pagePrefix: String
  def pageBodyKey(pageId: Int): String
  def pageContentKey(pageId: Int): String

  def pageTrashPrefix: String
  /**
   * Callers that leave out isCorrupted get the plain trash key without the ".corrupted" part.
   */
  def pageTrashKey(pageId: Int, suffix: String, when: Long, isCorrupted: Boolean = false): String

  def lastRunConfKey: String

  def userDefinedKeysFile: String

  def objectKey(id: String): String
  def rawObjectKey(id: String): String

  def rawObjectPrefix: String
  def objectsPrefix: String

  def objectTrashPrefix: String
  def objectTrashKey(id: String, when: Long): String

  def stripPrefix(key: String, prefix: String): String

end AzureBlob
