/*
 * Builds page appenders for the S3 connector by handing every request to the disk appender
 * factory, so pages are always written locally. New pages get no-op completion consumers, while
 * modified pages pass the caller's consumers through unchanged.
 */
package de.dorrora.si3.connector.s3.page

import org.apache.pekko.actor.ActorRef
import de.dorrora.si3.connector.api.page.PageAppenders
import de.dorrora.si3.connector.disk.page.{DiskPageAppenders, NoopConsumer}
import de.dorrora.si3.connector.s3.{PageBodyFinished, PageContentFinished}

import java.nio.file.Path
import java.util.function.Consumer

object S3PageAppenders {
	/**
	 * Provides S3 page appender
	 *
	 * @param master S3 connector
	 * @param disk   Disk appender factory
	 */
	class Factory(master: ActorRef, disk: DiskPageAppenders.Factory) extends PageAppenders.Factory {

		/**
		 * Sends the finished page body id to the master actor as PageBodyFinished; the content
		 * consumer below does the same with PageContentFinished.
		 */
		val pageBodyConsumer: Consumer[Int] = x => master ! PageBodyFinished(x)
		val pageContentConsumer: Consumer[Int] = x => master ! PageContentFinished(x)

		override def create(pageId: Int): PageAppenders = {
			// new pages are always written to disk first
			disk.create(pageId, NoopConsumer, NoopConsumer)
		}

		override def createForModifying(pageId: Int, tmpBody: Path, tmpContent: Path, contentModifyingConsumer: Consumer[Int], bodyModifyingConsumer: Consumer[Int]): PageAppenders = {
			disk.createForModifying(pageId, tmpBody, tmpContent, contentModifyingConsumer, bodyModifyingConsumer)
		}
	}
}
