/*
 * Parses command-line arguments into a repository config, an output target and a runnable built by
 * the named tool, then runs it against that config. Bad argument shapes or unknown tool names
 * throw WrongInputArgsException, which main catches and answers with the help text.
 */
package de.dorrora.si3.toolkit

import de.dorrora.si3.common.AdjustLoggerLevel
import de.dorrora.si3.common.util.{ConsoleOutput, FileOutput, Output}

class WrongInputArgsException extends RuntimeException

/** Runs certain tools on a repository. */
object Toolkit {

  AdjustLoggerLevel.warn("ROOT")

  /**
   * Its type is Nothing, so it fits wherever parse or toolOf expects a value.
   */
  def wrongArgs = throw new WrongInputArgsException

  lazy val toolkits: Map[String, Tool] = Map("object" -> ObjectTool, "page" -> PageTool)

  def printHelp() = {
    ConsoleOutput("Si3 toolkit")
    ConsoleOutput("usage: <path-to-repository> <command>")
    ConsoleOutput("commands:\n")
    toolkits.values.map(_.help).foreach(h => ConsoleOutput(h + "\n"))
    sys.exit()
  }

  def main(args: Array[String]): Unit = {
    ConsoleOutput(s"debug: args - ${args.mkString("[", ",", "]")}")
    try {
      val (conf, out, run) = parse(args.toList)
      run(out)(conf)
    } catch {
      case _: WrongInputArgsException =>
        printHelp()
    }
    sys.exit(0)
  }

  private def parse(args: List[String]): (ToolkitConfig, Output, Tool.Runnable) = {
    def toolOf(tool: String, cmd: List[String]) =
      toolkits.get(tool).map(_.apply(cmd)).getOrElse(wrongArgs)

    args match {
      // Example: "repo -o out.txt page x" writes to out.txt and passes List("x") to the page tool.
      case repoDir :: "-o" :: outPath :: tool :: rest =>
        (ToolkitConfig(repoDir), FileOutput.sync(outPath), toolOf(tool, rest))
      // Must follow the "-o" case, because this pattern would also match "-o" as the tool name.
      case repoDir :: tool :: rest => (ToolkitConfig(repoDir), ConsoleOutput, toolOf(tool, rest))
      case _ => wrongArgs
    }
  }

}
