/*
 * Keeps user-defined key-value pairs in the single file named by conf.userDefinedKeysFile, stored
 * as UTF-8 text of comma-separated key=value entries. Every operation reads the whole file into a
 * Map through readKeyValuePairs, and the writing ones rewrite the whole file through
 * formatKeyValuePairs. A caller may pass a null promise; otherwise it is completed with the result
 * or with the caught error, after which the error is raised again through fail.
 */
package de.dorrora.si3.connector.disk.utils

import de.dorrora.si3.common.fail
import de.dorrora.si3.common.Logging
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.utils.UserDefinedKeysManager
import java.util.function.Consumer
import scala.concurrent.Promise
import java.nio.file.Files
import java.nio.file.Path
import java.nio.charset.StandardCharsets

class DiskUserDefinedKeysManager()(implicit conf: RepoConfig) extends UserDefinedKeysManager
    with Logging:

  /**
   * Adds or overwrites the key, so setting "a" to "2" over "a=1,b=3" leaves a=2 and b=3 in the
   * file.
   */
  override def setKeyValue(
      key: String,
      value: String,
      promise: Promise[Unit],
      uploadConsumer: Consumer[Boolean] = _ => ()
  ): Unit =
    try
      val localFilePath = conf.userDefinedKeysFile
      val existingData = readKeyValuePairs(localFilePath)

      val updatedData = existingData + (key -> value)

      val updatedContent = formatKeyValuePairs(updatedData)
      Files.write(localFilePath, updatedContent.getBytes(StandardCharsets.UTF_8))

      Option(promise).foreach(_.success(()))

      // Reached only after the file was written, so this method only ever hands the consumer true.
      uploadConsumer.accept(true)
    catch
      case ex: Throwable =>
        Option(promise).foreach(_.failure(ex))
        fail(s"Could not set a new key=value ($key=$value). Error: ${ex.toString()}")

  override def clearKey(
      key: String,
      promise: Promise[Option[(String, String)]],
      uploadConsumer: Consumer[Boolean] = _ => ()
  ): Option[(String, String)] =
    try
      val localFilePath = conf.userDefinedKeysFile
      val existingData = readKeyValuePairs(localFilePath)

      // An absent key writes nothing and skips uploadConsumer; the promise and the return value
      // both get None.
      if (existingData.contains(key))
        val valueToRemove = existingData(key)
        val updatedMap = existingData.removed(key)

        val updatedContent = formatKeyValuePairs(updatedMap)
        Files.write(localFilePath, updatedContent.getBytes(StandardCharsets.UTF_8))

        Option(promise).foreach(_.success(Some((key, valueToRemove))))

        uploadConsumer.accept(true)
        Some((key, valueToRemove))
      else
        Option(promise).foreach(_.success(None))
        None
    catch
      case ex: Throwable =>
        Option(promise).foreach(_.failure(ex))
        fail(s"Could not clear a key ($key). Error: ${ex.toString()}")

  private def readKeyValuePairs(path: Path): Map[String, String] =
    // A missing or blank file reads as an empty map, so the first setKeyValue creates the file
    // from scratch.
    if (Files.exists(path))
      val content = Files.readString(path, StandardCharsets.UTF_8)
      if (content.isBlank()) Map.empty
      else parseKeyValuePairs(content)
    else Map.empty

  /**
   * Entries without "=" are dropped and a repeated key keeps its last value: " a=1, b ,a=2" gives
   * Map(a -> 2).
   */
  private def parseKeyValuePairs(content: String): Map[String, String] =
    content
      .split(",")
      .map(_.trim)
      .collect {
        case keyValue if keyValue.contains("=") =>
          // Only the first "=" separates key and value, so "k=" reads as an empty value and
          // "a=b=c" reads as key "a" with value "b=c".
          keyValue.split("=", 2).map(_.trim) match
            case Array(key, value) => key -> value
      }
      .toMap

  private def formatKeyValuePairs(data: Map[String, String]): String =
    // Entries come out in the map's iteration order, which need not match the order they were read
    // in.
    data.map { case (key, value) => s"$key=$value" }.mkString(",")

  /** Reads all user defined key-value pairs from the corresponding file on the storage.
    *
    * @param promise
    *   that will be completed with the key-value list
    * @return
    *   a list with user defined key-value pairs
    */
  override def getKeyValuesList(promise: Promise[List[(String, String)]]): List[(String, String)] =
    val localFilePath = conf.userDefinedKeysFile
    try
      val res = readKeyValuePairs(localFilePath).toList
      Option(promise).foreach(_.success(res))
      res
    catch
      case ex: Throwable =>
        Option(promise).foreach(_.failure(ex))
        fail(s"Could not read user defined keys file. Error: ${ex.toString()}")
