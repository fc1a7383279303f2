/*
 * Runs reg query for one HKLM value and parses the value's data out of the printed output.
 */
package de.dorrora.si3

object ReadFromRegWindows {
  import sys.process._

  def apply(path: String, key: String): Option[String] = {
    try {
      val out = Seq("reg", "query", s"HKLM\\$path", "/v", key).!!
      val str = out.split('\n').toList.drop(2).head
      // Drops the key name and the type column, keeping the data after the first space.
      Some(str.split(key).map(_.trim).last.dropWhile(_ != ' ').trim)
    } catch {
      case _: Throwable =>
        None
    }
  }
}
