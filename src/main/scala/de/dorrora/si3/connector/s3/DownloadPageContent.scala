package de.dorrora.si3.connector.s3

import de.dorrora.si3.server.actors.Message

/**
 * Request sent at page actor to download the content of the page and write it to disk.
 * @param id wiki intern id
 * @param replace should file be replaced if exists
 */
case class DownloadPageContent(id: Int, replace: Boolean = false) extends Message[Boolean] with PageMsg
