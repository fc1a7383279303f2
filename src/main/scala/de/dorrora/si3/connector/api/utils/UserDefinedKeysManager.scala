package de.dorrora.si3.connector.api.utils

import java.util.function.Consumer

import scala.concurrent.Promise

/**
 * Reads/Writes user defined keys.
 */
trait UserDefinedKeysManager {

    /**
     * Adds/updates a user defined key.
     *
     * @param key
     * the key name
     * @param value
     * the [[String]] value for key
     * @param promise
     * will be completed once the call succeeded or not
     * @param uploadConsumer
     * an optional consumer to maybe change internals to block further requests
     */
    def setKeyValue(key: String, value: String, promise: Promise[Unit] = null, uploadConsumer: Consumer[Boolean] = _ => () ): Unit

    /**
     * Removes a key/value pair.
     *
     * @param key
     * the key name
     * @param promise
     * will be completed once the call succeeded or not
     * @param uploadConsumer
     * an optional consumer to maybe change internals to block further requests
     * @return
     * the removed value for the key or None if key didn't exist
     */
    def clearKey(key: String, promise: Promise[Option[ (String, String) ]] = null, uploadConsumer: Consumer[Boolean] = _ => ()): Option[ (String, String) ]

    /**
     * Returns a [[List]] of key/value tupels.
     *
     * @param promise
     * will be completed once the call succeeded or not
     * @return
     * A [[List]] of key/value tupels
     */
    def getKeyValuesList(promise: Promise[List[ (String, String) ]] = null): List[ (String, String) ]

}
