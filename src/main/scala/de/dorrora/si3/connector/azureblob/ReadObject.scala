/*
 * Message with an id and a byte count, answered by a BBuffer and Long pair.
 */
package de.dorrora.si3.connector.azureblob

import de.dorrora.si3.common.BBuffer
import de.dorrora.si3.server.actors.Message

case class ReadObject(id: String, bytes: Int) extends Message[(BBuffer, Long)] with ObjMsg
