package de.dorrora.si3.connector.api.utils

import java.time.Instant
import scala.concurrent.Future

/**
 * In the root listing, name holds a volume and locations its group names. The backquotes are
 * needed because type is a reserved Scala word.
 */
case class FileItem(
    name: String,
    `type`: String,
    locations: Seq[String],
    modifiedTime: Option[Instant],
    size: Option[Long]
)

trait FileBrowser {

  /** returns a list of File Items, if the given parameter $path is empty, it returns a list of volume and group names
    * which are displayed on left tree panel of the file explorer, they are returned as FileItems so that the volume names
    * are contained in the name field of FileItem and the group names are in locations field of FileItem and then they
    * will be merged together with a comma in this method.
    * The volume names can be used to browse them and get a list of contents.
    *
    * @param path the relative path of a volume or empty
    * @return either a list of directories and files or if the path is empty, a list of file items of volumes and groups
    */
  def browse(path: String): Future[Seq[FileItem]]

}
