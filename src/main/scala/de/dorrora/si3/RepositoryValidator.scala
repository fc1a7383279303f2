package de.dorrora.si3

import java.lang.management.ManagementFactory
import java.nio.charset.StandardCharsets
import java.nio.file.{ Files, Path, StandardCopyOption, StandardOpenOption }
import java.time.format.DateTimeFormatter
import java.time.{ Instant, ZoneId }

import com.typesafe.config.ConfigFactory
import de.dorrora.si3.common.{ fail, SetMut }
import de.dorrora.si3.legacy.LegacyConfig.Init
import de.dorrora.si3.server.api.ServerStatus

import scala.jdk.CollectionConverters._
import scala.util.Try

/**
 * Validates the content of a [[MainConfig]] and provides helper methods
 * to initialize the si3 store.
 */
object RepositoryValidator extends common.Logging {

  /**
   * Startup is taken when this object is first initialised, not when the process starts.
   */
  val Status                = "RUNNING"
  val Startup: Long         = System.currentTimeMillis()

  // version logic

  private val VSN_ACCEPT_REGEX                 = "[0-9]\\.[0-9]+\\.[0-9]+"
  val PAGE_FIX_1                               = "PageFix1"
  private val PAGE_FIX_1_VSN_STRING            = "1.0.0"

  /**
   * Validates the provided [[MainConfig]]. Throws an exception if any validation step fails.
   *
   * @param conf The [[MainConfig]] that get validated.
   * @return The current [[de.dorrora.si3.server.api.ServerStatus]].
   */
  def validate(conf: MainConfig): ServerStatus.Initial = {
    def moveToTmp(file: String) = {
      val p = conf.root.resolve(file)
      if (Files.exists(p)) {
        val dest = conf.tmpOldTrash.resolve(file)
        println(s"Moving $p into $dest")
        Files.move(p, dest, StandardCopyOption.REPLACE_EXISTING)
      }
    }

    if (conf.migrationMode.equals(Init)) {
      conf.persistConfig()
      logger.info("Running in migration mode. Deleting obsolete files")
      // The trash directory must exist before moving into it. A same-named entry already there is
      // replaced.
      Files.createDirectories(conf.tmpOldTrash)
      moveToTmp("pagehash.db")
      moveToTmp("recovery.log")
      moveToTmp("LOCK")
      moveToTmp("label.si3")
      moveToTmp("status.si3")
      moveToTmp("uuid.si3")
      moveToTmp("version.si3")
      moveToTmp("lostnfound")
      moveToTmp("sfr")
      moveToTmp("trash")
      logger.info("Successfully deleted obsolete files")
    } else if (conf.isFreshStart) {
      // Without last-run.conf there is nothing to check the label and uuid against.
      fail("'last-run.conf' is missing, if this is new repository then please run init first");
    }

    // This is read only after the migration branch, which persists the config first.
    val prev: com.typesafe.config.Config = ConfigFactory.parseFile(conf.lastRunConfFile.toFile)

    def checkLastRun(key: String, exp: String): Unit = {
      if (!prev.hasPath(key)) {
        fail(s"last run conf missing '${key}'")
      }
      else if (!prev.getString(key).equals(exp)) {
        fail(s"last run conf '${key}' is '${prev.getString(key)}', but expected '${exp}'")
      }
    }

    checkLastRun("label", conf.label)
    checkLastRun("uuid", conf.uuid)

    validateFileSystemFromBlacklist(conf)

    val chain: SetMut[String]      = getRepositoryUpdatesChain(conf.versionFile)
    val args: List[String]         = ManagementFactory.getRuntimeMXBean.getInputArguments.asScala.toList
    ServerStatus.Initial(
      Status,
      Startup,
      conf.label,
      conf.uuid,
      Version,
      JavaInfo,
      OsInfo,
      conf.root.toString,
      args,
      chain
    );
  }

  private def validateFileSystemFromBlacklist(conf: MainConfig) = {
    val fs        = defineFileSystem(conf.root)
    val blacklist = conf.fileSystemBlackList
    // The detected file system name must equal a blacklist entry exactly to be rejected.
    if (blacklist.contains(fs))
      fail(s"Unsupported file system found: '$fs'")
  }

  /**
   * Initializes the repository root directory.
   *
   * @param conf The configuration for which the repository root gets created.
   */
  def init(conf: MainConfig) = {
    validateFileSystemFromBlacklist(conf)

    Files.createDirectories(conf.root)

    if (!Files.isDirectory(conf.root))
      fail("Init is prohibited. Reason: repository root must be a directory")

    if (!conf.isMigration) { // allow for non-empty directory in migration mode
      val s        = Files.list(conf.root)
      // Path.endsWith matches the whole last name element, so only an entry named exactly "logs"
      // is ignored.
      val notEmpty = s.filter(x => !x.endsWith("logs")).findAny().isPresent
      // Closing the stream releases the open directory handle that Files.list holds.
      s.close()

      if (notEmpty)
        fail("Init is prohibited. Reason: repository root directory must be empty")
    } else {
      logger.info("No need of init, store in migration mode")
    }
  }

