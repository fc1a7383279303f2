package de.dorrora.si3.connector.gcp

import de.dorrora.si3.server.actors.Message

/** Unlocks the page.
  *
  * @param id
  *   The id of the page to be unlocked.
  */
case class ReleasePage(id: Int) extends Message[Unit] with PageMsg
