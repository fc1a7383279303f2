/*
 * Abstract contract for flushing or clearing item lists and reading corruption messages as
 * strings.
 */
package de.dorrora.si3.connector.api.obj

trait CorruptionStore {

  def flushBrokenItemsList(): Unit

  def clearTmpBrokenItemsList(): Unit

  def getCorruptionMessages: List[String]

  def clearBetterToCheckList(): Unit

}
