package de.dorrora.si3.connector.azureblob

import de.dorrora.si3.server.actors.Message

/** it updates the dirTracker for trash
  */
case class UpdateTrashDirTracker() extends Message[Long] with PageMsg
