package de.dorrora.si3.connector.gcp

import de.dorrora.si3.server.actors.Message

/**
 * Copies the given [[Block]] or [[File]] to the local filesystem in order to allow
 * the access to the object data.
 *
 */
case class DownloadObject(id: String) extends Message[Unit] with ObjMsg
