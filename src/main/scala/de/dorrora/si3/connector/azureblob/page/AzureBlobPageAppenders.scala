/*
 * Builds page appenders for the blob connector by handing both creation paths to the disk factory.
 * Appenders from create get no-op consumers, and modifying appenders keep the caller's consumers.
 * The factory's own body and content consumers report finished pages to the master actor.
 */
package de.dorrora.si3.connector.azureblob.page

import de.dorrora.si3.connector.api.page.PageAppenders
import de.dorrora.si3.connector.azureblob.{PageBodyFinished, PageContentFinished}
import de.dorrora.si3.connector.disk.page.{DiskPageAppenders, NoopConsumer}
import org.apache.pekko.actor.ActorRef

import java.nio.file.Path
import java.util.function.Consumer

object AzureBlobPageAppenders {
  class Factory(master: ActorRef, disk: DiskPageAppenders.Factory) extends PageAppenders.Factory {
    /**
     * Each consumer wraps the finished page id in a message and sends it to master without waiting
     * for a reply.
     */
    override val pageBodyConsumer: Consumer[Int] = master ! PageBodyFinished(_)

    override val pageContentConsumer: Consumer[Int] = master ! PageContentFinished(_)

    override def create(pageId: Int): PageAppenders = disk.create(pageId, NoopConsumer, NoopConsumer)

    override def createForModifying(pageId: Int, tmpBody: Path, tmpContent: Path, contentModifyingConsumer: Consumer[Int], bodyModifyingConsumer: Consumer[Int]): PageAppenders =
      disk.createForModifying(pageId, tmpBody, tmpContent, contentModifyingConsumer, bodyModifyingConsumer)
  }
}
