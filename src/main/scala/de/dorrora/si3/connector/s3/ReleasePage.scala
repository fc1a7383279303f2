/*
 * PageMsg of type Message[Unit] that names, by Int id, the page to release.
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.server.actors.Message

case class ReleasePage(id: Int) extends Message[Unit] with PageMsg
