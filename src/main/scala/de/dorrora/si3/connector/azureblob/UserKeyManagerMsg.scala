package de.dorrora.si3.connector.azureblob

/** Messages
 */
trait UserKeyManagerMsg
