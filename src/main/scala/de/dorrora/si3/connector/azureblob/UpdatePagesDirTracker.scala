package de.dorrora.si3.connector.azureblob

import de.dorrora.si3.server.actors.Message

/** it updates the dirTracker for pages
  */
case class UpdatePagesDirTracker() extends Message[Long] with PageMsg
