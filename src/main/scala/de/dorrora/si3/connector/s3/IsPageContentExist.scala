/*
 * Declares an immutable message carrying one Int page id, typed as Message[Boolean] and marked
 * PageMsg.
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.server.actors.Message

case class IsPageContentExist(id: Int) extends Message[Boolean] with PageMsg
