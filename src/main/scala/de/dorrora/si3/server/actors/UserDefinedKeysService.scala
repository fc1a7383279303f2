/*
 * Runs each call to the wrapped user-defined-keys manager inside a Future on the implicit
 * ExecutionContext, so the manager's work stays off the caller's thread. The trait fixes the
 * asynchronous result types that the api expects.
 */
package de.dorrora.si3.server.actors

import de.dorrora.si3.common.Logging
import de.dorrora.si3.connector.api.utils
import de.dorrora.si3.server.api.UserDefinedKeysApi

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

object UserDefinedKeysService {

  // Implementation class for the user-defined-keys api
  class Impl(userDefinedKeysManager: utils.UserDefinedKeysManager)(implicit ec: ExecutionContext) extends UserDefinedKeysService with Logging {

    /**
     * The manager's own result is discarded. On success the future yields the pair that was passed
     * in, and a thrown exception fails the future unchanged.
     */
    override def setKeyValue(key: String, value: String): Future[(String, String)] = Future {
      userDefinedKeysManager.setKeyValue(key, value)
    }.transform {
      case Success(_) => Success((key, value))
      case Failure(ex) => Failure(ex)
    }

    override def clearKey(key: String): Future[Option[(String, String)]] = Future {
      userDefinedKeysManager.clearKey(key)
    }

    override def getKeyValuesList: Future[List[(String, String)]] = Future {
      userDefinedKeysManager.getKeyValuesList()
    }
  }

}

// Service trait for the user-defined-keys api
trait UserDefinedKeysService extends UserDefinedKeysApi {

  def setKeyValue(key: String, value: String): Future[(String, String)]

  def clearKey(key: String): Future[Option[(String, String)]]

  def getKeyValuesList: Future[List[(String, String)]]

}
