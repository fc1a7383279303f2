package de.dorrora.si3

import de.dorrora.si3.cache.AsyncPageStore
import de.dorrora.si3.common.{EventBus, Execs, Logging, fail, richerExecutorWrapper}
import de.dorrora.si3.connector.api.ConnectorContainer
import de.dorrora.si3.connector.api.chunk.ChunkReader
import de.dorrora.si3.connector.api.encryption.Encryption
import de.dorrora.si3.connector.api.obj.{ObjectHeader, ObjectLock, ObjectStore, ObjectsTrack}
import de.dorrora.si3.connector.api.page.{PageCounter, PageFilesTracker, PageLock, PageTrack}
import de.dorrora.si3.connector.api.utils.ServerBlocker
import de.dorrora.si3.connector.azureblob.AzureBlob
import de.dorrora.si3.connector.disk.DiskConnectorContainer
import de.dorrora.si3.connector.s3.S3
import de.dorrora.si3.connector.disk.dump.DiskDump
import de.dorrora.si3.connector.disk.obj.{DiskObjectCorruptionsStore, DiskObjectRewriter}
import de.dorrora.si3.connector.disk.page.{DiskPageCorruptionsStore, DiskPageCounter, DiskPagePostModificationTest, DiskPageUpdater}
import de.dorrora.si3.connector.gcp.GCP
import de.dorrora.si3.dedup.fsck.{AsyncObjectConsistencyCheck, AsyncPageConsistencyCheck}
import de.dorrora.si3.http.{HttpEndpoint, HttpsEndpoints}
import de.dorrora.si3.server.actors.ServerModeService.ServerIsReady
import de.dorrora.si3.server.actors.blocker.{BlockedServicesImpl, ServerBlockerService}
import de.dorrora.si3.server.actors.fsck.{FsckDump, Occk, Pcck}
import de.dorrora.si3.server.actors.gc.GcSlot
import de.dorrora.si3.server.actors.logsConfig.LogsConfigService
import de.dorrora.si3.server.actors.page.PageService
import de.dorrora.si3.server.actors.{ChangeObjCorrStoreStatus, ChangePageCorrStoreStatus, RichActorRefs, ServerCoordinator, ServerModeService, ServerTaskService}
import de.dorrora.si3.server.api.ServerStatus
import org.apache.pekko.actor.{ActorRef, ActorSystem}

import java.nio.file.{Files, Path, Paths}
import java.time.Instant
import scala.collection.concurrent.TrieMap
import scala.concurrent.{Await, ExecutionContext, ExecutionContextExecutorService}
import scala.concurrent.duration.DurationInt

/**
 * The si3 server: `Server <repository> [init | recover [time]]`. The repository is a folder, or a
 * name the installation's ini file or registry resolves to one. `init` makes a new repository
 * there; `recover` brings its S3 store back to the versions before time (an ISO instant); without
 * either the server validates the repository and runs until it is stopped.
 */
object Server {

  /** the version of the repository format this server writes */
  val VSN_STRING = "1.1.0"

  /** The server's own events; the status file holds the last one. */
  sealed abstract class ServerEvent(val keyword: String, val statusText: String)
    extends EventBus.Event("SERVER", s"$keyword $statusText".trim)

  object ServerEvent {
    case object Running extends ServerEvent(RepositoryValidator.Status, "")
    case object Stopping extends ServerEvent("STOPPING", "")
    case object Stopped extends ServerEvent("STOPPED", "")
    case class UnexpectedError(t: Throwable) extends ServerEvent("ERROR", String.valueOf(t.getMessage))
  }

  def main(args: Array[String]): Unit = {
    args.headOption.filter(a => a.contains('/') || a.contains('\\')).foreach(r => System.setProperty("si3.root", r))
    val root = args.headOption.flatMap(SesamIniFile.getRoot) match {
      case Some(r) => Paths.get(r)
      case None =>
        System.err.println("usage: Server <repository> [init | recover [time]]")
        sys.exit(2)
    }
    try {
      args.drop(1).toList match {
        case List("init") => init(root)
        case "recover" :: time if time.size <= 1 => recover(root, time.headOption.map(Instant.parse))
        case Nil => start(root, hooks = false)
        case _ => fail("usage: Server <repository> [init | recover [time]]")
      }
    } catch {
      case t: Throwable =>
        logger.error("Server failed", t)
        System.err.println(t.getMessage)
        sys.exit(1)
    }
  }

  /** Makes a new repository at root. */
  def init(root: Path): MainConfig = {
    val conf = MainConfig(root)
    RepositoryValidator.init(conf)
    conf.prepare()
    RepositoryValidator.createVersionFile(conf.versionFile)
    conf.persistConfig()
    logger.info("Repository {} initialized", root)
    conf
  }

