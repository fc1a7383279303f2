/*
 * Work item with the same key and size fields as PurgeObject.
 */
package de.dorrora.si3.connector.azureblob

case class PurgePage(objectKey: String, size: Long) extends WorkType
