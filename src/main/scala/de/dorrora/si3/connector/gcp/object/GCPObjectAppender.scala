/*
 * Builds object appenders that write through the disk appender factory. Each appender's close
 * callback sends ObjectFinished for the object id to the master actor, with the raw flag set to
 * true for raw appenders.
 */
package de.dorrora.si3.connector.gcp.`object`

import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.obj.{ObjectAppender, RawObjectAppender}
import de.dorrora.si3.connector.disk.obj.DiskObjectAppender
import de.dorrora.si3.connector.gcp._
import org.apache.pekko.actor.ActorRef

import java.util.function.Consumer

object GCPObjectAppender:
  
  class Factory(master: ActorRef, disk: DiskObjectAppender.Factory)(implicit val conf: RepoConfig) extends ObjectAppender.Factory:

    val objectConsumer: Consumer[String] = x =>
      master ! ObjectFinished(x)
    val objectRawConsumer: Consumer[String] = x =>
      master ! ObjectFinished(x, true)

    /**
     * Delegates to the disk factory but hands it objectConsumer as the close callback, so finished
     * objects reach the master marked as non-raw.
     */
    override def create(id: String, overwrite: Boolean, cpt: Int,
                        onClose: Consumer[String], isSynthetic: Boolean = false, replSource: Option[String]): ObjectAppender =
      disk.create(id, overwrite, cpt, objectConsumer, isSynthetic, replSource)

    override def createRaw(id: String, overwrite: Boolean, onClose: Consumer[String], replSource: Option[String]): RawObjectAppender =
      disk.createRaw(id, overwrite, objectRawConsumer, replSource)
