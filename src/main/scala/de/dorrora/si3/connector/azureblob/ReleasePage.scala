package de.dorrora.si3.connector.azureblob

import de.dorrora.si3.server.actors.Message

/** It releases a page
  * @param id of the page to be released
  */
case class ReleasePage(id: Int) extends Message[Unit] with PageMsg
