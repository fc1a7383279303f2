package de.dorrora.si3.connector.azureblob

import de.dorrora.si3.server.actors.Message

// signals that work is available
case object WorkAvailable extends Message[Unit]
