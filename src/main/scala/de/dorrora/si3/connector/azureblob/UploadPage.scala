/*
 * A WorkType that holds a page id and an attempt count, where checkRequired is false unless the
 * caller sets it.
 */
package de.dorrora.si3.connector.azureblob

case class UploadPage(pageId: Int, attempt: Int, checkRequired: Boolean = false) extends WorkType
