/*
 * Defines an immutable message that sets a user-defined key to a value through the given manager.
 */
package de.dorrora.si3.connector.azureblob

import de.dorrora.si3.connector.api.utils.UserDefinedKeysManager
import de.dorrora.si3.server.actors.Message
import java.util.function.Consumer

/**
 * Its Message type parameter is Unit, and like the other key messages it is also tagged
 * UserKeyManagerMsg.
 */
case class SetUserDefinedKeyValue(
      key: String,
      value: String,
      uploadConsumer: Consumer[Boolean],
      diskKeysManager: UserDefinedKeysManager)
    extends Message[Unit]
    with UserKeyManagerMsg
