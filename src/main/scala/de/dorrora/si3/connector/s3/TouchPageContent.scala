/*
 * PageMsg of type Message[Unit] that names, by Int id, the page whose content is touched.
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.server.actors.Message

case class TouchPageContent(id: Int) extends Message[Unit] with PageMsg
