package de.dorrora.si3.connector.gcp

/**
 * Upload an existing page
 *
 * @param pageId ID of the page
 */
case class UploadPage(pageId: Int) extends WorkType
