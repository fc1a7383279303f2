package de.dorrora.si3.connector.azureblob

import de.dorrora.si3.server.actors.Message

// carries a piece of work
case class Work(work: WorkType) extends Message[Unit]
