package de.dorrora.si3.connector.gcp

import de.dorrora.si3.server.actors.Message

/** Get trash pages list.
  */
case class GetTrashPagesList() extends Message[List[Int]] with PageMsg
