/*
 * Message asking the given manager for its user-defined keys, answered with a list of string
 * pairs.
 */
package de.dorrora.si3.connector.gcp

import de.dorrora.si3.connector.api.utils.UserDefinedKeysManager
import de.dorrora.si3.server.actors.Message

case class GetUserDefinedKeysList(diskKeysManager: UserDefinedKeysManager) extends Message[List[(String, String)]] with UserKeyManagerMsg
