/*
 * Defines where one labelled store keeps its data in a storage bucket, and wires the actor and
 * factory that serve it. The trait pairs a storage client and options with a key-naming scheme.
 * Default builds every key from one root of label plus optional prefix, with pages, objects, raw
 * objects and the two trash areas beneath it. The companion builds the master actor's Props,
 * builds the connector factory, and picks an on or off service from the factory type.
 */
package de.dorrora.si3.connector.gcp

import com.google.cloud.storage.Storage
import de.dorrora.si3.connector.api.*
import de.dorrora.si3.connector.api.encryption.Encryption
import de.dorrora.si3.connector.api.kernel.SepKernelApi
import de.dorrora.si3.connector.api.obj.{ObjectLock, ObjectsTrack}
import de.dorrora.si3.connector.api.page.{PageCounter, PageFilesTracker, PageTrack}
import de.dorrora.si3.connector.disk.DiskConnectorContainer
import de.dorrora.si3.server.api.{GCPApi, GCPOptions}
import org.apache.pekko.actor.{ActorRef, Props}

import java.util.concurrent.CompletionException
import scala.concurrent.ExecutionContext

/**
 * Bundles the client, options and key layout; bucket comes from opts unless overridden.
 */
trait GCP:
  def client: Storage
  def opts: GCPOptions
  def pageBodyKey(pageId: Int): String
  def storePrefix: String
  def pagePrefix: String
  def pageContentKey(pageId: Int): String
  def objectKey(id: String): String
  def rawObjectPrefix: String
  def rawObjectKey(id: String): String
  def objectsPrefix: String
  def lastRunConfKey: String
  def userDefinedKeysFile: String
  def pageTrashPrefix: String
  def objectTrashPrefix: String
  def pageTrashKey(pageId: Int, suffix: String, when: Long, isCorrupted: Boolean = false): String
  def objectTrashKey(id: String, when: Long): String
  def stripPrefix(key: String, prefix: String): String
  def bucket: String = opts.bucket

object GCP:

  /**
   * Only a GCPConnectorContainer.Factory yields an active service bound to its gcpRef; any other
   * factory gives GCPOff.
   */
  def serviceFrom(fact: ConnectorContainer.Factory): GCPApi =
    fact match
      case fact: GCPConnectorContainer.Factory => GCPService.GCPOn(fact.gcpRef)
      case _ => GCPService.GCPOff

  /**
   * The provider defaults to the GCPProvider companion, and the implicit config becomes the first
   * Master argument.
   */
  def props(
             pgCounter: PageCounter,
             pageTrack: PageTrack,
             objectTrack: ObjectsTrack,
             objectLock: ObjectLock,
             kernel: SepKernelApi,
             pagesProgressLogger: PageFilesTracker.ProgressLogger,
             provider: GCPProvider = GCPProvider
           )(implicit conf: GCPConnectorConfig): Props =
    Props(
      GCPService.Master(
        conf,
        pageTrack, objectTrack, objectLock,
        provider,
        kernel,
        pgCounter,
        pagesProgressLogger
      )
    )

  /**
   * The implicit RepoConfig and ExecutionContext flow into the Factory constructor.
   */
  def makeConnectorFactory(
                            master: ActorRef, disk: DiskConnectorContainer.Factory, encrypt: Encryption.Factory
                          )(implicit conf: RepoConfig, ec: ExecutionContext): GCPConnectorContainer.Factory =
    new GCPConnectorContainer.Factory(master, disk, encrypt)

  case class Default(client: Storage, conf: GCPConfig) extends GCP {

    /**
     * Adds one trailing slash to a non-empty prefix: "data" gives "data/", while "data/" and ""
     * stay as they are, so no stray "/" appears.
     */
    private val prefixWithoutLabel =
      if !conf.opts.prefix.endsWith("/") && !conf.opts.prefix.isEmpty then s"${conf.opts.prefix}/"
      else conf.opts.prefix

    /**
     * Label "L" with prefix "data" gives "L/data/"; an empty prefix gives just "L/".
     */
    private val prefix = {
      s"${conf.opts.label}/" + prefixWithoutLabel
    }

    def storePrefix: String = prefix

    def opts: GCPOptions = conf.opts


    /**
     * Page 7 gives "L/data/pages/7.pg"; content keys differ only by the ".pgc" ending.
     */
    def pageBodyKey(pageId: Int): String = s"${pagePrefix}$pageId.pg"

    override def pageContentKey(pageId: Int): String = s"${pagePrefix}$pageId.pgc"

    def pageTrashPrefix: String = s"${prefix}page-trash/"
    /**
     * Because this is a val, it is computed at construction and relies on prefix being initialised
     * above it.
     */
    val objectTrashPrefix: String = s"${prefix}object-trash/"

    /**
     * Page 7, suffix "pg", when 42 gives "L/data/page-trash/7.pg.42", or "7.pg.corrupted.42" when
     * corrupted.
     */
    def pageTrashKey(pageId: Int, suffix: String, when: Long, isCorrupted: Boolean): String =
      if isCorrupted then s"$pageTrashPrefix$pageId.$suffix.corrupted.$when" else s"$pageTrashPrefix$pageId.$suffix.$when"

    /**
     * Id "abc" gives "L/data/objects/abc".
     */
    def objectKey(id: String): String = s"$objectsPrefix$id"
    def objectsPrefix: String = s"${prefix}objects/"

    def lastRunConfKey: String = s"${prefix}last-run.conf"

    def userDefinedKeysFile: String = s"${prefix}user-defined-keys.si3"

    def objectTrashKey(id: String, when: Long): String = s"$objectTrashPrefix$id.$when"

    def pagePrefix: String = s"${prefix}pages/"

    def stripPrefix(key: String, prefix: String): String = {
      ""
    }

    /**
     * Raw keys sit under the objects prefix, so listing by objectsPrefix also matches
     * "L/data/objects/raw/abc".
     */
    def rawObjectPrefix: String = s"${objectsPrefix}raw/"
    def rawObjectKey(id: String): String = s"$rawObjectPrefix$id"

  }

  // Peels off CompletionException wrappers to reach the underlying cause.
  @annotation.tailrec
  def unwrapError(t: Throwable): Throwable = t match {
    // Stops at the first cause that is not a CompletionException; a wrapper without a cause yields
    // null.
    case x: CompletionException => unwrapError(x.getCause)
    case _ => t
  }
