/*
 * Two plain case classes: a string key/value pair and a timeout held as a Long.
 */
package de.dorrora.si3.http

case class KeyValue(key: String, value: String)
case class TimeoutConfig(timeout: Long)
