/*
 * Page message that carries only an Int id and declares no reply type.
 */
package de.dorrora.si3
package connector.gcp

sealed case class PageBodyFinished(id: Int) extends PageMsg
