/*
 * Creates non-daemon, normal-priority threads named by a prefix plus a running number, each
 * logging any uncaught exception.
 */
package de.dorrora.si3.common.util

import java.{util => ju}
import java.util.concurrent.ThreadFactory

import org.slf4j.LoggerFactory

class NamedThreadFactory(name: String) extends ThreadFactory {
	/**
	 * Starts at -1 because incrementAndGet runs before use, so the first thread is named "name-0"
	 * and the next "name-1".
	 */
	private val count = new ju.concurrent.atomic.AtomicInteger(-1)
	override def newThread(r: Runnable): Thread = {
		val thread = new Thread(r)
		thread.setName(s"$name-${count.incrementAndGet()}")
		if (thread.isDaemon)
			thread.setDaemon(false)

		if (thread.getPriority != Thread.NORM_PRIORITY)
			thread.setPriority(Thread.NORM_PRIORITY)

		thread.setUncaughtExceptionHandler( (t: Thread, e: Throwable) => {
			LoggerFactory.getLogger(this.getClass).error(s"UncaughtException-${t.getName}", e)
		})

		thread
	}
}
