/*
 * Case class message holding an Instant instead of an id, typed as Message[Long] and tagged
 * ObjMsg.
 */
package de.dorrora.si3.connector.azureblob

import de.dorrora.si3.server.actors.Message
import java.time.Instant

case class PurgeObjectTrash(timestamp : Instant) extends Message[Long] with ObjMsg
