/*
 * Prepares and runs a legacy store migration. It requires migration mode, loads the page/ddl queue
 * from the migration file and indexes objects on a first run. It then starts the migration-ddl
 * actor with a promise; when that promise holds true, objects are migrated and the mode is reset
 * to 0. Impl sends single-page requests to that actor.
 */
package de.dorrora.si3.legacy

import scala.concurrent.{ExecutionContext, Future, Promise}

import com.typesafe.scalalogging.Logger
import de.dorrora.si3.common.{Execs, Logging, fail}
import de.dorrora.si3.connector.api.obj.ObjectStore
import de.dorrora.si3.connector.api.page.*
import de.dorrora.si3.dedup.index.Index
import org.apache.pekko.actor.{ActorRef, ActorRefFactory}
import org.apache.pekko.pattern.ask

object Legacy:
  lazy val logger: Logger = Logging.newLogger("MIGRATION")

  class Impl(val ref: ActorRef, objects: ObjectStore, pages: PageStore)(implicit conf: LegacyConfig):
    def migrate(pageId: Int): Future[Int] =
      // Fails after conf.askTimeout, or with a cast error if the actor replies with anything but
      // Ddl.Migrated.
      ref.?(Ddl.MigratePage(pageId))(conf.askTimeout).mapTo[Ddl.Migrated].map(_.pageId)(Execs.syncEc)

  def apply(index: Index, counter: PageCounter, pgFact: PageAppenders.Factory, objects: ObjectStore, pages: PageStore,
            pageFilesTracker: PageFilesTracker)(
             implicit conf: LegacyConfig, system: ActorRefFactory, ioec: ExecutionContext): Impl =
    if !conf.isMigration then fail("Server not in migration")
    logger.info("Building ddl/page migration queue")
    val pdm = PageDdlMap(conf.migrationFile)
    logger.info("Added {} ddls to queue", pdm.queue.size)

    // Keeps new page ids above the migrated ones: counter 10 and file max 25 set the counter to
    // 25.
    if counter.get() < pdm.maxPageId then
      counter.setPage(pdm.maxPageId)
      logger.info("Set new max page id - {}", pdm.maxPageId)

    // Moving to PagesProgress right after indexing means a restart skips this step.
    if conf.migrationMode == LegacyConfig.Init then
      LegacyObjectIndexer(objects, index)
      conf.newMigrationMode(LegacyConfig.PagesProgress)

    val promise = Promise[Boolean]()
    val ref = system
      .actorOf(Ddl.props(promise, pdm.queue)(pgFact, index, pageFilesTracker, conf, ioec), "migration-ddl")

    // once all pages are migrated, migrate the objects and leave migration mode
    promise.future
      .flatMap {
        case true =>
          conf.newMigrationMode(LegacyConfig.ObjectsProgress)
          MigrateObjects(objects, pages).map(_ => conf.newMigrationMode(0))(ioec)

        case false => Future.unit
      }(ioec)
      .recover {
        // Errors are only logged, so the mode stays at the last value set.
        case t: Throwable => logger.error("Found error during migration of store", t)
      }(ioec)

    new Impl(ref, objects, pages)
