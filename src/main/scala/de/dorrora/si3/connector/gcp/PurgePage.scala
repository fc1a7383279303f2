/*
 * Work item with the same fields as PurgeObject: an object key and a Long size.
 */
package de.dorrora.si3.connector.gcp

case class PurgePage(objectKey: String, size: Long) extends WorkType
