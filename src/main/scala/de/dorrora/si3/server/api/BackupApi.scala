/*
 * Holds the status records reported for backups and consolidations; a consolidation's lifecycle is
 * tracked by the SynthState values, and its progress is kept as text.
 */
package de.dorrora.si3.server.api

import de.dorrora.si3.connector.api.obj.ObjectAppender

/**
  * @param id id of the backup
  * @param sid last sequence id synchronized
  * @param created backup timestamp
  */
case class BackupStatus(id: String, sid: Int, created: Long, stats: ObjectAppender.Stats) extends Statuses

case class ConsolidationStatus(state: SynthState.State,
                               objId: String,
                               sid: Int,
                               created: Long,
                               finished: Option[Long],
                               objectSize: Long,
                               progress: Option[String] = None,
                               error: Option[String] = None
                              ) extends Statuses {
  /**
   * Returns a copy whose progress reads the object size, e.g. objectSize 2048 gives "Processed:
   * 2048"; the receiver is left unchanged.
   */
  def calcProgress: ConsolidationStatus = {
    this.copy(progress = Some(s"Processed: ${objectSize}"))
  }
}

object SynthState {

  /**
   * Sealed, so every state is declared here and matches on State can be checked for
   * exhaustiveness.
   */
  sealed trait State

  case object Running extends State

  case object Finished extends State

  case object Failure extends State

}
