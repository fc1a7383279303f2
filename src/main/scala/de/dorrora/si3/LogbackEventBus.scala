/*
 * Records bus events in a log of their own. The companion builds a private logback context whose
 * daily rolling file appender sits behind a non-blocking async appender, then hands its logger and
 * the status file path to the bus. Each published event is logged at INFO, and a server event also
 * rewrites the status file with its keyword and text.
 */
package de.dorrora.si3

import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.classic.{AsyncAppender, Level, Logger, LoggerContext}
import ch.qos.logback.core.rolling.{RollingFileAppender, TimeBasedRollingPolicy}
import de.dorrora.si3.common.{EventBus, richerInstantWrapper}
import de.dorrora.si3.common.EventBus.Event
import de.dorrora.si3.Server.ServerEvent

import java.nio.file.{Files, Path}
import java.time.Instant

class LogbackEventBus(logger: ch.qos.logback.classic.Logger, path: Path) extends EventBus {
  override def publish(e: Event): Unit = {
    logger.info("{} - {}", e.task, e.text)

    e match {
      case ev: ServerEvent =>
        status(ev.keyword, ev.statusText)
      case _ => None
    }
  }

  private def status(key: String, txt: String): Unit = {
    val line = s"${Instant.now().format}: $key $txt"
    // Without open options the file is created or truncated, so it holds only the latest status
    // line, which has no trailing newline.
    Files.write(path, line.getBytes("utf-8"))
  }
}

object LogbackEventBus {
  def apply(conf: MainConfig): LogbackEventBus = {
    val lc = new LoggerContext
    val encoder = new PatternLayoutEncoder
    encoder.setPattern("%d %msg%n")
    encoder.setContext(lc)
    encoder.start()

    val appender = new RollingFileAppender[ILoggingEvent]
    appender.setContext(lc)
    appender.setName("event-bus-appender")
    appender.setFile(conf.eventsDir + "/current.log")
    appender.setEncoder(encoder)
    val policy = new TimeBasedRollingPolicy[ILoggingEvent]
    policy.setContext(lc)
    policy.setParent(appender)
    policy.setFileNamePattern(conf.eventsDir + "/%d{yyyy-MM-dd}.log")
    // Rollover is daily, so 31 periods keep about a month of dated files.
    policy.setMaxHistory(31)
    policy.start()
    appender.setRollingPolicy(policy)
    appender.start()

    val async = new AsyncAppender
    async.setContext(lc)
    // When the async queue is full, events are dropped rather than blocking the publishing thread.
    async.setNeverBlock(true)
    async.addAppender(appender)
    async.setName("event-bus-appender-async")
    async.start()

    val logger = lc.getLogger("LogbackEventBus")
    logger.setAdditive(false) // do not log events from bus into root log
    logger.setLevel(Level.INFO)
    logger.addAppender(async)
    new LogbackEventBus(logger, conf.statusFile)
  }
}
