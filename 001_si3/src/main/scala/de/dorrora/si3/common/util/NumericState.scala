package de.dorrora.si3.common.util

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
  def stringAll: String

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
  def stringIncremented: String

  /**
    * Merges an Object's state into the current object.
    *
    * @param other The object whose numeric values are added to the current object.
    * @return The merged result.
    */
  def merge(other: NumericState): this.type

  /**
    * Converts state to Map
    *
    * @return Map of values
    */
  def toMap: Map[String, AnyVal]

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
    * Annotation to mark fields which should be ignored by the Macro.
    */
  class ignore extends scala.annotation.StaticAnnotation

}
