package de.dorrora.si3.connector.gcp

import de.dorrora.si3.server.actors.Message

/**
 * Sent when a reader that CreateObjectReader pointed at the local file closes, so the file may
 * be deleted again.
 */
case class ReleaseObject(id: String) extends Message[Unit] with ObjMsg
