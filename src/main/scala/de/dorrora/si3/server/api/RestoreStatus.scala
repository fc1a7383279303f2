/*
 * Immutable record pairing a restore id and sid with five Long fields, also a Statuses.
 */
package de.dorrora.si3.server.api

case class RestoreStatus(id: String,
                         sid: Int,
                         created: Long,
                         restored: Long,
                         dedupSize: Long,
                         objectSize: Long,
                         linkedSize: Long) extends Statuses
