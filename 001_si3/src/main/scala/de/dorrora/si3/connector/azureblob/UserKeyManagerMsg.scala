package de.dorrora.si3.connector.azureblob

/** Messages
 */
sealed trait UserKeyManagerMsg
