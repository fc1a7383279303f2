package de.dorrora.si3.connector.s3

/** Touches the body of the given page */
case class TouchPageBodyWork(pageId: Int, retried: Boolean = false) extends WorkType
