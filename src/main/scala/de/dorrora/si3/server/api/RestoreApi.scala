/*
 * Declares an asynchronous restore interface: start takes a String id and yields an Int, while
 * read, getValue, skip, rewind and close take an Int sid, and a second close takes a String
 * pattern and yields a list of ObjectHeader.
 */
package de.dorrora.si3.server.api

import de.dorrora.si3.connector.api.obj.ObjectHeader

import java.nio.ByteBuffer
import scala.concurrent.Future

trait RestoreApi {
    def start(id: String): Future[Int]
    def read(sid: Int, bytes: Int): Future[ByteBuffer]
    def getValue(sid: Int, key: String): Future[Option[String]]
    def skip(sid: Int, bytes: Long): Future[Long]
    def rewind(sid: Int): Future[Unit]
    def close(sid: Int): Future[ObjectHeader]
    def close(pattern: String): Future[List[ObjectHeader]]
    def status(pattern: Option[String]): Future[List[RestoreStatus]]
}
