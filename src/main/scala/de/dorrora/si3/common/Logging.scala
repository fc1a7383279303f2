/*
 * Gives each mixing class an SLF4J-backed logger, and reloads logback at runtime from a
 * configuration built by merging a default and a custom logback XML file.
 * updateConfigLogbackFileWithMerging parses both files and merges top-level nodes matched by label
 * and "name" attribute, recursing through mergeNodes, mergeInnerNodesRecursion and mergeMetadata.
 * It also merges DOCTYPE ENTITY values and turns their expanded literals back into entity
 * references. When the server sanity status is not OK, it sets the SERVER_APPENDER retention to
 * fixed values through updateLogsRetentionTimeForServerAppender, which first dumps the original
 * values as JSON. The result is written to disk and handed to updateConfigFile, which resets the
 * logback context, applies the file and notifies the consumer.
 */
package de.dorrora.si3.common

import spray.json.{JsObject, JsString}

import java.nio.charset.StandardCharsets
import java.nio.file.{AccessDeniedException, Files, Path}
import java.util.function.Consumer
import scala.xml.{Node, XML}

trait Logging:
  /**
   * Named after the runtime class, not the trait, so each concrete class logs under its own name.
   */
  protected val logger: com.typesafe.scalalogging.Logger = newLogger(getClass.getName)

  /**
   * Overridable hook; the default delegates to the companion's factory.
   */
  protected def newLogger(name: String): com.typesafe.scalalogging.Logger = Logging.newLogger(name)
end Logging

