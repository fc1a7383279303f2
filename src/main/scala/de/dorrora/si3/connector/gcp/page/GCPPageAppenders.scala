/*
 * Builds page appenders by delegating to a disk-backed factory, while the factory's own consumers
 * report finished page bodies and contents to the master actor as BodyFinished or ContentFinished
 * messages carrying the page id.
 */
package de.dorrora.si3.connector.gcp
package page

import de.dorrora.si3.connector.api.page.PageAppenders
import de.dorrora.si3.connector.disk.page.DiskPageAppenders.Factory as DiskFactory
import de.dorrora.si3.connector.disk.page.NoopConsumer
import de.dorrora.si3.connector.gcp.{PageBodyFinished as BodyFinished, PageContentFinished as ContentFinished}

import org.apache.pekko.actor.ActorRef

import java.nio.file.Path
import java.util.function.Consumer

object GCPPageAppenders {
  class Factory(master: ActorRef,  disk: DiskFactory) extends PageAppenders.Factory:
    override val pageBodyConsumer: Consumer[Int] = id => master ! BodyFinished(id)
    override val pageContentConsumer: Consumer[Int] = id => master ! ContentFinished(id)

    /**
     * The disk appenders get no-op consumers, so they report nothing themselves.
     */
    override def create(pageId: Int): PageAppenders = disk.create(pageId, NoopConsumer, NoopConsumer)

    override def createForModifying(pageId: Int, tmpBody: Path, tmpContent: Path,
                           contentModifyingConsumer: Consumer[Int],
                           bodyModifyingConsumer: Consumer[Int]): PageAppenders =
      // Passes every argument unchanged, so the caller's consumers run on disk completion.
      disk.createForModifying(pageId, tmpBody, tmpContent,contentModifyingConsumer, bodyModifyingConsumer)
}
