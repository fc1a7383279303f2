/*
 * Defines an actor message holding an id and an Int byte count, answered with a BBuffer paired
 * with a Long.
 */
package de.dorrora.si3.connector.gcp

import de.dorrora.si3.common.BBuffer
import de.dorrora.si3.server.actors.Message

case class ReadObject(id: String, bytes: Int) extends Message[(BBuffer, Long)] with ObjMsg
