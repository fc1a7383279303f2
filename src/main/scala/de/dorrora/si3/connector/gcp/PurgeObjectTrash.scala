/*
 * Defines a message carrying a single Instant, typed Message[Long] and mixed with ObjMsg.
 */
package de.dorrora.si3.connector.gcp

import de.dorrora.si3.server.actors.Message

import java.time.Instant

case class PurgeObjectTrash(timestamp: Instant) extends Message[Long] with ObjMsg
