/*
 * Page message holding just an Int id, with the same shape as PageBodyFinished.
 */
package de.dorrora.si3
package connector.gcp

sealed case class PageContentFinished(id: Int) extends PageMsg
