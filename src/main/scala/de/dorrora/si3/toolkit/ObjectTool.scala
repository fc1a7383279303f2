/*
 * Maps the words after "object" to the object command to run: listing, generating from a template,
 * the fix-2 command, corruption scans, or a metadata scan. Tool.apply calls this partial function
 * and rejects any list it does not match.
 */
package de.dorrora.si3.toolkit

import de.dorrora.si3.toolkit.obj.{ObjectCorruptionScan, ObjectFix2, ObjectGen, ObjectList, ObjectScan}

import scala.util.Try

object ObjectTool extends Tool {

  val task: PartialFunction[List[String], Tool.Runnable] = {
    case "--list" :: _                            => ObjectList
    // If the amount is not an integer, the guard fails and matching drops to the last case, so
    // "--gen t1 x" becomes a non-full scan of the id "--gen".
    case "--gen" :: tmplId :: amount :: _ if Try(amount.toInt).isSuccess  =>
                                                     new ObjectGen(tmplId, amount.toInt)
    case "-f" :: id :: _                          => new ObjectScan(id, isFullMode = true)
    case "--fix-2" :: _                           => ObjectFix2
    // This case must stay above the next one, or "-f" would be read as the id.
    case "corruptions" :: "-f" :: id :: _         => new ObjectCorruptionScan(id, isFullMode = true)
    case "corruptions" :: id :: _                 => new ObjectCorruptionScan(id, isFullMode = false)
    // This catch-all must stay last, since it would swallow every case below it.
    case id :: _                                  => new ObjectScan(id, isFullMode = false)
  }

  def help: String =
    "object <id>".description("prints object meta data and linkages") +
    "object --list".description("prints all object in repository") +
    "object --gen <templateId> <amount>".description("generates objects from template object with given amount of copies") +
    "object corruptions <id>".description("prints list of all corrupted pages and chunks numbers")
}
