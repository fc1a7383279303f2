/*
 * Immutable message carrying a single Instant, with its reply typed Long.
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.server.actors.Message

import java.time.Instant

case class PurgeObjectTrash(timestamp: Instant) extends Message[Long] with ObjMsg
