/*
 * A WorkType that holds an object's oid, where isRaw is false unless the caller sets it.
 */
package de.dorrora.si3.connector.azureblob

case class UploadObject(oid: String, isRaw: Boolean = false) extends WorkType
