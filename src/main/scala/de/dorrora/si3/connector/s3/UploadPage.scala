/*
 * Work item for a page id and an attempt number; the check flag defaults off.
 */
package de.dorrora.si3.connector.s3

case class UploadPage(pageId: Int, attempt: Int, checkRequired: Boolean = false) extends WorkType