  val Version               = {
    // the implementation version is expected as "<version> [<branch> <commit> <commit time> <build time>]"
    val implVers: String      = Option(getClass.getPackage.getImplementationVersion).getOrElse("DEV [DEV DEV Unknown Unknown]")
    // Expects at least five space-separated parts. The development fallback parses to branch "DEV"
    // once "[" is stripped, and time "Unknown" once "]" is stripped.
    val arr: Array[String]    = implVers.split(' ')
    val version: String       = arr(0)
    val branch: String        = arr(1).substring(1)
    val commitSha: String     = arr(2).take(7)
    val commitTime: String    = arr(3)
    val time: String          = arr(4).substring(0, arr(4).length() - 1)
    // Both times are epoch-millisecond strings, so "Unknown" values come out of format unchanged.
    s"Version: $version Branch: $branch Build: ${commitSha} Commit: ${format(commitTime)} Build date: ${format(time)}"
  }

  val JavaInfo: String                    = {
    val javaRuntimeName: Object             = MainConfig.defaultIni.getAnyRef("java.runtime.name")
    val javaRuntimeVersion: Object          = MainConfig.defaultIni.getAnyRef("java.runtime.version")
    val javaVmName: Object                  = MainConfig.defaultIni.getAnyRef("java.vm.name")
    val javaVmVersion: Object               = MainConfig.defaultIni.getAnyRef("java.vm.version")
    val javaVmInfo: Object                  = MainConfig.defaultIni.getAnyRef("java.vm.info")
    s"$javaRuntimeName (build $javaRuntimeVersion) $javaVmName (build $javaVmVersion, $javaVmInfo)"
  }

  val OsInfo: String                      = {
    val osName: Object                      = MainConfig.defaultIni.getAnyRef("os.name")
    val osArch: Object                      = MainConfig.defaultIni.getAnyRef("os.arch")
    val osVersion: Object                   = MainConfig.defaultIni.getAnyRef("os.version")
    s"$osName ($osArch, $osVersion)"
  }

  /**
   * A non-numeric input such as "Unknown" fails toLong and yields "Unknown". For example, "0"
   * gives 1970-01-01 shifted into the system zone.
   */
  private def format(s: String) = Try {
    DateTimeFormatter
      .ofPattern("yyyy-MM-dd' 'HH:mm:ss")
      .withZone(ZoneId.systemDefault())
      .format(Instant.ofEpochMilli(s.toLong))
  }.getOrElse("Unknown")

  private def getRepositoryUpdatesChain(versionFilePath: Path): SetMut[String] = {
    val chain = SetMut.empty[String]
    // A store without a version file is treated as predating PageFix1, so the fix is queued rather
    // than failing.
    if (!Files.exists(versionFilePath)) {
      logger.warn("'version.si3' files is missing. Update of repository is required")
      chain.add(PAGE_FIX_1)
    } else {
      val repoVersion = readVersionFile(versionFilePath)
      if (!repoVersion.matches(VSN_ACCEPT_REGEX)) {
        fail("Illegal repository version found");
      }
      // A negative result means the server is older than the store. A newer server accepts an
      // older store.
      val compare = compareVersion(Server.VSN_STRING, repoVersion)
      if (compare < 0) {
        fail(s"Incompatible store and server versions. Si3 server version: ${Server.VSN_STRING}, " +
          s"store version: ${repoVersion}. Please use ${repoVersion} Si3 server version or higher")
      }
      // PageFix1 is queued while the store version is 1.0.0 or lower. For example, store "1.0.0"
      // compares as 0 and is queued, while "1.0.1" compares as negative and is not.
      if (compareVersion(PAGE_FIX_1_VSN_STRING, repoVersion) >= 0) {
        logger.warn("Repository version is out of date, update is required")
        chain.add(PAGE_FIX_1)
      }
    }
    chain
  }

  /**
   * Creates a file at the given path and writes the current server version in it.
   * The file must not exist yet.
   *
   * @param path The path of the file.
   * @return The path of the created file.
   */
  def createVersionFile(path: Path): Path = {
    // The trailing newline keeps the version on its own first line, which is all readVersionFile
    // returns.
    val vsn = Server.VSN_STRING + "\n"
    // CREATE_NEW makes this throw if the file already exists.
    Files.write(path, vsn.getBytes(), StandardOpenOption.CREATE_NEW)
  }

  /**
   * Writes the current server version in the version file for si3.
   *
   * @param path The path of the file.
   * @return The path of the file.
   */
  def updateVersionFile(path: Path): Path = {
    val vsn = Server.VSN_STRING + "\n"
    if (Files.exists(path))
      Files.write(path, vsn.getBytes(), StandardOpenOption.TRUNCATE_EXISTING)
    else createVersionFile(path)
  }

  /**
   * Read the first line of a file.
   *
   * @param path The files path.
   * @return The first line of the file.
   */
  def readVersionFile(path: Path): String = {
    // ISO-8859-1 decodes every byte, so reading never fails on malformed characters.
    val lines: java.util.List[String] = Files.readAllLines(path, StandardCharsets.ISO_8859_1)
    if (lines.isEmpty)
      fail("'version.si3' file is empty, the required repository update chain cannot be determined")
    lines.get(0)
  }

  /**
   * Compares two version strings.
   *
   * @param first The first string.
   * @param other The second string.
   * @return A negative value if first is lower, zero if both are equal, a positive value if first is higher.
   */
  def compareVersion(first: String, other: String): Int =
    (first
      .split("\\.")
      .zipAll(other.split("\\."), "0", "0")
      .find { case (c1, c2) => c1.compareTo(c2) != 0 } map { case (c1, c2) => c1.toInt - c2.toInt })
      .getOrElse(0)
}
