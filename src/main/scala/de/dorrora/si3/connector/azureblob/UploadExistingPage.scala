package de.dorrora.si3.connector.azureblob

/**
 * Upload a page that already exists as binary file.
 *
 * @param path The path to the file.
 */
case class UploadExistingPage(path: java.nio.file.Path) extends PageMsg
