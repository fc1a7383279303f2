/*
 * A message naming a page body by its id, whose reply carries no value (Unit).
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.server.actors.Message

case class TouchPageBody(id: Int) extends Message[Unit] with PageMsg
