/*
 * Defines an immutable message asking to clear one user-defined key, carrying the manager instance
 * it concerns.
 */
package de.dorrora.si3.connector.azureblob

import de.dorrora.si3.connector.api.utils.UserDefinedKeysManager
import de.dorrora.si3.server.actors.Message
import java.util.function.Consumer

/**
 * Its Message type parameter is an optional string pair, and a Boolean consumer travels with the
 * message as a field.
 */
case class ClearUserDefinedKey(
      key: String,
      uploadConsumer: Consumer[Boolean],
      diskKeysManager: UserDefinedKeysManager)
    extends Message[Option[(String, String)]]
    with UserKeyManagerMsg
