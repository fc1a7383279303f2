/*
 * Declares an actor message that carries a key string, a Boolean consumer and a keys manager, and
 * marks itself as a key-manager message.
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.connector.api.utils.UserDefinedKeysManager
import de.dorrora.si3.server.actors.Message

import java.util.function.Consumer

/**
 * The Message type parameter is an optional pair of strings.
 */
case class ClearUserDefinedKey(
                                key:String,
                                uploadConsumer:Consumer[Boolean],
                                diskKeysManager: UserDefinedKeysManager
                              ) extends Message[Option[(String,String)]] with UserKeyManagerMsg
