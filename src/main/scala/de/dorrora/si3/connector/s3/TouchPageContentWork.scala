/*
 * Immutable WorkType message for a page id; retried defaults to false.
 */
package de.dorrora.si3.connector.s3

case class TouchPageContentWork(pageId: Int, retried: Boolean = false) extends WorkType
