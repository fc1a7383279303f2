package de.dorrora.si3.connector.gcp

import de.dorrora.si3.server.actors.Message

/**
 * Retrieves the list of objects that are currently in trash.
 *
 */
case class GetTrashObjects(updateTrackers: Boolean = false) extends Message[List[String]] with ObjMsg
