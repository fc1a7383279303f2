/*
 * Builds object appenders for the S3 connector by delegating all writing to the disk appender
 * factory. Each appender it hands out reports its finished object id to the master actor as an
 * ObjectFinished message, with raw appenders flagged isRaw.
 */
package de.dorrora.si3.connector.s3.`object`

import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.obj.{ObjectAppender, RawObjectAppender}
import de.dorrora.si3.connector.disk.obj.DiskObjectAppender
import de.dorrora.si3.connector.s3.ObjectFinished
import org.apache.pekko.actor.ActorRef

import java.util.function.Consumer

object S3ObjectAppender{
  class Factory(master:ActorRef, disk: DiskObjectAppender.Factory)(implicit val conf: RepoConfig) extends ObjectAppender.Factory {
    val objectConsumer: java.util.function.Consumer[String] = (x: String) => master ! ObjectFinished(x)
    val objectRawConsumer: java.util.function.Consumer[String] = (x: String) => master ! ObjectFinished(x, isRaw = true)

    /**
     * The caller's onClose is not passed on: the disk appender gets objectConsumer, so closing
     * always notifies master instead.
     */
    override def create(id: String, overwrite: Boolean, cpt: Int, onClose: Consumer[String], isSynthetic: Boolean = false, replSource: Option[String]): ObjectAppender = {
      disk.create(id, overwrite, cpt, objectConsumer, isSynthetic, replSource)
    }

    override def createRaw(id: String, overwrite: Boolean, onClose: Consumer[String], replSource: Option[String]): RawObjectAppender = {
      disk.createRaw(id, overwrite, objectRawConsumer, replSource)
    }
  }
}
