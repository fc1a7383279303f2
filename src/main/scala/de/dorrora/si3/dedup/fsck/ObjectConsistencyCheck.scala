package de.dorrora.si3.dedup.fsck

import de.dorrora.si3.dedup.fsck.AsyncObjectConsistencyCheck.OCCKMode

trait ObjectConsistencyCheck {
  /**
   * check one object: can all of its data be reached through its links?
   *
   * @param objectId     object working on
   * @param retryAttempt is it the second attempt on this object?
   * @param isSelective  was the object named by the caller (not part of a run over all objects)?
   * @param occkMode     how pages are loaded during the check
   * @return whether the object was intact or not
   */
  def run(objectId: String, retryAttempt: Boolean, isSelective: Boolean, occkMode: OCCKMode): ObjectConsistencyCheck.Result
}

object ObjectConsistencyCheck {
  sealed trait Result

  object Result {
    case object OK extends Result
    case object Missing extends Result
    /** the links restore fewer bytes than the object's size */
    case class NotEnoughData(bytes: Long) extends Result
    /** the links restore more bytes than the object's size */
    case class TooManyData(bytes: Long) extends Result
    /** links to chunks that are not there, among that many pages */
    case class MissingData(pages: Int, chunks: Long) extends Result
    /** a request did not complete on the first attempt */
    case class ObjectCompletionException(e: Throwable) extends Result
    /** all data is there, but some of it lies on pages marked as corrupted */
    case class LinkingToCorruptedPage(pages: List[Int]) extends Result
    case class UnexpectedError(e: Throwable) extends Result
  }
}
