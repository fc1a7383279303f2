/*
 * Declares the GCP store sync messages: two status requests that wrap another message, a sync
 * trigger, and a page body existence check by id.
 */
package de.dorrora.si3.connector.gcp

import de.dorrora.si3.server.actors.Message
import de.dorrora.si3.server.api.{GCPOptions, GCPStatus}

/**
 * Wraps an inner Message of any type T, while the outer type is fixed to GCPStatus.
 */
case class GCPStoreSyncStatus[T](opts: GCPOptions, m: Message[T]) extends Message[GCPStatus] with PageMsg
case class GCPStoreSyncStatusMin[T](opts: GCPOptions, m: Message[T]) extends Message[Option[GCPStatus.Min]] with PageMsg
case object StoreSync extends Message[Unit]
case class IsPageBodyExist(id: Int) extends Message[Boolean] with PageMsg
