/*
 * Gives every toolkit command a dispatcher that runs its partial function over the arguments, plus
 * helpers for formatting help text and checking numbers.
 */
package de.dorrora.si3.toolkit

import java.io.IOException

import de.dorrora.si3.common.util.Output
import de.dorrora.si3.toolkit.Tool.Runnable

import scala.util.Try

object Tool {

  trait Runnable {
    @throws[IOException]
    @throws[IllegalAccessException]
    @throws[NoSuchFieldException]
    def apply(out: Output)(implicit conf: ToolkitConfig): Unit
  }

}

trait Tool {
  def help: String

  /**
   * The isDefinedAt check runs guards too, so a failed guard also ends in the wrong-args error.
   */
  def apply(cmd: List[String]): Runnable = {
    if (task.isDefinedAt(cmd))
      task(cmd)
    else
      throw Toolkit.wrongArgs
  }

  val task: PartialFunction[List[String], Runnable]

  /**
   * Right-aligns the flag in 44 columns so it sits under the left-aligned command text from
   * description.
   */
  def flag(f: String, desc: String): String = f"$f%44s $desc\n"
  implicit class RichString(str: String) {
    def description(d: String): String = f"$str%-44s $d\n"
  }

  def isNumber(s: String): Boolean = Try(s.toInt).isSuccess

}
