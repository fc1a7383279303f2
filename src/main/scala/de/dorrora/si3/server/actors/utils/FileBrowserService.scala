package de.dorrora.si3.server.actors.utils

import de.dorrora.si3.connector.api.ConnectorContainer
import de.dorrora.si3.connector.api.utils.FileItem
import de.dorrora.si3.server.api.FileBrowserApi

import scala.concurrent.Future

class FileBrowserService(connector: ConnectorContainer) extends FileBrowserApi {

	/**
	 * Returns a list of files and folders at the given path.
	 */
	override def browse(path: String): Future[Seq[FileItem]] =
		connector.fileBrowser.browse(sanitizePath(path))

	/**
	 * Sanitizes the given path so only subdirectories are (potentially) shown.
	 *
	 * @param path the path to sanitize
	 * @return the sanitized path
	 */
	private def sanitizePath(path: String): String =
		path.replaceAll("\\.\\.", "")

}
