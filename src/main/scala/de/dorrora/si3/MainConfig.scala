package de.dorrora.si3

import com.typesafe.config.{ConfigFactory, ConfigRenderOptions, ConfigValueFactory}
import de.dorrora.si3.cache.CacheConfig
import de.dorrora.si3.common.Config.TypesafeConf
import de.dorrora.si3.connector.azureblob.AzureBlobConnectorConfig
import de.dorrora.si3.connector.gcp.GCPConnectorConfig
import de.dorrora.si3.connector.s3.S3ConnectorConfig
import de.dorrora.si3.dedup.DedupConfig
import de.dorrora.si3.http.HttpConfig
import de.dorrora.si3.legacy.LegacyConfig

import org.ini4j.Ini

import java.nio.file.{Files, Path}
import java.util.UUID
import scala.jdk.CollectionConverters.*

/**
 * The server's settings: the shipped defaults (si3.conf), overridden by the repository's
 * last-run.conf and, for the cloud stores, by the ini file.
 */
class MainConfig(val root: Path, val c: TypesafeConf)
  extends S3ConnectorConfig.TypesafeProvider
    with AzureBlobConnectorConfig.TypesafeProvider
    with GCPConnectorConfig.TypesafeProvider
    with LegacyConfig
    with CacheConfig.TypesafeProvider
    with DedupConfig.TypesafeProvider
    with HttpConfig.TypesafeProvider {

  val label: String = c.getString("label")
  val uuid: String = c.getString("uuid")

  /** a repository whose last-run.conf is not written yet */
  val isFreshStart: Boolean = !Files.exists(lastRunConfFile)

  /** set in last-run.conf; a repository holding a MIGRATION file but no mode starts at Init */
  @volatile var migrationMode: Int =
    c.getIntOpt("migrationMode").getOrElse(if (Files.exists(migrationFile)) LegacyConfig.Init else 0)

  def newMigrationMode(m: Int): Unit = {
    migrationMode = m
    persistConfig()
  }

  val versionFile: Path = root.resolve("version.si3")
  val eventsDir: String = c.getPath("paths.eventsDir", root).toString
  val statusFile: Path = c.getPath("paths.statusFile", root)
  val fileSystemBlackList: List[String] = c.getStringList("fileSystemBlackList").asScala.toList

  private def iniFile(key: String): Option[Path] = c.getStringOpt(key).map(root.resolve).filter(Files.isRegularFile(_))

  override def loadIni(): TypesafeConf = iniFile("iniFile").map(MainConfig.readIni).getOrElse(ConfigFactory.empty())

  override def loadDefaultIniSection(section: String): Option[TypesafeConf] =
    iniFile("defaultIniFile").map(MainConfig.readIni).filter(_.hasPath(section)).map(_.getConfig(section))

  override def hasDefaultIniSection(section: String): Boolean = loadDefaultIniSection(section).isDefined

  /** Writes the effective settings to last-run.conf, which the next start and the toolkit read. */
  def persistConfig(): Unit = {
    val effective = c.withValue("migrationMode", ConfigValueFactory.fromAnyRef(migrationMode))
    Files.createDirectories(root)
    Files.writeString(lastRunConfFile, effective.root().render(ConfigRenderOptions.concise().setFormatted(true).setJson(false)))
  }
}

object MainConfig {
  /** the JVM's system properties, such as java.runtime.name and os.name */
  lazy val defaultIni: TypesafeConf = ConfigFactory.systemProperties()

  /** Reads an ini file: each key becomes `section.key`. */
  def readIni(p: Path): TypesafeConf = {
    val ini = new Ini(p.toFile)
    val entries = for {
      (name, section) <- ini.asScala
      (key, value) <- section.asScala
    } yield s"$name.$key" -> value
    ConfigFactory.parseMap(entries.toMap.asJava)
  }

  /**
   * The settings of the repository at root: its last-run.conf over the shipped defaults. A new
   * repository is labelled with its folder's name and gets a new uuid.
   */
  def apply(root: Path): MainConfig = {
    val lastRun = root.resolve("last-run.conf")
    val fresh = ConfigFactory.parseMap(Map("label" -> root.getFileName.toString, "uuid" -> UUID.randomUUID().toString).asJava)
    val c = (if (Files.exists(lastRun)) ConfigFactory.parseFile(lastRun.toFile) else ConfigFactory.empty())
      .withFallback(fresh)
      .withFallback(ConfigFactory.parseResources(classOf[MainConfig].getClassLoader, "si3.conf"))
      .resolve()
    new MainConfig(root, c)
  }
}
