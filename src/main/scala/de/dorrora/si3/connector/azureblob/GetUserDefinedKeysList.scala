/*
 * Defines a message asking for the list of user-defined keys held by the given manager.
 */
package de.dorrora.si3.connector.azureblob

import de.dorrora.si3.connector.api.utils.UserDefinedKeysManager
import de.dorrora.si3.server.actors.Message

/**
 * Typed as Message over a list of string pairs, and carries no data besides the manager.
 */
case class GetUserDefinedKeysList(diskKeysManager: UserDefinedKeysManager)
    extends Message[List[(_root_.java.lang.String, _root_.java.lang.String)]]
    with UserKeyManagerMsg
