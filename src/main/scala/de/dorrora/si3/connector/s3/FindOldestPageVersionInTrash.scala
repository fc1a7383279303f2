/*
 * Declares a page message carrying a page ID, typed by ItemForRecovery.
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.connector.api.utils.ItemForRecovery
import de.dorrora.si3.server.actors.Message

case class FindOldestPageVersionInTrash(pageId: Int) extends Message[ ItemForRecovery ] with PageMsg