object Logging:
  def newLogger(name: String): com.typesafe.scalalogging.Logger =
    com.typesafe.scalalogging.Logger(org.slf4j.LoggerFactory.getLogger(name))
  
  /**
   * The companion's own logger, used by the static merge and retention helpers.
   */
  private val logger = newLogger(getClass.getName)  
  private val ENTITY = "ENTITY"  
  private val MAX_HISTORY_OPEN_TAG = "<maxHistory>"
  private val MAX_HISTORY_CLOSE_TAG = "</maxHistory>"
  private val TOTAL_SIZE_CAP_OPEN_TAG = "<totalSizeCap>"
  private val TOTAL_SIZE_CAP_CLOSE_TAG = "</totalSizeCap>"
  
  /**
   * Value put into SERVER_APPENDER's maxHistory when the sanity status is not OK.
   */
  val MAX_HISTORY = "30"
  /**
   * Value put into SERVER_APPENDER's totalSizeCap in the same case.
   */
  val TOTAL_SIZE_CAP = "100GB"

  /**
   * Does nothing for a null or missing path. The consumer is called only after doConfigure
   * succeeds. A JoranException is logged with logback's status messages, and any other exception
   * propagates to the caller.
   */
  private[si3] def updateConfigFile(logbackFilePath: Path, setNewLogbackConfigFileConsumer: Consumer[Path]): Unit =
    import org.slf4j.LoggerFactory

    import ch.qos.logback.classic.LoggerContext
    import ch.qos.logback.classic.joran.JoranConfigurator
    import ch.qos.logback.core.joran.spi.JoranException
    import ch.qos.logback.core.util.StatusPrinter

    if logbackFilePath != null && Files.exists(logbackFilePath) then
      val context: LoggerContext = LoggerFactory.getILoggerFactory.asInstanceOf[LoggerContext]
      try
        val configurator = new JoranConfigurator
        configurator.setContext(context)
        // Reset drops the currently configured appenders and loggers so the new file fully
        // replaces them instead of adding to them.
        context.reset()
        configurator.doConfigure(logbackFilePath.toFile)
        setNewLogbackConfigFileConsumer.accept(logbackFilePath)
        logger.info("Logback configuration file is successfully changed to {}", logbackFilePath)
      catch
        case _: JoranException =>
          logger.error("Failed to set up logback configuration file {}", logbackFilePath)
          StatusPrinter.printInCaseOfErrorsOrWarnings(context)

  /**
   * Handles three cases: both files present means a merge; a missing default file is only logged;
   * a missing custom file only updates retention in place on the default file when the sanity
   * status is not OK.
   */
  def updateConfigLogbackFileWithMerging(defaultLogbackFilePath: Path,
                                         customLogbackFilePath: Path,
                                         pathToResultXMLFileIni: Path,
                                         resultingFilePathHardcoded: Path,
                                         pathToServerSanityStatus: Path,
                                         logsOriginalValuesDump: Path,
                                         setNewLogbackConfigFileConsumer: Consumer[Path]): Unit =
    // Returns the attribute text for the merged opening tag. Custom values override default ones
    // and custom-only attributes are appended. When the custom node has no attributes, the default
    // attribute string comes back unchanged.
    def mergeMetadata(node: Node, custom: Node): String =
      def createMap(metadataStr: String): Map[String, String] =
        // Splits on a closing quote plus space and restores the quote. Keys keep the text before
        // "=", and values keep "=" and the quotes, so key + value rebuilds the attribute. Example:
        // a="1" b="2" gives a -> ="1" and b -> ="2".
        metadataStr.split("\" ")
          .filter(_.nonEmpty)
          .map(str => if str.last != '\"' then str + '\"' else str)
          .map(str =>
            val indexOfEndKey = str.indexOf("=")
            str.substring(0, indexOfEndKey) -> str.substring(indexOfEndKey, str.length))
          .toMap

      val defaultMetadataStr = node.attributes.toString.trim
      val customMetadataStr = custom.attributes.toString.trim

      if customMetadataStr.nonEmpty then
        val defaultMetadataMap = createMap(defaultMetadataStr)
        val customMetadataMap = createMap(customMetadataStr)

        val mergedMetadataMap: Map[String, String] =
          defaultMetadataMap.map(tuple =>
            if customMetadataMap contains tuple._1 then
              val customValue = customMetadataMap(tuple._1)
              val mergedValue = if tuple._2 != customValue then customValue else tuple._2
              tuple._1 -> mergedValue

            else tuple) ++ customMetadataMap.filterNot(keyValue => defaultMetadataMap contains keyValue._1)

        // Map iteration order decides the attribute order in the output, which need not match the
        // source order.
        mergedMetadataMap.map((key, value) => key + value).mkString(" ")

      else defaultMetadataStr
    end mergeMetadata

    // A childless custom node keeps the default body and only rewrites its opening tag with the
    // merged attributes. A childless default node paired with a custom node that has children
    // takes the custom body under the default tag name. All other pairs merge child by child.
    def mergeNodes(defaultNode: Node, customNode: Node): String =
      if customNode.child.isEmpty then
        val mergedAttributes = mergeMetadata(defaultNode, customNode)
        val attributesWithSpaces: String = if mergedAttributes.nonEmpty then " " + mergedAttributes else mergedAttributes
        val dStr = defaultNode.toString()
        // A self-closing tag is kept only when the default element has no children.
        val closingSlash = if defaultNode.child.isEmpty then "/" else ""

        val firstLine =
          dStr.substring(0, dStr.indexOf("<") + 1) + defaultNode.label + attributesWithSpaces + closingSlash + ">"

        // The regex matches on the first line from the first '<' to the last '>', because '.' does
        // not cross newlines. quoteReplacement keeps '$' and '\' in attribute values literal.
        dStr.replaceFirst("<.*>", java.util.regex.Matcher.quoteReplacement(firstLine))

      else if defaultNode.child.isEmpty && customNode.child.nonEmpty then
        val mergedAttributes = mergeMetadata(defaultNode, customNode)
        val attributesWithSpaces: String = if mergedAttributes.nonEmpty then " " + mergedAttributes else mergedAttributes
        val dStr = defaultNode.toString()

        val firstLine =
          dStr.substring(0, dStr.indexOf("<") + 1) + defaultNode.label + attributesWithSpaces + ">"

        customNode.toString().replaceFirst("<.*>", java.util.regex.Matcher.quoteReplacement(firstLine))

      else mergeInnerNodesRecursion(defaultNode, customNode)

    // When both nodes are leaves the custom text wins; for example <level>INFO</level> against
    // <level>DEBUG</level> pairs the two text children, which are both leaves, so DEBUG is kept.
    // Otherwise each default child takes the first custom child with the same label and name
    // attribute. Unmatched default children stay as they are, and custom-only children at this
    // depth are not added.
    def mergeInnerNodesRecursion(defaultNode: Node, customNode: Node, innerMode: Int = 0): String =
      if defaultNode.child.isEmpty && customNode.child.isEmpty then
        val dStr = defaultNode.toString()
        val cStr = customNode.toString()
        dStr.replace(dStr, cStr)

      else
        val customChilds = customNode.child
        val resultNode: collection.Seq[String] =
          defaultNode.child.map(defaultNodeChild =>
            customChilds.find(customChild =>
              defaultNodeChild.label == customChild.label && defaultNodeChild.\@("name") == customChild.\@("name")) match
              case Some(customChild) =>
                mergeInnerNodesRecursion(defaultNodeChild, customChild, innerMode + 1)

              case None =>
                defaultNodeChild.toString()
          )

        val mergedAttributes = mergeMetadata(defaultNode, customNode)
        val attributesWithSpaces: String = if mergedAttributes.nonEmpty then " " + mergedAttributes else mergedAttributes
        val defaultNodeStr = defaultNode.toString()

        val firstLine =
          defaultNodeStr.substring(0, defaultNodeStr.indexOf("<") + 1) + defaultNode.label + attributesWithSpaces + ">"

        val lastLine = "</" + defaultNode.label + ">"
        // The recursion depth sets how many tabs join sibling children in the output.
        val tabs = "\t".repeat(innerMode)

        firstLine + resultNode.mkString(tabs) + lastLine
    end mergeInnerNodesRecursion

    // replaces each variable value in the line by its entity reference
    def substitutionRec(str: String, iter: Iterator[(String, String)], iterEl: (String, String)): String =
      val res: String = str.replace(iterEl._2, "&" + iterEl._1 + ";")
      if !iter.hasNext then res
      else substitutionRec(res, iter, iter.next())

    val isDefaultFileExists = Files.exists(defaultLogbackFilePath)
    if isDefaultFileExists && Files.exists(customLogbackFilePath) then
      try
        val logbackSourceReadFile = Files.readString(defaultLogbackFilePath, StandardCharsets.UTF_8)
        val customReadFile = Files.readString(customLogbackFilePath, StandardCharsets.UTF_8)

        val logbackSourceFile: xml.Node = XML.loadString(logbackSourceReadFile)
        val customLogback: xml.Node = XML.loadString(customReadFile)

        // Whitespace-only text between elements is dropped so that only elements and real text
        // take part in matching.
        val customNodes: Seq[Node] = customLogback.child.filterNot(_.toString.isBlank)
        val defaultNodes: Seq[Node] = logbackSourceFile.child.filterNot(_.toString.isBlank)

        // Recursive merge
        val recMerge: Seq[String] =
          // Default order is kept and matched pairs are merged. Custom nodes with no default
          // counterpart of the same label and name are appended after them.
          defaultNodes.map(defaultParentNode =>
            customNodes.find(customNode =>
              defaultParentNode.label == customNode.label && defaultParentNode.\@("name") == customNode.\@("name")) match
              case Some(customParentNode) =>
                mergeNodes(defaultParentNode, customParentNode)

              case None =>
                defaultParentNode.toString()
          ).++(
            customNodes.filter(customNode => !defaultNodes.exists(defaultNode =>
              customNode.label == defaultNode.label && customNode.\@("name") == defaultNode.\@("name"))).map(_.toString())
          )

        // Attributes of the root configuration element are merged in the same way as inner nodes.
        val mergedMetadata = mergeMetadata(logbackSourceFile, customLogback)

        // The DOCTYPE is taken only when the file starts with it, as the prefix up to and
        // including "]>".
        val customDoctype: String =
          if customReadFile.nonEmpty &&
            customReadFile.stripLeading().startsWith("<!DOCTYPE")
          then
            customReadFile.substring(0, customReadFile.indexOf("]>") + 2)
          else ""

        val defaultDoctype: String =
          if logbackSourceReadFile.nonEmpty &&
            logbackSourceReadFile.stripLeading().startsWith("<!DOCTYPE")
          then
            logbackSourceReadFile.substring(0, logbackSourceReadFile.indexOf("]>") + 2)
          else ""

        // Lines are paired by position. A custom entity value replaces the default one only when
        // both lines at that index declare the same entity name. Unpaired custom lines yield the
        // empty default line, so only entities declared in the default DOCTYPE survive.
        val mergeDoctypeIter: Iterator[String] =
          defaultDoctype.linesIterator.zipAll(customDoctype.linesIterator, "", "")
            .map((defaultLine, customLine) =>
              if defaultLine.contains(ENTITY) && customLine.contains(ENTITY) then
                val getDefaultVarName = defaultLine.substring(defaultLine.indexOf(ENTITY) + ENTITY.length, defaultLine.indexOf("\"")).trim
                val getCustomVarName = customLine.substring(customLine.indexOf(ENTITY) + ENTITY.length, customLine.indexOf("\"")).trim

                if getDefaultVarName == getCustomVarName then
                  val variable = customLine.substring(customLine.indexOf("\"") + 1, customLine.lastIndexOf("\""))
                  defaultLine.replaceFirst("\".*\"", java.util.regex.Matcher.quoteReplacement("\"" + variable + "\""))
                else defaultLine
              else defaultLine
            )

        val mergedDoctype: String = mergeDoctypeIter.mkString("\n")

        val mergedDoctypeWithCorrectTabs: String =
          // Two newlines separate a non-empty DOCTYPE from the configuration tag.
          if mergedDoctype.isBlank then mergedDoctype.trim
          else mergedDoctype + "\n\n"

        // Maps entity name to its literal value, with "&#37;" decoded back to '%'. For example, an
        // ENTITY line declaring logDir as "/var/log" gives logDir -> /var/log.
        val entityVariablesMap = defaultDoctype.linesIterator.filter(_.contains(ENTITY)).map(entityLine =>
          val variableName = entityLine.substring(entityLine.indexOf(ENTITY) + ENTITY.length, entityLine.indexOf("\"")).trim
          val variableValue = entityLine.substring(entityLine.indexOf("\"") + 1, entityLine.lastIndexOf("\"")).replace("&#37;", "%")
          variableName -> variableValue
        ).toMap

        // Used as-is when the default DOCTYPE declares no entities.
        val mergedNodesResultStr: String = recMerge.mkString("\n\n  ")

        // Default file text from the first "<appender" on, with blank lines removed, to be aligned
        // line by line with the merged output.
        val defaultFileStrIter: Iterator[String] =
          logbackSourceReadFile.substring(logbackSourceReadFile.indexOf("<appender")).linesIterator
            .filterNot(_.isBlank).mkString("\n").linesIterator

        val mergedNodesResult: String =
          // XML.loadString expands entities, so the merged text holds literal values. A value is
          // turned back into &name; only when the default line at the same position mentions the
          // entity name and the merged line contains its value.
          if entityVariablesMap.nonEmpty then

            val substitutionRes: Iterator[String] =
              recMerge.mkString("\n  ").linesIterator.zipAll(defaultFileStrIter, "", "").map((mergedNodeLine, defaultNodeLine) =>

                val variablesInLineMap: Map[String, String] = entityVariablesMap.filter((varName, varValue) =>
                  defaultNodeLine.contains(varName) && mergedNodeLine.contains(varValue))

                if variablesInLineMap.nonEmpty then
                  val iter = variablesInLineMap.iterator
                  substitutionRec(mergedNodeLine, iter, iter.next())
                else mergedNodeLine
              )

            // Adds an empty line after each closing appender, logger and root tag.
            substitutionRes.mkString("\n").replaceAll("</appender>", "</appender>\n")
              .replaceAll("</logger>", "</logger>\n").replaceAll("</root>", "</root>\n").stripTrailing() + "\n"

          else mergedNodesResultStr

        val resultUpdated: String =
          // If the retention update fails, the merged result is written without it.
          if !getServerSanityStatus(pathToServerSanityStatus) then
            try
              updateLogsRetentionTimeForServerAppender(mergedNodesResult, setBack = false, logsOriginalValuesDump) match
                case Some(updatedRes) =>
                  logger.warn("Server sanity status is NOT OK - logs retention time will be increased")
                  updatedRes
                case None => mergedNodesResult
            catch
              case ex: Throwable =>
                logger.error("Failed to increase logs retention time. Error: {}", ex.toString)
                mergedNodesResult
          else mergedNodesResult

        // The merged root attributes go back onto the configuration element under the merged
        // DOCTYPE.
        val resultXml =
          s"""$mergedDoctypeWithCorrectTabs<configuration $mergedMetadata>

             |  $resultUpdated
             |</configuration>
             |""".stripMargin

        // Only AccessDeniedException falls back to the second path; other write errors reach the
        // outer catch.
        val resultingPath: Path =
          try
            Files.write(pathToResultXMLFileIni, resultXml.getBytes("utf-8"))
          catch
            case _: AccessDeniedException => 
              Files.write(resultingFilePathHardcoded, resultXml.getBytes("utf-8"))

        updateConfigFile(resultingPath, setNewLogbackConfigFileConsumer)

      catch
        // On any failure the file is not written and logback keeps its current configuration.
        case ex: Throwable =>
          logger.error("Failed to merge two logback XML files: {} and {}. " +
            "Error: {}", defaultLogbackFilePath, customLogbackFilePath, ex.toString)

    else if !isDefaultFileExists then
      logger.warn("Failed to merge logback xml files because {} is absent", defaultLogbackFilePath)

    else
      // Default logback file exists, defaultLogbackPath is checked, but customLogbackPath does not exist.
      // In this case we check serverSanityStatus.
      if !getServerSanityStatus(pathToServerSanityStatus) then
        // The default file itself is overwritten, which needs write permission on it.
        try
          val logbackSourceReadFile: String = Files.readString(defaultLogbackFilePath, StandardCharsets.UTF_8)

          updateLogsRetentionTimeForServerAppender(logbackSourceReadFile, setBack = false, logsOriginalValuesDump) match
            case Some(updatedFile) =>
              Files.write(defaultLogbackFilePath, updatedFile.getBytes("utf-8"))
              logger.warn("Server sanity status is NOT OK - logs retention time are increased in {}", defaultLogbackFilePath)

            case None =>
              ()

        catch
          case _: AccessDeniedException =>
            logger.error("Cannot write to {}, server does not run with root rights. Failed to update logs retention time", defaultLogbackFilePath)

          case ex: Throwable =>
            logger.error("Failed to update logs retention time in {}. Error: {}", defaultLogbackFilePath, ex.toString)

  end updateConfigLogbackFileWithMerging

  /**
   * Returns false only when the file exists, can be read, and its trimmed content is not the
   * integer 1, such as "0", empty or non-numeric. A missing or unreadable file counts as OK.
   */
  def getServerSanityStatus(pathToServerSanityStatus: Path): Boolean =
    if Files.exists(pathToServerSanityStatus) then
      try
        Files.readString(pathToServerSanityStatus, StandardCharsets.UTF_8).trim.toIntOption.contains(1)
      catch
        case ex: Throwable =>
          logger.warn("Failed to read server sanity status from {}. " +
            "Error: {}", pathToServerSanityStatus, ex.toString)
          true
    else true // a missing status file counts as OK

  /** Set "maxHistory" and "totalSizeCap" of the SERVER_APPENDER to the given values.
   *
   * @param file logback file in string format
   * @return new logback file with updated "maxHistory" and "totalSizeCap", or None if they already have these values.
   *         Unless setBack is set, the original values are written into logsOriginalValuesDump for further recovery.
   */
  def updateLogsRetentionTimeForServerAppender(file: String,
                                               setBack: Boolean,
                                               logsOriginalValuesDump: Path,
                                               maxHistory: String = MAX_HISTORY,
                                               totalSizeCap: String = TOTAL_SIZE_CAP): Option[String] =

    val linesIter = file.linesIterator.toList
    // If no line names SERVER_APPENDER the index is -1: the prefix is empty and the section is
    // scanned from the first line.
    val indexOfServerAppender = linesIter.indexWhere(_.contains("name=\"SERVER_APPENDER\""))

    val beforeServerAppender: List[String] = linesIter.slice(0, indexOfServerAppender)
    // The section runs from the SERVER_APPENDER line up to, but not including, the first
    // "</appender>" line. That closing line starts the suffix.
    val serverAppenderList = linesIter.takeRight(linesIter.size - indexOfServerAppender).takeWhile(!_.contains("</appender>"))
    val afterServerAppender: List[String] = linesIter.takeRight(linesIter.size - beforeServerAppender.size - serverAppenderList.size)

    /** Search for <maxHistory> tag and check if the existing value is the same as maxHistory.
     * if true, we assume that this logback file already has this retention time and no further manipulations are needed. */
    val checkMaxHistory: Boolean =
      // Reads the value between the tags on the first line that contains the open tag and compares
      // it as an exact string. Example: "<maxHistory>30</maxHistory>" equals the default "30".
      serverAppenderList.collectFirst {
        case str: String if str.contains(MAX_HISTORY_OPEN_TAG) =>
          str.slice(str.lastIndexOf(MAX_HISTORY_OPEN_TAG) + MAX_HISTORY_OPEN_TAG.length, str.indexOf(MAX_HISTORY_CLOSE_TAG))
      }.contains(maxHistory)

    val checkTotalSizeCap: Boolean = {
      serverAppenderList.collectFirst {
        case str: String if str.contains(TOTAL_SIZE_CAP_OPEN_TAG) =>
          str.slice(str.lastIndexOf(TOTAL_SIZE_CAP_OPEN_TAG) + TOTAL_SIZE_CAP_OPEN_TAG.length, str.indexOf(TOTAL_SIZE_CAP_CLOSE_TAG))
      }.contains(totalSizeCap)
    }

    /* logs retention time are already updated if both values equal maxHistory and totalSizeCap, hence there is nothing to do here
     * and we do not need to perform Files.write() */
    val isLogsRetentionTimeAlreadyUpdated: Boolean = checkMaxHistory && checkTotalSizeCap

    // Both values must already match for the file to be left alone; if either differs, both tags
    // are rewritten.
    if !isLogsRetentionTimeAlreadyUpdated then
      // saving original values before going forward with updating procedure
      if !setBack then writeIntoFileOriginalMaxHistoryAndTotalSizeCap(dump = logsOriginalValuesDump, serverAppenderList)

      // Only tags whose open and close parts sit on one line are replaced. A missing tag is not
      // inserted.
      val updatedServerAppender: String =
        serverAppenderList.mkString("\n").replaceFirst(MAX_HISTORY_OPEN_TAG + ".*" + MAX_HISTORY_CLOSE_TAG, MAX_HISTORY_OPEN_TAG + maxHistory + MAX_HISTORY_CLOSE_TAG)
          .replaceFirst(TOTAL_SIZE_CAP_OPEN_TAG + ".*" + TOTAL_SIZE_CAP_CLOSE_TAG, TOTAL_SIZE_CAP_OPEN_TAG + totalSizeCap + TOTAL_SIZE_CAP_CLOSE_TAG)

      // Lines are rejoined with "\n", whatever line endings the input used.
      Some(
        s"""${beforeServerAppender.mkString("\n")}
           |$updatedServerAppender
           |${afterServerAppender.mkString("\n")}""".stripMargin)
    else None

  end updateLogsRetentionTimeForServerAppender
  
  /**
   * Saves the current maxHistory and totalSizeCap as JSON so they can be restored later.
   */
  private def writeIntoFileOriginalMaxHistoryAndTotalSizeCap(dump: Path, serverAppenderList: List[String]): Unit =
    def getOriginalValue(openTag: String, closeTag: String): String =
      val startTag = serverAppenderList.indexWhere(_.contains(openTag))
      // Takes the open-tag line only when it also holds the close tag; otherwise the value is
      // empty. Example: "  <maxHistory>7</maxHistory>" gives 7.
      val tagLine = serverAppenderList.takeRight(serverAppenderList.size - startTag).takeWhile(_.contains(closeTag)).mkString.trim

      if tagLine.isEmpty then "" else tagLine.substring(tagLine.indexOf(">") + 1, tagLine.lastIndexOf("<"))
    end getOriginalValue

    val maxHistory = getOriginalValue(MAX_HISTORY_OPEN_TAG, MAX_HISTORY_CLOSE_TAG)
    val totalSizeCap = getOriginalValue(TOTAL_SIZE_CAP_OPEN_TAG, TOTAL_SIZE_CAP_CLOSE_TAG)

    // check that we got original values correctly
    val maxHistoryValidity: Boolean = try maxHistory.toIntOption.isDefined
    catch
      case _: Throwable => false

    val totalSizeCapValidity: Boolean = try totalSizeCap.matches("\\d+(KB|MB|GB)?")
    catch
      case _: Throwable => false

    // The dump is written only when maxHistory parses as an Int and totalSizeCap is digits with an
    // optional KB, MB or GB suffix, such as "10GB". Otherwise nothing is written and nothing is
    // logged.
    if maxHistoryValidity && totalSizeCapValidity then
      try
        Files.write(dump,
          JsObject("max_history" -> JsString(maxHistory), "total_size_cap" -> JsString(totalSizeCap)).toString.getBytes("utf-8"))
      catch
        case ex: Throwable =>
          // A failed write is logged; the retention update itself still goes ahead.
          logger.error("Failed to write original data to {}. " +
            "Error: {}", dump, ex.toString)

end Logging
