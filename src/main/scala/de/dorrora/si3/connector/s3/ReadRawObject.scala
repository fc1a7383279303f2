/*
 * Message for one object id, answered with an ObjectHeader paired with a Long.
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.connector.api.obj.ObjectHeader
import de.dorrora.si3.server.actors.Message

case class ReadRawObject(id: String) extends Message[(ObjectHeader, Long)] with ObjMsg
