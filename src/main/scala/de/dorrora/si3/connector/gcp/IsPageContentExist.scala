/*
 * Request message carrying only an Int page id, answered with a Boolean.
 */
package de.dorrora.si3.connector.gcp

import de.dorrora.si3.server.actors.Message

case class IsPageContentExist(id: Int)
    extends Message[Boolean]
    with PageMsg
