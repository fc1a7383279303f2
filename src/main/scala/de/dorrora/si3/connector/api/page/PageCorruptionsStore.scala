/*
 * Records corrupted page ids, with a recoverable flag and a separate better-to-check set, and
 * answers membership, removal and listing queries over them.
 */
package de.dorrora.si3.connector.api.page

import de.dorrora.si3.connector.api.obj.CorruptionStore

trait PageCorruptionsStore extends CorruptionStore {

  def persistSingle(pageId: Int, isRecoverable: Boolean = true): Unit

  def persistSingleBetterToCheckPage(pageId: Int): Unit

  def corruptedOrBetterToCheckContains(id: Int): Boolean

  def corruptedContains(id: Int): Boolean

  def remove(id: Int, force: Boolean = false): Boolean

  def pages(): Seq[Int]

  def betterToCheckPagesList: Seq[Int]

}
