package de.dorrora.si3

import de.dorrora.si3.common.Errors.{RequirementsFailed, ServerError}

import scala.collection.mutable
import scala.language.implicitConversions

package object common extends RichScala with TrackFileIO {

  type SetMut[A] = mutable.Set[A]
  val SetMut: mutable.Set.type = mutable.Set

  type MapMut[K, V] = mutable.Map[K, V]
  val MapMut: mutable.Map.type = mutable.Map

  /** the largest chunk; a chunk size stored as 0 stands for it */
  val MaxChunkSize: Int = 65536

  val MaxShort: Int = 0xFFFF

  /** counts the page entries of the page files tracker */
  val PagesCountTracker = new Tracker

  @inline implicit def richerIntWrapper(x: Int): RicherLong = new RicherLong(x)

  /** Throws a [[ServerException]] of the given kind. */
  def fail(msg: String, kind: String = ServerError, cause: Throwable = null): Nothing =
    throw error(msg, kind, cause)

  /** Creates a [[ServerException]] of the given kind without throwing it. */
  def error(msg: String, kind: String = ServerError, cause: Throwable = null): ServerException =
    new ServerException(kind, msg, cause, false)

  /** Throws a [[ServerException]] with [[Errors.RequirementsFailed]] when the condition does not hold. */
  @inline def require(cond: Boolean, msg: => String): Unit =
    if (!cond) fail(msg, RequirementsFailed)
}
