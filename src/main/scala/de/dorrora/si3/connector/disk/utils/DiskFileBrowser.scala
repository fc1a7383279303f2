/*
 * Lists the direct entries of a directory under the configured repository root as FileItem
 * records, returned in an already-completed Future. Paths that normalize outside the root are
 * rejected first. An external command from FastdirFilesRetrieving is then run, and each output
 * line is parsed into name, modification epoch and size. If anything throws, the directory is
 * listed again with java.nio instead.
 */
package de.dorrora.si3.connector.disk.utils

import de.dorrora.si3.common.Logging
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.utils.*

import java.nio.file.{ Files, Path, Paths }
import java.time.Instant
import scala.concurrent.Future
import scala.jdk.CollectionConverters.*

class DiskFileBrowser(using conf: RepoConfig) extends FileBrowser:

  import Logging.*
  import de.dorrora.si3.common.given
  import de.dorrora.si3.common.fail

  val logger = newLogger(getClass.getName)

  override def browse(path: String): Future[Seq[FileItem]] =
    import scala.sys.process.*
    val rootPath    = Paths.get(conf.root.toString).toAbsolutePath.normalize
    val fullPath    = Paths.get(conf.root.toString, path).toAbsolutePath.normalize
    // Both paths are normalized, so an input such as "../x" resolves above the root, fails this
    // check and yields a failed Future.
    if !fullPath.startsWith(rootPath) then
      return Future.failed(IllegalArgumentException(s"Path is outside of the repository root: $path"))
    val command     = FastdirFilesRetrieving.constructCommand(fullPath, FastdirFilesRetrieving.GetFileNameEpochSize)
    val filesList   = scala.collection.mutable.ListBuffer.empty[FileItem]
    val start       = System.currentTimeMillis()
    var counter     = 0L
    try
      Process(command)
        .lazyLines_!
        .foreach { line =>
          counter += 1
          // each line: "<name> <epoch seconds> <size>"
          val pattern = "(.*) (\\d+) (\\d+)".r
          line match
            case pattern(fileName, epoch, sizeStr) =>
              val (fileType, size) =
                // A trailing slash marks a directory, so its size field is discarded.
                if fileName.endsWith("/") then
                  ("DIRECTORY", None)
                else
                  ("FILE", Some(sizeStr.toLong))
              filesList.addOne(FileItem(fileName, fileType, List("DISK"), Some(Instant.ofEpochSecond(epoch.toLong)), size))
            case _ => fail("Line does not match pattern")
        }
      logger.info(s"Fastdir retrieved files: $counter. Took: ${(System.currentTimeMillis() - start).humanDuration}")
      Future.successful(filesList.toSeq)
    catch case _ =>
      logger.warn(s"Fastdir command failed - fallback will be applied. Took: ${(System.currentTimeMillis() - start).humanDuration}")

      // fallback method in pure scala
      import scala.util.Using
      // Using.resource closes the stream when the block ends, so the entries are mapped inside it.
      val files = Using.resource(Files.newDirectoryStream(fullPath)): s =>
        s.asScala
          .map(x =>
            val (fileType, size) = getTypeAndSize(x)
            FileItem(x.getFileName().toString(), fileType, List("DISK"), Some(modifiedTime(x)), size)
          )
      Future.successful(files.toSeq)

  private def size(p: Path): Long            = Files.size(p)
  private def modifiedTime(p: Path): Instant = Files.getLastModifiedTime(p).toInstant
  /**
   * Directories get no size, the same as in the command path.
   */
  private def getTypeAndSize(p: Path): (String, Option[Long]) =
    if Files.isDirectory(p) then
      ("DIRECTORY", None)
    else
      ("FILE", Some(size(p)))
