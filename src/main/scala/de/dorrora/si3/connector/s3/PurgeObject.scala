package de.dorrora.si3.connector.s3

/** Removes an object from the store. */
case class PurgeObject(objectKey: String, size: Long) extends WorkType
