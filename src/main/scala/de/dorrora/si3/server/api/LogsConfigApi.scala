package de.dorrora.si3.server.api

/**
  * Api to the server log configuration
  */
trait LogsConfigApi {

  /**
    * Enable or disable period log retention
    * @param newStatus
    *                  Either if the Sanity is pass fail
    */
  def changeLogsRetentionTimeBasedOnSanityStatus(newStatus:Boolean):Unit

}
