package de.dorrora.si3.connector.disk.utils

import de.dorrora.si3.common.{Logging, fail}
import de.dorrora.si3.connector.api.utils.DirSize
import java.nio.file.{FileVisitResult, Files, Path, SimpleFileVisitor}
import java.nio.file.attribute.BasicFileAttributes
import scala.sys.process.*

object AllocateDirSize {

  val logger = Logging.newLogger(getClass.getName)

  /** default export, using the du command. will fail if du is not available (i.e. on non-unix systems)
    */
  private[utils] val du: DirSize = path => {
    logger.info(s"Starts du -sb command for ${path.toAbsolutePath}...")
    // du -sb prints the byte count, a tab, then the path, so the leading digits are the size.
    // Output without a leading digit makes toLong throw.
    Seq("du", "-sb", path.toAbsolutePath.toString).!!.takeWhile(c => c >= '0' && c <= '9').toLong
  }

  /** a regular export on java.nio.file.Files.walkFileTree.
    * for every discovered file, visitFile gets called. We do not care about directories, all elements inside them
    * will be handled as files as well. Thus, we can sum the visited file sizes to retrieve the result.
    *
    * sm_client is tried first
    */
  private[utils] val regular: DirSize = path => {
    val pattern = """(.*) (\d+) (\d+)""".r
    var total = 0L
    try {
      // Any exception here drops to the file-tree walk, whether sm_client is missing or a line
      // fails to match.
      val lines = Seq("sm_client", "fastdir", "-r", "-n", "2", s"$path\\*").lazyLines_!
      if (lines.isEmpty) fail("No output from sm_client")
      var unmatched = false
      lines.foreach {

        // directory
        case pattern(path, _, _) if path.endsWith("/") => ()

        // file
        case pattern(_, kbytes, fsize) => total += fsize.toLong

        // should never happen; the output is still read to its end
        case _ => unmatched = true
      }
      if (unmatched) fail("Line does not match pattern")
    } catch {
      case _: Throwable =>
        // Discards sizes already summed from sm_client lines, so they are not counted twice by the
        // walk.
        total = 0L
        Files.walkFileTree(
          path,
          new SimpleFileVisitor[Path] {
            override def visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult = {
              total += attrs.size
              super.visitFile(file, attrs)
            }
          }
        )
    }
    total
  }

  def apply(): DirSize =
    // Only Windows takes the sm_client/tree-walk path; every other OS relies on du.
    if (System.getProperty("os.name").startsWith("Windows"))
      regular
    else
      du

}
