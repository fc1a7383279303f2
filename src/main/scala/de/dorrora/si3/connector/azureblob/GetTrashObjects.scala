package de.dorrora.si3.connector.azureblob

import de.dorrora.si3.server.actors.Message

/**
 * List all objects which are currently on trash
 * */
case class GetTrashObjects(updateTrackers: Boolean = false) extends Message[List[String]] with ObjMsg
