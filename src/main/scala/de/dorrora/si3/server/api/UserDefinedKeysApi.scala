/*
 * Declares asynchronous storage of String key-value pairs: set, clear returning an optional pair,
 * and list.
 */
package de.dorrora.si3.server.api

import scala.concurrent.Future

trait UserDefinedKeysApi {
    def setKeyValue(key: String, value: String): Future[(String, String)]
    def clearKey(key: String): Future[Option[(String, String)]]
    def getKeyValuesList: Future[List[(String, String)]]
}
