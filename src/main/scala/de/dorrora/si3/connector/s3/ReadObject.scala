/*
 * Message for one object id, answered with a BBuffer paired with a Long.
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.common.BBuffer
import de.dorrora.si3.server.actors.Message

case class ReadObject(id: String) extends Message[(BBuffer, Long)] with ObjMsg
