package de.dorrora.si3.connector.s3

/**
 * States that the body of the page is available on the webserver again and not changed anymore.
 * @param id wiki internal id
 */
case class PageBodyFinished(id: Int) extends PageMsg
