package de.dorrora.si3.connector.api.utils

import java.nio.file.Path

/**
 * Sizes come back as Long bytes, so directories past 2 GiB still fit.
 */
trait DirSize {

  /** determine the file size of a directory, given in `path`
    * @param path path to a directory in the file system
    * @return size of the given directory in bytes
    */
  def of(path: Path): Long

}
