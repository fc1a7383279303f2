package de.dorrora.si3.connector.s3

/** Purges a page */
case class PurgePage(objectKey: String, size: Long) extends WorkType
