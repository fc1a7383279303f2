/*
 * Defines a PageMsg case class that carries only an integer page id.
 */
package de.dorrora.si3.connector.azureblob

case class PageBodyFinished(id: Int) extends PageMsg
