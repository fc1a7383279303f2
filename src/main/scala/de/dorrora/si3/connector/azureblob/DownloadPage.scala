package de.dorrora.si3.connector.azureblob

/** download a page from the page blob
 *
 * @param pageId the page number
 *
 * @param attempt attempt number
 * */
case class DownloadPage(pageId: Int, attempt: Int) extends WorkType
