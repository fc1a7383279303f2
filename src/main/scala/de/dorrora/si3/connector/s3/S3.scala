/*
 * Describes an S3 bucket used as a store: the SDK client, the transfer manager and the options,
 * the key layout for pages, objects, trash and config files, and the bucket's versioning and
 * object-lock state. The companion object has several roles. It picks an enabled or disabled S3Api
 * service from the factory's type, builds Props for the master actor, and builds the connector
 * factory. Default derives its keys from one root prefix made of the label and the configured
 * prefix. It probes the bucket's capabilities lazily with blocking SDK calls. unwrapError strips
 * the CompletionException wrappers that joined async calls add.
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.connector.api.ConnectorContainer.Factory
import de.dorrora.si3.connector.api.encryption.Encryption
import de.dorrora.si3.connector.api.kernel.SepKernelApi
import de.dorrora.si3.connector.api.obj.{ObjectLock, ObjectsTrack}
import de.dorrora.si3.connector.api.page.{PageCounter, PageFilesTracker, PagePostModificationTest, PageTrack}
import de.dorrora.si3.connector.api.utils.{DirSize, ServerBlocker}
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.disk.DiskConnectorContainer
import de.dorrora.si3.server.api.{S3Api, S3Options}
import org.apache.pekko.actor.{ActorRef, Props}
import software.amazon.awssdk.services.s3.S3AsyncClient
import software.amazon.awssdk.services.s3.model.{GetBucketVersioningRequest, GetObjectLockConfigurationRequest, GetObjectLockConfigurationResponse, ObjectLockRetentionMode}
import software.amazon.awssdk.transfer.s3.S3TransferManager

import java.util.concurrent.CompletionException
import scala.concurrent.ExecutionContext
import software.amazon.awssdk.core.exception.SdkClientException

/**
 * A general description for a S3 storage.
 */
trait S3 {

  // -------------------------
  // s3 related parameters
  // -------------------------

  /**
   * The AWS SDK v2 for Java implements Amazon S3 API operations as methods on the S3AsyncClient interface. <br>
   *
   * When you call a service operation, the SDK marshals the request that you provide into an HTTP request,
   * and then signs it.  <br>
   * Once signed and sent, the SDK then unmarshalls the response in an HTTP response and either returns a
   * response object to you or throws an exception. <br>
   */
  def client: S3AsyncClient
  def transferManager: S3TransferManager

  /**
   * bucket below reads its name from these options, so the options must be set before bucket is
   * used.
   */
  def opts: S3Options

  // -------------------------
  // si3 db objects
  // -------------------------

  def pageBodyKey(pageId: Int): String
  /**
   * In Default this is the root prefix, built as label, '/', then the configured prefix with a
   * trailing '/' added when one is missing.
   */
  def storePrefix: String
  def pagePrefix: String
  def pageContentKey(pageId: Int): String
  def objectKey(id: String): String
  def rawObjectKey(id: String): String
  def rawObjectPrefix: String
  def objectsPrefix: String
  def pageTrashPrefix: String
  def objectTrashPrefix: String
  /**
   * Callers that omit isCorrupted get false, which is also the default for overrides such as
   * Default.pageTrashKey.
   */
  def pageTrashKey(pageId: Int, suffix: String, when: Long, isCorrupted: Boolean = false): String
  def objectTrashKey(id: String, when: Long): String

  /**
   * Default returns an empty string for any input.
   */
  def stripPrefix(key: String, prefix: String): String
  def lastRunConfKey: String
  def userDefinedKeysFile: String

  // -------------------------
  // si3 NON db objects
  // -------------------------

  def bucket: String = opts.bucket

  /**
   * In Default these three are lazy vals; the first access sends a blocking request to the bucket,
   * and later accesses reuse the result.
   */
  def versioned: Boolean
  def isObjectLockEnabled: Boolean
  def objectLockMode: Option[ObjectLockRetentionMode]
}

object S3 {

  /**
   * Creates a s3 service according to the factory parameters
   * @param fact the factory for the s3 instance, if enabled of type [[ S3ConnectorContainer.Factory ]], [[ S3Service.S3Off ]] otherwise
   * @return a [[S3Api]] connector
   */
  def serviceFrom (fact: Factory, dirSize: DirSize, pagePostModificationTest: PagePostModificationTest): S3Api = fact match {
    // The enabled service talks to the master actor whose ref is held by the S3 connector factory.
    case s3: S3ConnectorContainer.Factory => new S3Service.S3On(s3.s3ref, dirSize, pagePostModificationTest)
    // Any other factory type, including a disk-only one, gives the disabled service.
    case _ => S3Service.S3Off
  }

