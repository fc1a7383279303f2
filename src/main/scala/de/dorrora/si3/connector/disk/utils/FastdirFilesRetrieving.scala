package de.dorrora.si3.connector.disk.utils

import java.nio.file.Path
import com.typesafe.scalalogging.Logger
import de.dorrora.si3.connector.api.RepoConfig
import scala.sys.process.Process
import de.dorrora.si3.common._

object FastdirFilesRetrieving {

  sealed trait OutputCommandParameter {
    def n: Byte
  }

  sealed trait SingleOutput extends OutputCommandParameter {
    def n: Byte
  }

  sealed trait MultipleOutput extends OutputCommandParameter {
    def n: Byte
  }

  /**
   * n is passed to sm_client as its -n argument. SingleOutput values give one field per line;
   * MultipleOutput values give "name epoch size".
   */
  case object GetFileName          extends SingleOutput   { val n: Byte = 0 }
  case object GetFullPath          extends SingleOutput   { val n: Byte = 1 }
  case object GetFileNameEpochSize extends MultipleOutput { val n: Byte = 2 }
  case object GetFullPathEpochSize extends MultipleOutput { val n: Byte = 3 }

  val logger: Logger = Logging.newLogger(getClass.getName)

  /** Executes `sm_client` and collects the result.
    *
    * @param dir
    *   directory
    * @param commandParam
    *   command parameter (allows a single output value)
    * @param commandFiltering
    *   filter of command
    * @param filtering
    *   wrapped in iterator - filtering process to generate a specific (wrapped) object
    * @param conf
    *   implicit config which is used to get the location of 'sm_client' from.
    * @tparam A
    *   iterator type
    * @return
    *   *Some* when successful otherwise *None*
    * @example
    *   <code>getFilesIter(dir, GetFullPath)(es => SthNew(es))</code>
    */
  def getFilesIter[A](
      dir: Path,
      commandParam: SingleOutput,
      commandFiltering: String = "*",
      rec: Boolean = false
  )(
      filtering: String => Option[A]
  )(implicit
      conf: RepoConfig
  ): Option[FixedIterator[A]] = {

    val command: String = constructCommand(dir, commandParam, commandFiltering, rec)
    processLinesForSingleOutputCmd(command, filtering)
  }

  /** @see
    *   [[getFilesIter[A]*]]
    */
  def getFilesIterWithSmClientPath[A](
      dir: Path,
      smClientDirPath: Option[Path],
      commandParam: SingleOutput,
      commandFiltering: String = "*",
      rec: Boolean = false
  )(filtering: String => Option[A]): Option[FixedIterator[A]] = {

    val command: String = constructCommandWithSmClientPath(dir, smClientDirPath, commandParam, commandFiltering, rec)
    processLinesForSingleOutputCmd(command, filtering)
  }

  private def processLinesForSingleOutputCmd[A](
      command: String,
      filtering: String => Option[A]
  ): Option[FixedIterator[A]] = {
    val start     = System.currentTimeMillis()
    var counter   = 0L
    val resultSet = SetMut.empty[A]
    try {
      val process = Process(command)
      // Same exit-code rule as the compound variant: a failing command can still produce Some.
      process.lazyLines_!.foreach { line =>
        counter += 1L
        val processRes = filtering(line)
        // filtering runs before the directory check, so it is also called for lines ending in "/"
        // even though their result is thrown away.
        if (!line.endsWith("/") && processRes.isDefined)
          resultSet.add(processRes.get)
      }
      // counter counts raw output lines and size counts kept results, so the log shows how many
      // lines the filter and directory check removed.
      val size = resultSet.size
      logger.info(
        s"Fastdir total retrieved files: ${counter}, count of files after filtering: $size. Took: ${took(start)}"
      )
      Some(FixedIterator.of(resultSet.iterator, size))
    } catch {
      // Any failure becomes None, which the caller takes as the cue to use its fallback listing.
      case e: Throwable =>
        logger.warn(
          s"Fastdir command failed - fallback will be applied. Took: ${took(start)}"
        )
        resultSet.clear()
        None
    }
  }

