package de.dorrora.si3.connector.gcp

import com.google.cloud.storage.{BlobId, BlobInfo, Storage}
import com.google.cloud.storage.contrib.nio.testing.LocalStorageHelper
import de.dorrora.si3.{LoadEncryptionFactory, MainConfig, SepKernel}
import de.dorrora.si3.ServerTest.{eventually, writeObject, writePage}
import de.dorrora.si3.common.{EventBus, Logging}
import de.dorrora.si3.connector.api.kernel.SepKernelApi
import de.dorrora.si3.connector.api.obj.{ObjectLock, ObjectsTrack}
import de.dorrora.si3.connector.api.page.{PageFilesTracker, PageLock, PageTrack}
import de.dorrora.si3.connector.api.utils.ItemForRecovery
import de.dorrora.si3.connector.disk.DiskConnectorContainer
import de.dorrora.si3.connector.disk.page.DiskPageCounter
import de.dorrora.si3.server.actors.RichActorRefs
import de.dorrora.si3.server.api.GCPOptions
import org.apache.pekko.actor.{ActorRef, ActorSystem}
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.nio.file.Files
import java.time.Instant
import java.util.concurrent.TimeoutException
import scala.concurrent.{Await, Future}
import scala.concurrent.duration.DurationInt
import scala.jdk.CollectionConverters.*
import scala.util.Try

object GCPTest {
  /** A repository holding pages 1 and 2 and object obj1, its connector gcp on bucket si3 under prefix data. */
  def repo(): MainConfig = {
    val root = Files.createTempDirectory("repo")
    Files.writeString(root.resolve("gcp.ini"), "[GCP]\nsi3.store = si3\nsi3.prefix = data\n")
    Files.writeString(root.resolve("last-run.conf"), "connectorType = gcp\ndefaultIniFile = gcp.ini\n")
    implicit val conf: MainConfig = MainConfig(root).prepare()
    (1 to 2).foreach(writePage)
    writeObject("obj1")
    conf
  }

  /** The GCP connector on the repository, built by GCP.props with a provider over the in-memory storage. */
  class Connector(val storage: Storage)(implicit val conf: MainConfig) {
    implicit val system: ActorSystem = ActorSystem("gcp")
    import system.dispatcher
    private val pageTrack = new PageTrack
    private val objectTrack = new ObjectsTrack
    private val objectLock = new ObjectLock
    private val counter = new DiskPageCounter()
    private val progress = PageFilesTracker.ProgressLogger(_ => (), Logging.newLogger("PAGES"),
      Right((done, total, msg) => new EventBus.TaskProgressStatus("PAGES", msg, done, total)))
    private val provider = new GCPProvider {
      def buildAndConnect(c: GCPConnectorConfig, kernel: SepKernelApi): GCP = GCP.Default(storage, c.loadGCPConfig())
    }
    val master: ActorRef = system.actorOf(GCP.props(counter, pageTrack, objectTrack, objectLock, SepKernel(), progress, provider), "gcp")
    private val encryption = LoadEncryptionFactory(conf)
    private val factory = GCP.makeConnectorFactory(master, new DiskConnectorContainer.Factory(encryption, new PageLock.Impl), encryption)
    val container: GCPConnectorContainer = factory.create(counter, pageTrack, objectTrack, objectLock, progress)
    val api = GCP.serviceFrom(factory)
    /** the bucket's keys are under the repository's label and the prefix data */
    val prefix = s"${conf.root.getFileName}/data/"

    def keys(under: String): List[String] =
      storage.list("si3", Storage.BlobListOption.prefix(prefix + under)).iterateAll().asScala.map(_.getName.stripPrefix(prefix)).toList.sorted
    def await[T](f: Future[T]): T = Await.result(f, 30.seconds)
    def stop(): Unit = Await.result(system.terminate(), 30.seconds)
  }

  /** started on a new repository, its pages and objects uploaded */
  def uploaded(): Connector = {
    val c = new Connector(LocalStorageHelper.customOptions(false).getService)(repo())
    // StartUploading wakes only the workers registered by then, so it is told again until all is uploaded
    try eventually("uploaded")(c.await(c.api.startUploading()) && c.keys("") == List("last-run.conf", "objects/obj1", "pages/1.pg", "pages/1.pgc", "pages/2.pg", "pages/2.pgc"))
    catch { case e: Throwable => c.stop(); throw e }
    c
  }
}

class GCPTest {
  import GCPTest.*

