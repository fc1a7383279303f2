/*
 * Sets the level of logback loggers by name, casting each SLF4J logger to the logback Logger class
 * so its level can change.
 */
package de.dorrora.si3
package common

import org.slf4j.LoggerFactory
import ch.qos.logback.classic.{Level, Logger}

/** Static helper to adjust logback loggers. */
object AdjustLoggerLevel:
  def info(logger: String): Unit = setLevel(logger, Level.INFO)
  def warn(logger: String): Unit = setLevel(logger, Level.WARN)
  def off(logger: String):  Unit = setLevel(logger, Level.OFF)

  def setLevel(logger: String, level: Level): Unit =
    // The cast throws ClassCastException when the returned logger is not a logback Logger.
    LoggerFactory.getLogger(logger).asInstanceOf[Logger].setLevel(level)
