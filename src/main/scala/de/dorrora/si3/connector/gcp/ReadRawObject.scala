package de.dorrora.si3.connector.gcp

import de.dorrora.si3.connector.api.obj.ObjectHeader
import de.dorrora.si3.server.actors.Message

/**
 * Reads the binary data of file or block object from disk.
 * It acknowledges with a tuple containing the read [[File]] or [[Block]] object and its raw size.
 *
 */
case class ReadRawObject(id: String) extends Message[(ObjectHeader, Long)] with ObjMsg
