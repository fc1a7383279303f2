/*
 * Defines a PageMsg case class holding just one integer page id.
 */
package de.dorrora.si3.connector.azureblob

case class PageContentFinished(id: Int) extends PageMsg
