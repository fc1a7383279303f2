/*
 * Declares a parameterless page message whose reply is a list of Ints.
 */
package de.dorrora.si3.connector.azureblob

import de.dorrora.si3.server.actors.Message

case class GetTrashPagesList() extends Message[List[Int]] with PageMsg
