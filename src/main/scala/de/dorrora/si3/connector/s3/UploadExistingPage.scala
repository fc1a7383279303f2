package de.dorrora.si3.connector.s3

import java.nio.file.Path

/**
 * Request to upload a local file to the wiki as wikitext
 * @param path the absolute path for the file that should be uploaded
 */
case class UploadExistingPage(path: Path) extends PageMsg
