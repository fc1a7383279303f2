/*
 * Message setting a key's value in the given manager; since the reply is Unit, a Boolean outcome
 * can reach the caller only through uploadConsumer.
 */
package de.dorrora.si3.connector.gcp

import de.dorrora.si3.connector.api.utils.UserDefinedKeysManager
import de.dorrora.si3.server.actors.Message

import java.util.function.Consumer

case class SetUserDefinedKeyValue(key: String, value: String, uploadConsumer: Consumer[Boolean], diskKeysManager: UserDefinedKeysManager) extends Message[Unit] with UserKeyManagerMsg
