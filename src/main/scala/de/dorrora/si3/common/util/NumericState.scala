package de.dorrora.si3.common.util

import java.lang.reflect.{Field, Modifier}

/**
 * Implementations report every public numeric getter, so each one shows up in all four outputs
 * unless it is marked with ignore.
 */
trait NumericState {

  /**
    * Prints the current state as string including all variables
    *
    * @return state
    * @example
    * {{{
    * StatsMeter statsMeter = ...
    * System.out.println("current statsMeter state: " + statsMeter.stringAll)
    * }}}
    */
  def stringAll: String = mkString(checkZero = false)

  /**
    * Prints the current state as string including all variables with a non-zero value.
    *
    * @return state
    * @example
    * {{{
    * StatsMeter statsMeter = ...
    * System.out.println("current statsMeter state updates: " + statsMeter.stringIncremented)
    * }}}
    */
  def stringIncremented: String = mkString(checkZero = true)

  /**
    * Merges an Object's state into the current object.
    *
    * @param other The object whose numeric values are added to the current object.
    * @return The merged result.
    */
  def merge(other: NumericState): this.type = {
    numericFields.foreach { f =>
      f.getType match {
        case java.lang.Long.TYPE => f.setLong(this, f.getLong(this) + f.getLong(other))
        case java.lang.Integer.TYPE => f.setInt(this, f.getInt(this) + f.getInt(other))
        case java.lang.Short.TYPE => f.setShort(this, (f.getShort(this) + f.getShort(other)).toShort)
        case _ => f.setByte(this, (f.getByte(this) + f.getByte(other)).toByte)
      }
    }
    this
  }

  /**
    * Converts state to Map
    *
    * @return Map of values
    */
  def toMap: Map[String, AnyVal] = numericFields.map(f => f.getName -> f.get(this).asInstanceOf[AnyVal]).toMap

  private def mkString(checkZero: Boolean): String =
    numericFields.map(f => f.getName -> f.get(this).asInstanceOf[Number].longValue())
      .collect { case (name, value) if !checkZero || value != 0 => name + connector + value }
      .mkString(prefix, separator, suffix)

  /**
   * The integral fields that a public getter of the same name reads, those marked with ignore
   * (a transient field) left out, in declaration order.
   */
  private def numericFields: List[Field] = {
    val integral = Set[Class[?]](java.lang.Long.TYPE, java.lang.Integer.TYPE, java.lang.Short.TYPE, java.lang.Byte.TYPE)
    Iterator.iterate[Class[?]](getClass)(_.getSuperclass).takeWhile(_ != null).toList.reverse
      .flatMap(_.getDeclaredFields)
      .filter { f =>
        integral(f.getType) && !Modifier.isTransient(f.getModifiers) && !Modifier.isStatic(f.getModifiers) &&
          getClass.getMethods.exists(m => m.getName == f.getName && m.getParameterCount == 0)
      }
      .map { f => f.setAccessible(true); f }
  }

  /**
    * Tuple of prefix, connector, separator, suffix.
    */
  protected val separators: (String, String, String, String) = Tuple4("[", "=", ",", "]")

  /**
   * These four read separators on every call, so overriding separators changes the output of
   * stringAll and stringIncremented.
   */
  def prefix: String = separators._1

  def connector: String = separators._2

  def separator: String = separators._3

  def suffix: String = separators._4

  /**
    * Annotation to mark fields which should be ignored: a transient field, which the reflection sees.
    */
  type ignore = scala.transient

}
