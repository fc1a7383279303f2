/*
 * Message taking only an id, answered with an ObjectHeader paired with a Long.
 */
package de.dorrora.si3.connector.azureblob

import de.dorrora.si3.connector.api.obj.ObjectHeader
import de.dorrora.si3.server.actors.Message

case class ReadRawObject(id: String) extends Message[(ObjectHeader, Long)] with ObjMsg