  /**
   * Recovers the S3 store of the repository at root: each object and page back to its version
   * before threshold, or to its oldest version without one.
   */
  def recover(root: Path, threshold: Option[Instant]): Unit = {
    implicit val conf: MainConfig = MainConfig(root)
    implicit val system: ActorSystem = ActorSystem("si3-recover")
    implicit val ec: ExecutionContext = system.dispatcher
    implicit val kernel: SepKernel = SepKernel()
    try new Recover().start(threshold)
    finally Await.result(system.terminate(), 30.seconds)
  }

  /**
   * Validates the repository at root and starts the server on it. On a failure while booting the
   * server stops and, unless hooks is set, the VM exits.
   */
  def start(root: Path, hooks: Boolean): ServerLifecycle = {
    implicit val conf: MainConfig = MainConfig(root)
    val initial = RepositoryValidator.validate(conf)
    conf.prepare()
    useLogbackConfiguration(conf)
    implicit val bus: EventBus = LogbackEventBus(conf)
    val lock = new RepoLock(conf.root)
    implicit val system: ActorSystem = ActorSystem("si3")
    implicit val io: ExecutionContextExecutorService = Execs.cached("io").asEc
    val resources = collection.mutable.ListBuffer.empty[(String, AutoCloseable)]
    try {
      // answers "not ready" until the coordinator below is handed over
      val mode = system.actorOf(ServerModeService.props(), "server-mode")
      val serverMode = new ServerModeService(mode)
      resources += "endpoint" -> HttpEndpoint(serverMode, initial)
      resources ++= HttpsEndpoints(serverMode, initial)

      // the check tasks report their sanity to it under this name
      val logsConfig = system.actorOf(LogsConfigService.props(io, conf), "logs-config")
      val blocked = new BlockedServicesImpl
      val pageTrack = new PageTrack
      val objectTrack = new ObjectsTrack
      val pageLock = new PageLock.Impl
      val objectLock = new ObjectLock
      val counter = new DiskPageCounter()
      val encryption = LoadEncryptionFactory(conf)
      val progress = PageFilesTracker.ProgressLogger(bus, Logging.newLogger("PAGES"),
        Right((done, total, msg) => new EventBus.TaskProgressStatus("PAGES", msg, done, total)))
      val pageCorruptions = DiskPageCorruptionsStore.loadCorruptionPagesStore(s => logsConfig ! ChangePageCorrStoreStatus(s._1))
      val objectCorruptions = new DiskObjectCorruptionsStore.Impl(s => logsConfig ! ChangeObjCorrStoreStatus(s))

      val factory = connector(encryption, pageLock, blocked, counter, pageTrack, objectTrack, objectLock, progress)
      val container = factory.create(counter, pageTrack, objectTrack, objectLock, progress)
      runUpdates(initial.updates, container)
      val pageFilesTracker = PageFilesTracker.loadPageFileTracker(container.pageIterator, pageCorruptions, progress)
      val pageStore = AsyncPageStore(container.contentLoader, pageTrack, pageCorruptions, pageLock)
      val objectStore = loadObjects(container, objectTrack)
      migrate(counter, container, objectStore, pageStore, pageFilesTracker)
      val ppp = ChunkReader.makePostReadProcessor(encryption, pageStore, pageCorruptions)
      val postModificationTest = new DiskPagePostModificationTest(container.contentLoader, container.bodyReader, ppp, pageCorruptions,
        isOnlyGCMode = false, disabledOnCreationAndModification = false)

      val occk = system.actorOf(Occk.props(
        new AsyncObjectConsistencyCheck.Impl(container.objectReader, container.contentLoader, pageStore, pageLock, objectLock,
          objectCorruptions, objectTrack, pageCorruptions, pageFilesTracker, pageTrack, conf.occkWorkers),
        objectStore, DiskDump("occk", FsckDump.ser, FsckDump.der), objectTrack, objectCorruptions, pageLock), "occk")
      val pcck = system.actorOf(Pcck.props(
        new AsyncPageConsistencyCheck.Impl(container.contentLoader, pageLock, pageTrack, container.bodyReader,
          new DiskPageUpdater(container.contentLoader, container.pageModifier), ppp, pageCorruptions, pageFilesTracker, postModificationTest),
        pageFilesTracker, counter, container.pageIterator, DiskDump("pcck", FsckDump.ser, FsckDump.der), pageTrack, pageCorruptions, pageLock), "pcck")
      val gc = system.actorOf(GcSlot.props(), "gc")
      val blocker = new ServerBlockerService(system.actorOf(ServerBlockerService.props(blocked,
        new ServerTaskService(gc), new ServerTaskService(occk), new ServerTaskService(pcck)), "blocker"), blocked)

      val coordinator = new ServerCoordinator(new PageService.Impl(pageStore), blocker, pageFilesTracker,
        S3.serviceFrom(factory, container.dirSize, postModificationTest), azureblob = AzureBlob.serviceFrom(factory))
      resources += "pages-index" -> (() => { pageFilesTracker.flush(); counter.flush() })
      mode ! ServerIsReady(coordinator)
      coordinator.azureblob.startUploading(postModificationTest)
      GCP.serviceFrom(factory).startUploading()
      val lifecycle = ServerLifecycle.finalServer(bus, system, io, (resources += "lock" -> lock).toList)
      sys.addShutdownHook(lifecycle.shutdown(true))
      if (SesamIniFile.isWindows()) new Thread(() => new WinEventListener().listen(lifecycle), "win-events").start()
      bus.publish(ServerEvent.Running)
      lifecycle
    } catch {
      case t: Throwable =>
        resources.foreach { case (_, r) => r.close() }
        ServerLifecycle.onlyExecutors(system, io).shutdown(hooks)
        lock.close()
        new ServerLifecycle.ExitVm(bus, hooks).exit(Some(t))
        throw t
    }
  }

