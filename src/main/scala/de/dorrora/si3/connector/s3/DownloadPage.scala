/*
 * Immutable WorkType message naming a page by integer id, plus attempt count.
 */
package de.dorrora.si3.connector.s3

case class DownloadPage(pageId: Int, attempt: Int) extends WorkType
