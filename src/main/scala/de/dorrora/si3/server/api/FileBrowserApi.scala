/*
 * Declares an asynchronous listing of file items found under a path.
 */
package de.dorrora.si3.server.api

import de.dorrora.si3.connector.api.utils.FileItem

import scala.collection.immutable.Seq
import scala.concurrent.Future

trait FileBrowserApi {
  def browse(path: String): Future[Seq[FileItem]]
}
