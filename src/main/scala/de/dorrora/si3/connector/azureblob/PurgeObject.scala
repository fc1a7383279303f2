/*
 * Work item naming an object key and its size for purging.
 */
package de.dorrora.si3.connector.azureblob

case class PurgeObject(objectKey: String, size: Long) extends WorkType
