/*
 * Defines the repository's settings: storage paths, page and index limits, compression and
 * encryption names, and upload and logging values. TypesafeProvider fills each setting from the
 * config `c`, passing `root` when it reads paths, and supplies defaults when some keys are absent.
 * `prepare` calls the parent's `prepare`, checks the compression name and the checkpoint
 * threshold, then creates the working directories. It returns the same instance so that the call
 * can be chained.
 */
package de.dorrora.si3
package connector.api

import common._

import java.nio.file.{Files, Path}
import scala.concurrent.duration.FiniteDuration

object RepoConfig {
  trait TypesafeProvider extends RepoConfig with Config.TypesafeProvider {
    override val indexFile: Path = c.getPath("paths.indexFile", root)
    override val pageMaxChunks = c.getShort("pageMaxChunks")
    override val pageDir: Path = c.getPath("paths.pageDir", root)
    override val pageTrashDir: Path = c.getPath("paths.pageTrashDir", root)
    override val compression: Option[String] = c.getStringOpt("compression")
    override val encryption: Option[String] = c.getStringOpt("encryption")
    override val pageCounterFile: Path = c.getPath("paths.pageCounter", root)
    override val objectDir: Path = c.getPath("paths.objectDir", root)
    override val objectTrashDir: Path = c.getPath("paths.objectTrashDir", root)
    override val dumpsDir: Path = c.getPath("paths.dumpsDir", root)
    override val tmpObjectsDir: Path = c.getPath("paths.tmpObjects", root)
    /**
     * When the key is absent, this falls back to `dumpsDir/corrupts`. `dumpsDir` is a val that
     * must be declared above this line, or it would still be null when this initializer runs.
     */
    override val objectDataCorruptsDir: Path = if (c.hasPath("paths.objectCorruptsDir")) c.getPath("paths.objectCorruptsDir", root) else dumpsDir.resolve("corrupts")
    /**
     * The default is one below the maximum, so it passes the strict check in `prepare`. The
     * maximum is derived from `pageMaxChunks`, which is already initialized at this point.
     */
    override val checkpointThreshold: Int = if (c.hasPath("checkpointThreshold")) c.getInt("checkpointThreshold") else maxCheckpointThreshold - 1
    /**
     * A top-level `maxPages` key takes precedence over `index.maxPages`.
     */
    override val indexMaxPages: Int = if (c.hasPath("maxPages")) c.getInt("maxPages") else c.getInt("index.maxPages")
    override val indexMaxRetries: Int = c.getInt("index.maxRetries")
    override val indexFlushInterval: FiniteDuration = c.getFinDuration("index.flushInterval")
    override val connectorType: String = c.getString("connectorType")
    override val rawObjectDir: Path = c.getPath("paths.rawObjectDir", root)
    override val tmpPagesDir: Path = c.getPath("paths.tmpPages", root)
    override val pagesIndexFile: Path = c.getPath("paths.pagesIndexFile", root)
    override val pageDataCorruptsDir: Path = c.getPath("paths.pageCorruptsDir", root)
    override val userDefinedKeysFile: Path = c.getPath("paths.userDefinedKeysFile", root)
    override val pathToServerSanityStatus: Path = c.getPath("paths.serverSanityStatus", root)
    override val originalLogsRetentionPeriodDump: Path = c.getPath("paths.logsRetentionPeriodDump", root)
    override val currentLogbackConfigurationFile: Path = c.getPath("paths.logbackConfigurationFile", root)
    /**
     * This is None when the key is absent; otherwise the string is resolved against `root`.
     */
    override val smClientDir: Option[Path] = c.getStringOpt("paths.smClientDir").map(root.resolve)
    override val maxUploadingDelay: Int = c.getInt("maxUploadingDelay")
    override val maxAsyncRequests: Int = c.getInt("maxAsyncRequests")
    /**
     * This is a def, not a val, so the key is read again on every call.
     */
    override def occkMaxAsyncRequests(): Int = c.getInt("occk.maxAsyncRequests")
    override val gcPageCopyTimeout: Int = c.getInt("gcPageCopyTimeout")
    override val maxHistory: String = c.getString("logs.maxHistory")
    override val totalSizeCap: String = c.getString("logs.totalSizeCap")
  }
}

/**
 * Configuration settings for a repository
 */
trait RepoConfig extends Config {

  /**
   * path to the index table
   */
  def indexFile: Path
  def pageMaxChunks: Short
  def pageDir: Path
  def pageTrashDir: Path
  def compression: Option[String]
  def encryption: Option[String]
  def pageCounterFile: Path

