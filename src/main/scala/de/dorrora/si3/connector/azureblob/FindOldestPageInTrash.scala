package de.dorrora.si3.connector.azureblob

import de.dorrora.si3.connector.api.utils.ItemForRecovery
import de.dorrora.si3.server.actors.Message

/**
 * Find the oldest version of a page item inside the trash area. The result is an [[ItemForRecovery]] instance.
 * @param pageId id of the page
 */
case class FindOldestPageInTrash(pageId: Int)
  extends Message[ItemForRecovery] with PageMsg // reply-type: ItemForRecovery
