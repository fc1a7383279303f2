package de.dorrora.si3.connector.api.utils

/**
 * The timestamp is kept as a String, so its format is never checked.
 */
case class ItemForRecovery(pageId: Int, timestamp: String, fullPgcName: String, fullPgName: String, isLocal: Boolean)
