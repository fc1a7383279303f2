package de.dorrora.si3.connector.s3

import de.dorrora.si3.server.actors.Message

/**
 * Downloads the object with the given id.
 *
 * @param id to identify object
 */
case class DownloadObject(id: String) extends Message[Unit] with ObjMsg