  def props (pgCounter: PageCounter,
             pageTrack: PageTrack,
             objectTrack: ObjectsTrack,
             objectLock: ObjectLock,
             blockedServices: ServerBlocker.BlockedServices,
             kernel: SepKernelApi,
             pagesProgressLogger: PageFilesTracker.ProgressLogger)(implicit conf: S3ConnectorConfig): Props = {
    // Props takes the actor constructor by name, so a new Master is built each time the actor is
    // started or restarted, and the implicit config is passed first.
    Props(
      new S3Service.Master(
        conf,
        pageTrack,
        objectTrack,
        objectLock,
        S3Provider,
        kernel,
        pgCounter,
        blockedServices,
        pagesProgressLogger
      )
    )
  }

  def makeConnectorFactory (s3master: ActorRef, disk: DiskConnectorContainer.Factory, encrypt: Encryption.Factory)(implicit conf: RepoConfig, ec: ExecutionContext): S3ConnectorContainer.Factory =
    // The implicit config and execution context are passed on explicitly to the factory
    // constructor.
    new S3ConnectorContainer.Factory(s3master, disk, encrypt)(conf, ec)

  case class Default(client: S3AsyncClient, transferManager: S3TransferManager, s3c: S3Config) extends S3 {
    override def opts: S3Options = s3c.opts

    override def storePrefix: String = prefix

    /**
     * With label "lbl" and prefix "data", the root prefix is "lbl/data/", so pageBodyKey(7) gives
     * "lbl/data/pages/7.pg" and pageContentKey(7) gives "lbl/data/pages/7.pgc".
     */
    override def pageBodyKey (pageId: Int): String = pagePrefix + s"$pageId.pg"
    override def pageContentKey(pageId: Int): String = pagePrefix + s"$pageId.pgc"
    override def pageTrashPrefix: String = prefix + "page-trash/"

    /**
     * With the same prefix, pageTrashKey(7, "pg", 1000, true) gives
     * "lbl/data/page-trash/7.pg.corrupted.1000", and with false it gives
     * "lbl/data/page-trash/7.pg.1000".
     */
    override def pageTrashKey(pageId: Int, suffix: String, when: Long, isCorrupted: Boolean): String = isCorrupted match {
      case true =>
        pageTrashPrefix + s"$pageId.$suffix.corrupted.$when"
      case false =>
        pageTrashPrefix + s"$pageId.$suffix.$when"
    }

    override def objectKey (id: String): String = objectsPrefix + id
    override def rawObjectKey(id: String): String = rawObjectPrefix + id
    /**
     * Raw keys sit under objectsPrefix, so a listing of objectsPrefix also returns the keys under
     * raw/.
     */
    override def rawObjectPrefix: String = objectsPrefix + "raw/"
    override def objectsPrefix: String = prefix + "objects/"
    /**
     * objectTrashKey("a", 5) gives "lbl/data/object-trash/a.5".
     */
    override def objectTrashKey (id: String, when: Long): String = objectTrashPrefix + s"$id.$when"

    override def pagePrefix: String = prefix + "pages/"
    override def lastRunConfKey: String = prefix + "last-run.conf"
    override def userDefinedKeysFile: String = prefix + "user-defined-keys.si3"

    /**
     * Not implemented; always returns an empty string.
     * @param key the key
     * @param prefix the prefix
     * @return the resulting string
     */
    override def stripPrefix(key: String, prefix: String): String = {
      ""
    }

    /**
     * Configured prefix, terminated by '/' unless it is empty.
     */
    private val prefixWithoutLabel: String = if (!s3c.opts.prefix.endsWith("/") && (!s3c.opts.prefix.isEmpty)) {
      // "data" becomes "data/".
      s3c.opts.prefix + '/'
    } else {
      // An empty prefix stays empty, so the root prefix is just "lbl/", and "data/" stays as it
      // is.
      s3c.opts.prefix
    }

    /**
     * S3Service URI path prefix.
     */
    private val prefix: String = s3c.opts.label + '/' + prefixWithoutLabel

    /**
     * This strict val is declared after prefix, so prefix is already set when it is initialized;
     * declared above prefix, it would begin with null.
     */
    val objectTrashPrefix: String = prefix + "object-trash/"

    lazy val versioned: Boolean = {
      try {
        logger.info("Checking bucket versioning...")
        // join blocks the calling thread until the response arrives, and a failed request surfaces
        // here as a CompletionException.
        val res = client.getBucketVersioning(GetBucketVersioningRequest.builder().bucket(bucket).build()).join()
        // A suspended status, or a bucket that never had versioning, counts as not versioned.
        res != null && res.status() == software.amazon.awssdk.services.s3.model.BucketVersioningStatus.ENABLED
      } catch {
        case t: Throwable =>
          logger.error("Unexpected error during bucket versioning check. Error: {}", t.toString)
          false
      }
    }

    lazy val isObjectLockEnabled: Boolean = {
      try {
        logger.info("Checking bucket object lock parameter...")
        // This probe does its own request and shares nothing with objectLockMode.
        val res: GetObjectLockConfigurationResponse = client.getObjectLockConfiguration(GetObjectLockConfigurationRequest.builder().bucket(bucket).build()).join()
        // Only the exact string "Enabled" counts, and any null along the chain gives false.
        res != null &&
          res.objectLockConfiguration() != null &&
          res.objectLockConfiguration().objectLockEnabledAsString() != null &&
          res.objectLockConfiguration().objectLockEnabledAsString().equals("Enabled")
      } catch {
        // A bucket without a lock configuration counts as unlocked without logging, whether the
        // error comes raw or wrapped by join in a CompletionException.
        case t: software.amazon.awssdk.services.s3.model.S3Exception if t.getMessage.contains("Object Lock configuration does not exist for this bucket") =>
          false
        case t: software.amazon.awssdk.services.s3.model.S3Exception if t.getMessage.contains("x-amz-bypass-governance-retention is only applicable to Object Lock enabled buckets") =>
          false
        case t: java.util.concurrent.CompletionException if t.getMessage.contains("Object Lock configuration does not exist for this bucket") =>
          false
        case t: java.util.concurrent.CompletionException if t.getMessage.contains("x-amz-bypass-governance-retention is only applicable to Object Lock enabled buckets") =>
          false
        // Any other S3Exception also gives false silently; only failures that reach the last case,
        // such as a CompletionException with another message, are logged.
        case _: software.amazon.awssdk.services.s3.model.S3Exception =>
          false
        case t: Throwable =>
          logger.error("Unexpected error during bucket object lock configuration check. Error: {}", t.toString)
          false
      }
    }

    lazy val objectLockMode: Option[ObjectLockRetentionMode] = {
      try {
        logger.info("Checking bucket object lock mode...")
        // The mode is read from a second, separate request for the lock configuration.
        val res: GetObjectLockConfigurationResponse = client.getObjectLockConfiguration(GetObjectLockConfigurationRequest.builder().bucket(bucket).build()).join()
        if (res != null) {
          // The mode is taken from the rule's text form, and GOVERNANCE is checked before
          // COMPLIANCE. A null configuration or rule makes this call throw, and the last catch
          // case then logs it and gives None.
          if (res.objectLockConfiguration().rule().toString().contains("GOVERNANCE"))
            Some(ObjectLockRetentionMode.GOVERNANCE)
          else if (res.objectLockConfiguration().rule().toString().contains("COMPLIANCE"))
            Some(ObjectLockRetentionMode.COMPLIANCE)
          else
            // A rule that names neither mode still gives Some, with the SDK's unknown value.
            Some(ObjectLockRetentionMode.UNKNOWN_TO_SDK_VERSION)
        } else {
          // A null response means no mode is known.
          None
        }
      } catch {
        // The catch cases match the ones in isObjectLockEnabled, giving None where that probe
        // gives false.
        case t: software.amazon.awssdk.services.s3.model.S3Exception if t.getMessage.contains("Object Lock configuration does not exist for this bucket") =>
          None
        case t: software.amazon.awssdk.services.s3.model.S3Exception if t.getMessage.contains("x-amz-bypass-governance-retention is only applicable to Object Lock enabled buckets") =>
          None
        case t: java.util.concurrent.CompletionException if t.getMessage.contains("Object Lock configuration does not exist for this bucket") =>
          None
        case t: java.util.concurrent.CompletionException if t.getMessage.contains("x-amz-bypass-governance-retention is only applicable to Object Lock enabled buckets") =>
          None
        case _: software.amazon.awssdk.services.s3.model.S3Exception =>
          None
        case t: Throwable =>
          logger.error("Unexpected error during bucket object lock mode check. Error: {}", t.toString)
          None
      }
    }
  }

  /**
   * small helper to unwrap completetion exceptions.
   */
  @scala.annotation.tailrec
  def unwrapError (t: Throwable): Throwable = {
    // The method recurses through nested CompletionExceptions until it reaches an error that is
    // not a wrapper. A CompletionException without a cause gives null, which falls through to the
    // last case.
    t match {
      case ce: CompletionException =>
        unwrapError(ce.getCause)
      case sdke: SdkClientException if sdke.getMessage == null =>
        // An SDK client error with no message is replaced by its cause, one level only and without
        // further unwrapping, so the result may be null.
        sdke.getCause
      case other => other
    }
  }

}
