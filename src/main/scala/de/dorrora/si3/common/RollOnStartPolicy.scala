package de.dorrora.si3.common

import ch.qos.logback.core.rolling.{SizeAndTimeBasedFNATP, SizeAndTimeBasedRollingPolicy}
import ch.qos.logback.core.util.FileSize

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/** Rolling policy that rolls a non-empty active log file over once, on the first event after start. */
class RollOnStartPolicy[E] extends SizeAndTimeBasedRollingPolicy[E]:

  private val MAX_FILE_SIZE: String = "100MB"

  /** Trigger exactly one roll over the current log file */
  private val alreadyTriggered = new AtomicBoolean(false)

  /**
   * Until the one-shot roll has fired, no rolling happens at all, not even on size or time.
   */
  override def isTriggeringEvent(activeFile: File, event: E): Boolean =

    // compareAndSet lets only one thread claim the roll. A null or empty file does not use up the
    // one-shot.
    if activeFile != null && activeFile.length() > 0 && alreadyTriggered.compareAndSet(false, true) then
      val triggeringPolicy = getTimeBasedFileNamingAndTriggeringPolicy.asInstanceOf[SizeAndTimeBasedFNATP[E]]

      triggeringPolicy.setMaxFileSize(FileSize.valueOf("1"))
      List.range(0, 16).foreach(_ => triggeringPolicy.isTriggeringEvent(activeFile, event))
      // After the forced roll, the size limit is 100MB regardless of the configured maxFileSize.
      triggeringPolicy.setMaxFileSize(FileSize.valueOf(MAX_FILE_SIZE))

      true

    else if alreadyTriggered.get() then
      super.isTriggeringEvent(activeFile, event)

    else false

end RollOnStartPolicy
