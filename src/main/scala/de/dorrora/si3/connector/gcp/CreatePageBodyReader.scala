/*
 * Page message whose reply, when sent as a Message, is an optional GCP-and-Long pair.
 */
package de.dorrora.si3
package connector.gcp

import server.actors.Message

sealed case class CreatePageBodyReader(id: Int, key: String = "")
    extends Message[Option[(GCP, Long)]]
    with PageMsg
