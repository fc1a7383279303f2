/*
 * Immutable work item pairing an object key with its size as a Long.
 */
package de.dorrora.si3.connector.gcp

case class PurgeObject(objectKey: String, size: Long) extends WorkType
