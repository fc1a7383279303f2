package de.dorrora.si3.server.actors.repair

object RepairService {
  /**
   * What a [[RepairPagesActor]] reports to its parent, besides the result of each page.
   */
  object RepairMessage {
    case class RepairPagesFinished(isAutoRepair: Boolean)
  }
}
