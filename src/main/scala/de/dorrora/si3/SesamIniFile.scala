package de.dorrora.si3

import org.ini4j.{Config, Ini}

import java.io.File
import scala.annotation.tailrec
import scala.util.{Failure, Success, Try}

object SesamIniFile {
  private val SESAM_ENV = "SESAM_INI"

  /**
   * GetDirName descends an absolut filePath to the next lower directory level
   * and returns this absolute directory path
   *
   * @param filePath requested filePath which directory path you want
   * @return string of absolute upper next-level path
   */
  def getDirName(filePath: String): String = {
    var sFilePath = filePath
    // Trailing separators are dropped first, so "/opt/sesam/bin/" gives "/opt/sesam/", not itself.
    // A path with no separator gives "".
    while (sFilePath.endsWith("\\") || sFilePath.endsWith("/")) {
      sFilePath = sFilePath.substring(0, sFilePath.length - 1)
    }
    val lastIndex1 = sFilePath.lastIndexOf("\\")
    val lastIndex2 = sFilePath.lastIndexOf("/")
    if (lastIndex1 > lastIndex2) sFilePath.substring(0, lastIndex1 + 1)
    else sFilePath.substring(0, lastIndex2 + 1)
  }

  // Searches for the identifier item in the various places that store sesam environment information.
  def getRoot(identifier: String): Option[String] = {

    // A file named by SESAM_INI, when set, is searched before the fixed locations.
    val configLocations: List[String] = readSesamIni().map(List(_)).getOrElse(List.empty[String])

    // if identificator contains a slash or backslash return this identificator immediately,
    if (identifier.contains("/") || identifier.contains("\\")) {
      logger.info(s"Identified $identifier contains / or \\")
      Some(identifier)
    } else if (isWindows()) {
      logger.debug(s"Get config value for identifier $identifier on a Windows machine")
      readRegistryOnWindows(configLocations, identifier)
    } else {
      logger.debug(s"Get config value for identifier $identifier on a Unix machine")
      readIniFilesOnUnix(configLocations, identifier)
    }
  }

  def readRegistryOnWindows(configLocations: List[String], identifier: String): Option[String] = {
    // Aggregate and check all possible config/ini locations on a Windows machine
    val keys = configLocations ++ List(
      "Software\\SEP Elektronik GmbH\\sesam",
      "Software\\SEP\\sesam",
    )
    readRegistryValues(keys, identifier)
  }

  def readIniFilesOnUnix(configLocations: List[String], identifier: String): Option[String] = {
    // Aggregate and check all possible config/ini locations on a Unix machine
    val keys = configLocations ++ List(
      "/etc/sesam2000.ini",
      "/etc/opt/sesam/sesam.ini"
    )
    readIniFiles(keys, identifier)
  }

  @tailrec
  def readRegistryValues(configLocations: List[String], identifier: String): Option[String] = {
    // Locations are tried in list order, and the first one holding the key wins.
    configLocations match {
      case Nil =>
        logger.info("No sesam registry found")
        None
      case x :: xs =>
        ReadFromRegWindows(x, identifier) match {
          case Some(value) =>
            logger.debug(s"""Sesam registry key found: "HKEY_LOCAL_MACHINE\\$x\\$identifier" value [$value]""")
            Some(value)
          case None =>
            // not found, check next config
            readRegistryValues(xs, identifier)
        }
    }
  }

  @tailrec
  def readIniFiles(configLocations: List[String], identifier: String): Option[String] = {

    configLocations match {
      case Nil =>
        logger.info("No sesam ini key found")
        None
      case x :: xs =>
        readIniFile(x, identifier) match {
          case Success(Some(value)) =>
            logger.debug(s"""Sesam ini key found: "$x":"$identifier" value [$value]""")
            Some(value)

          case Success(None) =>
            // not found, check next config
            readIniFiles(xs, identifier)

          // A missing or unreadable file is logged and skipped, so one bad location never ends the
          // search.
          case Failure(e) =>
            // error, ignoring it... and check next config
            logger.error(s"Cannot read ini file $x. Error: ${e.getMessage}")
            readIniFiles(xs, identifier)
        }
    }
  }

  def readIniFile(path: String, identifier: String): Try[Option[String]] = {
    // Process-wide ini4j setting: keys outside any [section] become readable under the "?" section
    // used below.
    Config.getGlobal.setGlobalSection(true)
    Try {
      new Ini(new File(path))
    } map { ini =>
      (ini, Option(ini.get("?", identifier)))
    } map {
      case (_, value) => value
    }
  }
  /**
   * An unset variable gives null, which becomes None.
   */
  def readSesamIni(): Option[String] = Option(System.getenv(SESAM_ENV))

  //noinspection ScalaStyle
  def isWindows(): Boolean = System.getProperty("os.name").startsWith("Windows")
}
