/*
 * Expands the NumericState calls at compile time into code that reads the receiver's eligible
 * fields directly. listVars picks those fields from the receiver's static type; the four expand
 * methods turn them into quasiquote trees that print, add or map them. Each tree is untypechecked
 * so the call site typechecks it afresh.
 */
package de.dorrora.si3.common.util

import scala.reflect.macros.blackbox

private[util] class NumericStateMacro(val c: blackbox.Context) {

  import c.universe._

  val debug = false

  val self: Tree = c.prefix.tree

  case class VarHolder(name: String, field: Symbol, tpe: Type)

  def expandStringAll: c.Tree = {
    val tree = mkStringTree(checkZero = false)
    if (debug) println("expandStringAll: " + tree)
    c.untypecheck(tree)
  }

  def expandStringIncremented: c.Tree = {
    val tree = mkStringTree(checkZero = true)
    if (debug) println("expandStringIncremented: " + tree)
    c.untypecheck(tree)
  }

  def expandMerge(other: c.Tree): c.Tree = {
    val vars = listVars().map { v =>
      // Each field becomes `self.f += other.f`; the block then ends with self, which is its
      // result.
      q"$self.${v.field} += $other.${v.field}"
    }
    val tree = q"..$vars; $self"
    if (debug) println("expandMerge: " + tree)
    c.untypecheck(tree)
  }

  def expandToMap: c.Tree = {
    val vars = listVars().map { v =>
      q"(${v.name}, $self.${v.field})"
    }
    val tree = q"Map(..$vars)"
    if (debug) println("expandMerge: " + tree)
    c.untypecheck(tree)
  }

  private def mkStringTree(checkZero: Boolean): c.Tree = {
    val vars = listVars().map { v =>
      q"(${v.name}, $self.${v.field})"
    }
    // With checkZero, a pair passes only when nonzero: fields a=0, b=3 give "[b=3]" under the
    // default separators.
    val condition = if (checkZero) q"value != 0" else q"true"
    q"""
      List(..$vars).
        collect{case (name, value) if $condition => name + $self.connector + value}.
        mkString($self.prefix, $self.separator, $self.suffix)"""
  }

  // Collects the public getters whose type weakly conforms to Long and whose field is not marked with ignore
  private def listVars(): List[VarHolder] = {
    var acc: List[VarHolder] = Nil
    c.prefix.actualType.members.view.
      filter(x => x.isMethod && x.isPublic).
      map(_.asMethod).
      filter(_.isGetter).
      filterNot(_.accessed.annotations.exists(_.tree.tpe <:< typeOf[NumericState#ignore])).
      foreach(v => {
        val tpe = v.returnType
        // Weak conformance admits Long, Int, Short and Byte getters, but not Double.
        if (tpe.weak_<:<(typeOf[Long])) {
          // Prepending, so acc ends up in the reverse of the order the members are visited.
          acc ::= VarHolder(v.name.decodedName.toString, v, tpe)
        }
      })
    acc
  }

}
