/*
 * Defines a message that carries a UserDefinedKeysManager and expects a list of string pairs as
 * its reply; it is also typed as UserKeyManagerMsg.
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.connector.api.utils.UserDefinedKeysManager
import de.dorrora.si3.server.actors.Message

case class GetUserDefinedKeysList(
    diskKeysManager: UserDefinedKeysManager
)                                                                             extends Message[List[(String, String)]]
    with UserKeyManagerMsg
