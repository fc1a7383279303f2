/*
 * Defines a message that carries one key, its value, a Boolean callback and a
 * UserDefinedKeysManager, with Unit as its declared reply.
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.connector.api.utils.UserDefinedKeysManager
import de.dorrora.si3.server.actors.Message

import java.util.function.Consumer

/**
 * The Unit reply carries no value, so uploadConsumer is the only field here that can pass a
 * Boolean back.
 */
case class SetUserDefinedKeyValue(
    key: String,
    value: String,
    uploadConsumer: Consumer[Boolean],
    diskKeysManager: UserDefinedKeysManager
)                                                                             extends Message[Unit]
    with UserKeyManagerMsg
