/*
 * Maps the words after "page" to a page command: GC coverage marking, chunk removal or breaking,
 * or a content scan. Tool.apply throws the wrong-args error for anything left unmatched, such as a
 * non-numeric id.
 */
package de.dorrora.si3.toolkit

import de.dorrora.si3.toolkit.page.PageModifying.{Break, Remove}
import de.dorrora.si3.toolkit.page.{PageContentScan, PageMarkGcCoverage}

object PageTool extends Tool {
  val task: PartialFunction[List[String], Tool.Runnable] = {
    // The optional number is parsed with toInt, so "gc abc" throws NumberFormatException instead
    // of reaching the wrong-args error.
    case "gc" :: tail                                    => new PageMarkGcCoverage(tail.headOption.map(_.toInt))
    case "modify" :: id :: "remove" :: chunks :: _ if isNumber(id) => new Remove(id.toInt, chunks)
    // Only the first word after the chunks is passed on, as the optional flags.
    case "modify" :: id :: "break" :: chunks :: tail if isNumber(id) => new Break(id.toInt, chunks, tail.headOption)
    case id :: _ if isNumber(id)                              => new PageContentScan(id.toInt)
  }

  def help: String =
    "page <id>".description("prints metadata of a page") +
      flag("--full", "when set, prints also not indexed chunks") +
      "page modify <id> remove <chunks>".description("Removes chunks from page") +
      "page modify <id> break <chunks> [flags]".description("Breaks chunks meta data")
}
