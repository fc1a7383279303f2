package de.dorrora.si3.connector.azureblob

import de.dorrora.si3.server.actors.Message

// incoming
case class DownloadObject(id: String) extends Message[Unit] with ObjMsg