  /**
   * For example, an id of 7 with the default suffix gives `pageDir/7.pgc`, and a suffix of `-b`
   * gives `7-b.pgc`.
   */
  def pageContentPath(id: Int, suffix: String = ""): Path = pageDir.resolve(s"$id$suffix.pgc")

  /**
   * The name follows the same pattern as `pageContentPath` with the `.pg` extension, so
   * `pageDir/7.pg` for id 7.
   */
  def pageBodyPath(id: Int, suffix: String = ""): Path = pageDir.resolve(s"$id$suffix.pg")
  def objectDir: Path
  def objectTrashDir: Path

  /**
   * Generate path for the object with the given object id
   * @param objectId The object id
   * @return Path to the object
   */
  def objectPath(objectId: String): Path = objectDir.resolve(objectId)
  def tmpObjectsPath(objectId: String): Path = tmpObjectsDir.resolve(objectId)
  def objectDataCorruptsDir: Path
  def checkpointThreshold: Int
  /**
   * This leaves room below Int.MaxValue for 1.5 pages' worth of chunks. For instance, with 10
   * chunks per page and a chunk size of 1,000,000, it gives 2147483647 − 15000000 = 2132483647.
   */
  def maxCheckpointThreshold: Int = Integer.MAX_VALUE - (pageMaxChunks * MaxChunkSize * 1.5).toInt
  def dumpsDir: Path
  def tmpObjectsDir: Path
  def indexMaxPages: Int
  def indexMaxRetries: Int
  def indexFlushInterval: FiniteDuration

  /** "disk", "s3", "azureblob" or "gcp" */
  def connectorType: String
  def rawObjectDir: Path
  def rawObjectPath(objectId: String): Path = rawObjectDir.resolve(objectId)
  def tmpPagesDir: Path
  def pagesIndexFile: Path
  def pageDataCorruptsDir: Path
  /** minutes a finished page may wait for its upload */
  def maxUploadingDelay: Int
  def maxAsyncRequests: Int
  def occkMaxAsyncRequests(): Int
  /** seconds */
  def gcPageCopyTimeout: Int
  /** the folder of sm_client, when it is not on the path */
  def smClientDir: Option[Path]
  def userDefinedKeysFile: Path
  /**
   * This is lazy, so `root` is resolved only on first access, after construction.
   */
  lazy val lastRunConfFile: Path = root.resolve("last-run.conf")
  def pathToServerSanityStatus: Path
  def originalLogsRetentionPeriodDump: Path
  def currentLogbackConfigurationFile: Path
  /** the SERVER_APPENDER's maxHistory and totalSizeCap as logback reads them */
  def maxHistory: String
  def totalSizeCap: String

  /**
   * path to the file indicating that this repo is in migration
   */
  lazy val migrationFile: Path = root.resolve("MIGRATION")
  /**
   * This is resolved against `root` on first access, like `migrationFile`.
   */
  lazy val tmpOldTrash: Path = root.resolve("tmp-old-trash")
  def isMigration: Boolean

  /**
   * A failed `require` throws an IllegalArgumentException before any directory is created.
   * `createDirectories` does nothing for directories that already exist.
   */
  override def prepare(): this.type = {
    super.prepare()
    // Only "fast", "high" and "none" are accepted; when compression is unset, nothing is checked.
    compression.foreach { c =>
      require(
        c == "fast" || c == "high" || c == "none",
        s"unknown compression found `$c`"
      )
    }
    // The comparison is strict, so a threshold equal to the maximum is rejected.
    require(
      checkpointThreshold < maxCheckpointThreshold,
      s"Checkpoint threshold $checkpointThreshold is too big. Max allowed $maxCheckpointThreshold"
    )
    // checking paths
    Files.createDirectories(pageDir)
    // `Files.createDirectories` fails on an existing symlink, because it checks for a directory
    // without following links. A linked trash directory is therefore only resolved here.
    // `toRealPath` throws when the link's target does not exist, and the link itself is left
    // unchanged.
    if (Files.isSymbolicLink(pageTrashDir)) {
      Files.isDirectory(pageTrashDir.toRealPath())
    } else
      Files.createDirectories(pageTrashDir)
    Files.createDirectories(objectDir)
    Files.createDirectories(objectTrashDir)
    Files.createDirectories(dumpsDir)
    Files.createDirectories(objectDataCorruptsDir)
    Files.createDirectories(tmpObjectsDir)
    Files.createDirectories(tmpPagesDir)
    Files.createDirectories(rawObjectDir)
    Files.createDirectories(pageDataCorruptsDir)
    this
  }

}
