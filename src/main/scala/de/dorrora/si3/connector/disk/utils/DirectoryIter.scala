package de.dorrora.si3.connector.disk.utils

import java.nio.file.{DirectoryStream, Files}
import java.nio.file.Path

object DirectoryIter {

  /**
   * A wrapper around Files.newDirectoryStream which takes a single extension and optionally
   * additional filter functions to decide whether to let a file through the filter or not.
   */
  def apply(
             path: Path,
             ext: String,
             filters: (Path => Boolean)*
           ): DirectoryStream[Path] = {
    if(ext == "*" && filters.isEmpty) Files.newDirectoryStream(path)
    else {
      // The glob is matched against the entry's file name only, so "*.txt" never sees the
      // directory part.
      val matcher = path.getFileSystem.getPathMatcher(s"glob:$ext")
      val filter: DirectoryStream.Filter[Path] = entry => {
        // Extra filters run only for names the glob accepts; with no filters, forall is true.
        matcher.matches(entry.getFileName) && filters.forall(_(entry))
      }
      Files.newDirectoryStream(path, filter)
    }
  }

}