  /** Executes `sm_client` and collects the result.
    *
    * @param dir
    *   directory
    * @param commandParam
    *   command parameter (allows multiple output values)
    * @param commandFiltering
    *   filter of command
    * @param rec
    *   recursive
    * @param filtering
    *   wrapped in iterator - compound filtering (for multiple filter values) process to generate a specific (wrapped)
    *   object
    * @param conf
    *   implicit config which is used to get the location of 'sm_client' from.
    * @tparam A
    *   iterator type
    * @return
    *   *Some* when successful otherwise *None*
    * @example
    *   <code>getFilesIterWithCompoundFiltering(dir, GetFileNameEpochSize)((name, epoch, size) => SthNew(name, epoch, size))</code>
    */
  def getFilesIterWithCompoundFiltering[A](
      dir: Path,
      commandParam: MultipleOutput,
      commandFiltering: String = "*",
      rec: Boolean = false
  )(
      filtering: (String, String, String) => Option[A]
  )(implicit conf: RepoConfig): Option[FixedIterator[A]] = {

    val command: String = constructCommand(dir, commandParam, commandFiltering, rec)
    processLinesForMultipleOutputCmd(command, filtering)
  }

  /** @see
    *   [[getFilesIterWithCompoundFiltering[A]*]]
    */
  def getFilesIterWithCompoundFilteringWithSmClientPath[A](
      dir: Path,
      smClientDirPath: Option[Path],
      commandParam: MultipleOutput,
      commandFiltering: String = "*",
      rec: Boolean = false
  )(filtering: (String, String, String) => Option[A]): Option[FixedIterator[A]] = {

    val command: String = constructCommandWithSmClientPath(dir, smClientDirPath, commandParam, commandFiltering, rec)
    processLinesForMultipleOutputCmd(command, filtering)
  }

  private def processLinesForMultipleOutputCmd[A](
      command: String,
      filtering: (String, String, String) => Option[A]
  ): Option[FixedIterator[A]] = {
    val start     = System.currentTimeMillis()
    var counter   = 0L
    val resultSet = SetMut.empty[A]
    try {
      val process = Process(command)
      var unmatched = false
      // lazyLines_! does not throw on a non-zero exit code, so a command that fails after printing
      // lines still yields Some with whatever was read. Only an exception while starting or
      // reading the process reaches the catch.
      process.lazyLines_!.foreach { line =>
        counter += 1L
        // The regex must match the whole line. The greedy first group keeps spaces inside names,
        // and the last two number fields become epoch and size, e.g. "a b.txt 12 34" gives ("a
        // b.txt", "12", "34").
        val pattern = "(.*) (\\d+) (\\d+)".r
        line match {
          case pattern(nameOrPath, epoch, size) if !unmatched =>
            val processRes = filtering(nameOrPath, epoch, size)
            if (!nameOrPath.endsWith("/") && processRes.isDefined)
              resultSet.add(processRes.get)
          case _ =>
            // One line that does not fit the pattern aborts the whole listing once the output has
            // been read to the end; the catch then returns None and every line collected so far is dropped.
            unmatched = true
        }
      }
      if (unmatched) throw fail("Line does not match pattern")
      val size = resultSet.size
      logger.info(
        s"Fastdir total retrieved files: ${counter}, count of files after filtering: $size. Took: ${took(start)}"
      )
      Some(FixedIterator.of(resultSet.iterator, size))
    } catch {
      case e: Throwable =>
        logger.warn(
          s"Fastdir command failed - fallback will be applied. Took: ${took(start)}"
        )
        resultSet.clear()
        None
    }
  }

  def constructCommand(dir: Path, param: OutputCommandParameter, commandFiltering: String = "*", rec: Boolean = false)(
      implicit conf: RepoConfig
  ): String = {
    // The same separator goes both before sm_client and between dir and the filter. The paths are
    // quoted, so one with a space stays one argument.
    val slash     = if (System.getProperty("os.name").startsWith("Windows")) "\\" else "/"
    val r: String = if (rec) " -r" else ""
    conf.smClientDir match {
      case Some(smClientPath) =>
        s"\"$smClientPath${slash}sm_client\" fastdir$r -n ${param.n} \"$dir$slash$commandFiltering\""
      case None =>
        s"sm_client fastdir$r -n ${param.n} \"$dir$slash$commandFiltering\""
    }
  }

  def constructCommandWithSmClientPath(
      dir: Path,
      smClientDirPath: Option[Path],
      param: OutputCommandParameter,
      commandFiltering: String = "*",
      rec: Boolean = false
  ): String = {
    val slash     = if (System.getProperty("os.name").startsWith("Windows")) "\\" else "/"
    val r: String = if (rec) " -r" else ""
    smClientDirPath match {
      case Some(smClientPath) =>
        s"\"$smClientPath${slash}sm_client\" fastdir$r -n ${param.n} \"$dir$slash$commandFiltering\""
      case None =>
        s"sm_client fastdir$r -n ${param.n} \"$dir$slash$commandFiltering\""
    }
  }

  private def took(start: Long): String = (System.currentTimeMillis() - start).humanDuration
}
