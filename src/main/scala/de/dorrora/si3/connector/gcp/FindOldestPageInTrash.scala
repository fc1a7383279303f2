/*
 * Page message holding an Int page id whose reply type is ItemForRecovery.
 */
package de.dorrora.si3.connector.gcp

import de.dorrora.si3.connector.api.utils.ItemForRecovery
import de.dorrora.si3.server.actors.Message

case class FindOldestPageInTrash(pageId: Int) extends Message[ItemForRecovery] with PageMsg
