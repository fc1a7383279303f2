/*
 * Abstract message contract that is both a Long-typed Message and a PageMsg, requiring an id,
 * suffix, timestamp and corruption flag.
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.server.actors.Message

trait MovePageToTrashOrRecover extends Message[Long] with PageMsg {
  def id: Int
  def suffix: String
  def when: Long
  def isCorrupted: Boolean
}
