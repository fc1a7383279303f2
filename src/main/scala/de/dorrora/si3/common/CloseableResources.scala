package de.dorrora.si3
package common

import scala.util.control.NonFatal

/** Holds a list of [[AutoCloseable]] resources and allows to close them all at once. */
class CloseableResources extends AutoCloseable:
  /** The list of resources */
  private val buf = collection.mutable.ListBuffer.empty[AutoCloseable]

  /** Appends a new resource. */
  def append[T <: AutoCloseable](res: T): T =
    buf.append(res)
    res

  /** Appends a new resource. */
  def append[T](res: T)(closeFun: T => Unit): T =
    // Wrapping the close function lets both overloads share one close order and error handling.
    val a: AutoCloseable = () => closeFun(res)
    buf.append(a)
    res

  /** Closes all resources in the order they were appended, ignoring non-fatal errors. */
  def close(): Unit =
    // Closes in append order, not reverse, and a failing close does not stop the rest. Entries
    // stay in the list, so calling close again closes them again.
    buf.foreach { r =>
      try r.close()
      catch case NonFatal(_) => ()
    }
