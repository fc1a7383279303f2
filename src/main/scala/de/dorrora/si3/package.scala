/*
 * Finds the lowercased file system type of a path, walking up to parent directories while the file
 * store cannot be resolved, for example for a file that does not exist yet.
 */
package de.dorrora

import de.dorrora.si3.common.Logging

import java.nio.file.{Files, Path}
import scala.util.{Failure, Success, Try}

package object si3 {
  val logger = Logging.newLogger("BOOT")
  def defineFileSystem(path: Path, printLog: Boolean = false): String = {
    def tryFileStore(p: Path): AnyRef = {
      Try(Files.getFileStore(p)) match {
        case Failure(exception) =>
          if (printLog) {
            logger.info("file system type cannot be identified by root path {} identifying fs type by this path: {}", p, p.getParent)
          }
          // For a failing /a/b/c, the code tries /a/b, then /a, then /; if the root also fails,
          // the result is an empty string.
          if (p.getParent == null) "" else tryFileStore(p.getParent)
        case Success(value) =>
          if (printLog) {
            logger.info("File system type: {}", value.`type`())
          }
          value.`type`()
      }
    }

    tryFileStore(path) match {
      case s: String =>
        s.toLowerCase()
      case _ => ""
    }
  }

}