  @Test def startUploadsPagesAndObjectsAndAnswersStatusAndListings(): Unit = {
    val c = uploaded()
    import c.conf
    try {
      // uploaded files leave the repository and are read from the bucket
      eventually("local files removed")(!Files.exists(conf.pageBodyPath(1)) && !Files.exists(conf.objectPath("obj1")))
      assertEquals(1, c.container.contentLoader.load(1).chunks.size)
      eventually("pages synchronized")(c.await(c.api.status()).uploadingStatus == "Finished pages(2/2)")
      val status = c.await(c.api.status())
      assertEquals(Some(GCPOptions("si3", conf.root.getFileName.toString, "data", conf.uuid)), status.opts)
      assertEquals(None, status.error)
      assertEquals("Finished objects(1/1)", c.await(c.api.getObjectsUploadingStatus))

      // the non-raw listing leaves raw objects out; remote times are those of the upload
      c.storage.create(BlobInfo.newBuilder(BlobId.of("si3", c.prefix + "objects/raw/raw1")).build(), Array[Byte](1, 2))
      assertEquals(List("obj1"), c.container.objectLoader.iterAll().toList)
      assertEquals(List("raw1"), c.container.objectLoader.iterAll(isRaw = true).toList)
      assertEquals(List("obj1"), c.container.objectLoader.modifiedSince(Set.empty, Instant.now().minusSeconds(60)).toList)
      assertEquals(Nil, c.container.objectLoader.modifiedSince(Set.empty, Instant.now().plusSeconds(60)).toList)

      // a value set on a remote object downloads it by its key, and its new version replaces the old one
      assertEquals(Some("k" -> "v1"), c.container.objectLoader.setValue("obj1", "k", "v2"))
      eventually("new version uploaded")(!Files.exists(conf.objectPath("obj1")))
      assertEquals(Some("v2"), c.container.objectLoader.getValue("obj1", "k"))
      val trashed = c.keys("object-trash/")
      assertTrue(trashed.size == 1 && trashed.head.startsWith("object-trash/obj1."), trashed.toString)
      // only trash older than the timestamp is purged
      assertEquals(0L, c.container.trashService.purgeObjects(Instant.now().minusSeconds(3600)))
      assertTrue(c.container.trashService.purgeObjects(Instant.now().plusSeconds(1)) > 0)
      eventually("trash purged")(c.keys("object-trash/").isEmpty)

      // a download of an object the bucket does not hold fails its request
      val missing = Try(Await.result(RichActorRefs(c.master) ? DownloadObject("missing"), 10.seconds))
      assertTrue(missing.failed.toOption.exists(!_.isInstanceOf[TimeoutException]), missing.toString)

      // an object in both folders keeps its local file while a raw reader has it open, and loses it on close
      writeObject("obj2")
      Files.copy(conf.objectPath("obj2"), conf.rawObjectPath("obj2"))
      val raw = c.container.objectReader.openRaw("obj2", Files.size(conf.rawObjectPath("obj2")))
      c.master ! ObjectFinished("obj2")
      eventually("obj2 uploaded")(c.keys("objects/").contains("objects/obj2"))
      assertTrue(Files.exists(conf.objectPath("obj2")))
      raw.close()
      eventually("obj2 removed")(!Files.exists(conf.objectPath("obj2")))
    } finally c.stop()
  }

  @Test def trashAndUserKeysMessagesAnswer(): Unit = {
    val c = uploaded()
    import c.conf
    try {
      val trash = c.container.trashService
      trash.copyPageToTrash(2, "pg", 500)
      trash.copyPageToTrash(2, "pg", 1000)
      trash.copyPageToTrash(2, "pgc", 1000)
      // the oldest version whose body and content are both in the trash
      val oldest = trash.findOldestPageFileVersionTimestamp(2)
      assertEquals(ItemForRecovery(2, "1000", c.prefix + "page-trash/2.pgc.1000", c.prefix + "page-trash/2.pg.1000", isLocal = false), oldest)

      // a recovery moves the current body to the trash, as corrupted when told so
      val size = RichActorRefs(c.master).askWithRetries(RecoverPageFromTrash(2, "2.pg.1000", 3000, "pg", isCorrupted = true, isLocal = false))
      assertEquals(c.storage.get(BlobId.of("si3", c.prefix + "pages/2.pg")).getSize, size)
      assertTrue(c.keys("page-trash/").contains("page-trash/2.pg.corrupted.3000"), c.keys("page-trash/").toString)
      assertEquals(oldest, trash.findOldestPageFileVersionTimestamp(2))
      // a page whose current content is in the trash already is recovered from an older version
      RichActorRefs(c.master).askWithRetries(MovePageToTrash(2, "pgc", 2000, isCorrupted = false))
      assertEquals(c.storage.get(BlobId.of("si3", c.prefix + "page-trash/2.pgc.1000")).getSize,
        trash.recoverContentFromTrash(2, "2.pgc.1000", 4000, isLocal = false))
      assertTrue(c.keys("pages/").contains("pages/2.pgc"), c.keys("pages/").toString)

      // user keys: kept in the repository and uploaded, read back from the bucket when the local file is gone
      val keys = c.container.userDefinedKeysManager
      assertEquals(Nil, keys.getKeyValuesList())
      keys.setKeyValue("a", "1")
      eventually("keys uploaded")(c.keys("user-defined-keys.si3").nonEmpty)
      Files.delete(conf.userDefinedKeysFile)
      assertEquals(List("a" -> "1"), keys.getKeyValuesList())
      Files.delete(conf.userDefinedKeysFile)
      assertEquals(Some("a" -> "1"), keys.clearKey("a"))
      assertEquals(Nil, keys.getKeyValuesList())
    } finally c.stop()
  }
}
