/*
 * Builds object appenders by delegating every create call to a disk appender factory. The onClose
 * consumer that callers supply is not passed on. The factory hands the disk factory its own
 * consumer instead, so each closed object is reported to the master actor as ObjectFinished.
 */
package de.dorrora.si3.connector.azureblob.`object`

import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.obj.{ObjectAppender, RawObjectAppender}
import de.dorrora.si3.connector.azureblob.ObjectFinished
import de.dorrora.si3.connector.disk.obj.DiskObjectAppender
import org.apache.pekko.actor.ActorRef

import java.util.function.Consumer

object AzureBlobObjectAppender {
  class Factory(master: ActorRef, disk: DiskObjectAppender.Factory)(implicit val conf: RepoConfig) extends ObjectAppender.Factory {
    val objectConsumer: Consumer[String] = (x: String) => master ! ObjectFinished(x)
    /**
     * Differs from objectConsumer only by flagging the ObjectFinished message with isRaw = true.
     * createRaw uses it.
     */
    val objectRawConsumer: Consumer[String] = (x: String) => master ! ObjectFinished(x, isRaw = true)

    override def create(id: String, overwrite: Boolean, cpt: Int, onClose: Consumer[String], isSynthetic: Boolean = false, replSource: Option[String]): ObjectAppender = {
      disk.create(id, overwrite, cpt, objectConsumer, isSynthetic, replSource)
    }

    override def createRaw(id: String, overwrite: Boolean, onClose: Consumer[String], replSource: Option[String]): RawObjectAppender = {
      disk.createRaw(id, overwrite, objectRawConsumer, replSource)
    }
  }
}
