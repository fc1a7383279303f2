package de.dorrora.si3.connector.gcp

import de.dorrora.si3.server.actors.Message

/**
 * Checks whether the given [[Block]] exists physically on disk, if so acknowledges with `true`.
 *
 */
case class IsRawObjectExist(id: String) extends Message[Boolean] with ObjMsg
