/*
 * Declares an asynchronous interface over a collection of objects with string ids, where every
 * operation returns a Future. Lookups by id or pattern yield ObjectHeader values or plain ids, and
 * each object's key/value entries can be read, set and cleared one key at a time.
 */
package de.dorrora.si3.server.api

import de.dorrora.si3.connector.api.obj.ObjectHeader

import java.util.function.Consumer
import scala.concurrent.Future

trait ObjectsApi {

  // object collection
  def header(id: String): Future[ObjectHeader]

  def list(pattern: String): Future[Seq[ObjectHeader]]

  def listPatterns(patterns: List[String]): Future[Seq[ObjectHeader]]

  def listIds(pattern: String): Future[Seq[String]]

  def remove(pattern: List[String]): Future[Seq[ObjectHeader]]

  /**
   * Unlike remove, this returns only the ids as strings, not headers.
   */
  def removeAsync(patterns: List[String]): Future[Seq[String]]

  def getMap(id: String): Future[List[(String, String)]]

  def getValue(id: String, key: String): Future[Option[String]]

  def setValue(id: String, key: String, value: String): Future[Option[(String, String)]]

  def clear(id: String, key: String): Future[Option[(String, String)]]

  def getObjectTrackerHolders: Future[Seq[String]]

  def cleanUpCorruptedObjects(sequentialConsumer: Consumer[Boolean]): Future[Seq[ObjectHeader]]

  def getCorruptions: Future[Seq[String]]
}
