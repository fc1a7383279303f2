package de.dorrora.si3.connector.gcp

/**
 * Upload an object. Creates bucket if necessary.
 *
 * @param oid   ID of the object
 * @param isRaw If `true`, treats the file as a raw file. Default is `false`
 */
case class UploadObject(oid: String, isRaw: Boolean = false) extends WorkType
