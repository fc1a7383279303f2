/*
 * Work item that names an object id; its raw flag defaults to false.
 */
package de.dorrora.si3.connector.s3

case class UploadObject(oid: String, isRaw: Boolean = false) extends WorkType