  /** The connector of the setting connectorType: the disk store itself, or a cloud store over it. */
  private def connector(encryption: Encryption.Factory, pageLock: PageLock.Impl, blocked: ServerBlocker.BlockedServices, counter: PageCounter,
                        pageTrack: PageTrack, objectTrack: ObjectsTrack, objectLock: ObjectLock, progress: PageFilesTracker.ProgressLogger)
                       (implicit conf: MainConfig, system: ActorSystem, io: ExecutionContextExecutorService): ConnectorContainer.Factory =
    conf.connectorType match {
      case "disk" => new DiskConnectorContainer.Factory(encryption, pageLock)
      case "azureblob" =>
        val master = system.actorOf(AzureBlob.props(counter, pageTrack, objectTrack, objectLock, SepKernel(), blocked, progress), "azureblob")
        AzureBlob.makeConnectorFactory(master, new DiskConnectorContainer.Factory(encryption, pageLock), encryption)
      case "s3" =>
        val master = system.actorOf(S3.props(counter, pageTrack, objectTrack, objectLock, blocked, SepKernel(), progress), "s3")
        S3.makeConnectorFactory(master, new DiskConnectorContainer.Factory(encryption, pageLock), encryption)
      case "gcp" =>
        val master = system.actorOf(GCP.props(counter, pageTrack, objectTrack, objectLock, SepKernel(), progress), "gcp")
        GCP.makeConnectorFactory(master, new DiskConnectorContainer.Factory(encryption, pageLock), encryption)
      case other => fail(s"Unknown connector type '$other'")
    }

  /**
   * Runs the repository updates validate found due (PageFix1: every page rewritten by the page
   * updater), then writes this server's version into the version file.
   */
  private def runUpdates(chain: collection.Set[String], container: ConnectorContainer)(implicit conf: MainConfig): Unit = {
    chain.foreach {
      case RepositoryValidator.PAGE_FIX_1 =>
        logger.info("Running repository update {}", RepositoryValidator.PAGE_FIX_1)
        new DiskPageUpdater(container.contentLoader, container.pageModifier).updateStore(container.pageIterator)
      case other => fail(s"Unknown repository update '$other'")
    }
    RepositoryValidator.updateVersionFile(conf.versionFile)
  }

  /**
   * In migration mode the legacy store is migrated over the dedup index (see Legacy); it goes on
   * while the server runs and leaves migration mode when done.
   */
  private def migrate(counter: PageCounter, container: ConnectorContainer, objects: ObjectStore, pages: de.dorrora.si3.connector.api.page.PageStore,
                      pageFilesTracker: PageFilesTracker)(implicit conf: MainConfig, system: ActorSystem, io: ExecutionContext): Unit =
    if (conf.isMigration) {
      // no reindex runs in this server: a full index only logs that it needs one
      val index = dedup.index.Index.create(new de.dorrora.si3.connector.disk.index.DiskIndexHeaderLoader(),
        new de.dorrora.si3.connector.disk.index.DiskIndexBackend.Factory(), (_: Boolean) => ())
      legacy.Legacy(index, counter, container.pageAppenders, objects, pages, pageFilesTracker)
    }

  /** The object store over every object the connector holds. */
  private def loadObjects(container: ConnectorContainer, objectTrack: ObjectsTrack)
                         (implicit conf: MainConfig, bus: EventBus, io: ExecutionContext): ObjectStore = {
    val headers = TrieMap.empty[String, ObjectHeader]
    container.objectLoader.iterAll(updateTrackers = true).foreach(id => headers.put(id, container.objectLoader.load(id)._1))
    new ObjectStore.Impl(headers, headers.values.map(_.objectSize).sum, container.objectLoader,
      new DiskObjectRewriter(container.trashService), objectTrack)
  }

  /**
   * Logback reads the repository's configuration file, written from the shipped one on the first
   * start; the log sanity service edits the server appender's retention there.
   */
  private def useLogbackConfiguration(conf: MainConfig): Unit = {
    System.setProperty("si3.root", conf.root.toString)
    val file = conf.currentLogbackConfigurationFile
    if (!Files.exists(file)) {
      val in = getClass.getResourceAsStream("/logback.xml")
      try Files.copy(in, file) finally in.close()
    }
    Logging.updateConfigFile(file, _ => ())
  }
}
