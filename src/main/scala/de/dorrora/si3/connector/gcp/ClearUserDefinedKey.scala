/*
 * Defines a message to clear one user-defined key, carrying the key, a Boolean consumer and the
 * keys manager.
 */
package de.dorrora.si3.connector.gcp

import de.dorrora.si3.connector.api.utils.UserDefinedKeysManager
import de.dorrora.si3.server.actors.Message

case class ClearUserDefinedKey(
    key: String,
    uploadConsumer: java.util.function.Consumer[Boolean],
    diskKeysManager: UserDefinedKeysManager
) extends Message[Option[(String, String)]] with UserKeyManagerMsg
