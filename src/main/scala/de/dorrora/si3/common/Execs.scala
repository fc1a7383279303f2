package de.dorrora.si3
package common

import util.NamedThreadFactory

import java.util.concurrent.{ExecutorService, Executors, SynchronousQueue, ThreadPoolExecutor, TimeUnit}
import scala.concurrent.ExecutionContextExecutor

/** Some build-in thread pool definitions */
object Execs:
  /** The number of processors available to the JVM. */
  def runtimeCores: Int = Runtime.getRuntime.availableProcessors

  /** New single thread pool with the given `name`. */
  def single(name: String): ExecutorService =
    Executors.newSingleThreadExecutor(NamedThreadFactory(name))

  /** New fixed thread pool with `numThreads` threads and the given `name`. */
  def fixed(name: String, numThreads: Int = Runtime.getRuntime.availableProcessors): ExecutorService =
      Executors.newFixedThreadPool(numThreads, NamedThreadFactory(name))

  /** New thread pool with 0 core size. Threads are created as needed and idle ones are kept for 60 seconds. */
  def cached(name: String): ExecutorService =
    // There are no core threads and the queue only hands tasks off. Each task that finds no idle
    // thread gets a new one, without limit, and idle threads end after 60 seconds.
    ThreadPoolExecutor(
      0,
      Integer.MAX_VALUE,
      60L, TimeUnit.SECONDS,
      new SynchronousQueue[Runnable](false),
      new NamedThreadFactory(name)
    )

  /** Synchronous execution context not really async. */
  implicit object syncEc extends ExecutionContextExecutor:
    /**
     * Runs the task on the caller's thread, so exceptions reach the caller directly.
     */
    override def execute(runnable: Runnable): Unit = runnable.run()
    override def reportFailure(cause: Throwable): Unit = cause.printStackTrace()

  /** Shuts down the pool and waits for the given time until all remaining tasks are finished. */
  def shutdownAndWait(e: ExecutorService, sec: Int): Unit =
    // Stops new submissions and waits up to sec seconds. If tasks remain after that, running ones
    // are interrupted and queued ones dropped.
    e.shutdown()
    if !e.awaitTermination(sec,TimeUnit.SECONDS) then
      e.shutdownNow
    e.shutdownNow
