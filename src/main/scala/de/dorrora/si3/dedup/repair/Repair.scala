package de.dorrora.si3.dedup.repair

/**
 * Repairs corrupted pages.
 */
trait Repair {
  def repairSinglePage(pageId: Int): Repair.RepairResult
}

object Repair {
  sealed trait RepairResult
  /** why a page could not be repaired */
  sealed trait FailureReason

  case class Failed(pageId: Int, reason: FailureReason) extends RepairResult
  case class UnexpectedError(msg: String) extends FailureReason

  /** the answer to a recovery of the initial pages */
  trait RecoveryStatus
}
