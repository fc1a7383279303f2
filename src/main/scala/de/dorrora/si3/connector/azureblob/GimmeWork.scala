package de.dorrora.si3.connector.azureblob

import de.dorrora.si3.server.actors.Message

// worker requesting work
case class GimmeWork(worker: Int) extends Message[Unit]
