/*
 * Tests the azureblob connector against the local azurite server. Each test makes a new container
 * and a repository whose settings select azureblob, and blobs are named after the repository
 * folder followed by the file's relative path. One test runs the whole server and checks the
 * uploads and the disconnect and reconnect through the /cloud route. Others drive a connector
 * built as the start builds it, to check remote page metadata, trash moves and recovers, and value
 * edits of objects found only in the store. The last reads the minimal status when the account key
 * is wrong.
 */
package de.dorrora.si3.connector.azureblob

import com.azure.core.util.BinaryData
import com.azure.storage.blob.{BlobContainerClient, BlobServiceClientBuilder}
import com.azure.storage.common.StorageSharedKeyCredential
import de.dorrora.si3.{LoadEncryptionFactory, LocalServers, MainConfig, SepKernel, Server}
import de.dorrora.si3.ServerTest.{eventually, initRepo, request, writeObject, writePage}
import de.dorrora.si3.common.Logging
import de.dorrora.si3.connector.api.obj.{ObjectLock, ObjectsTrack}
import de.dorrora.si3.connector.api.page.{PageFilesTracker, PageLock, PageTrack}
import de.dorrora.si3.connector.disk.DiskConnectorContainer
import de.dorrora.si3.connector.disk.page.DiskPageCounter
import de.dorrora.si3.server.actors.blocker.BlockedServicesImpl
import org.apache.pekko.actor.ActorSystem
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import spray.json.*

import java.nio.file.{Files, Path}
import java.time.Instant
import java.util.UUID
import scala.concurrent.{Await, ExecutionContext}
import scala.concurrent.duration.DurationInt
import scala.util.Try

object AzureBlobTest {
  /** the key of azurite's account devstoreaccount1, as azurite documents it */
  val AccountKey = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw=="

  /** A new container on azurite and a new repository whose connector is azureblob on it. */
  def repo(): (BlobContainerClient, Path, Int) = {
    // A random container name keeps each test's blobs apart.
    val name = s"si3-${UUID.randomUUID()}"
    val blobs = new BlobServiceClientBuilder().endpoint(LocalServers.azurite)
      .credential(new StorageSharedKeyCredential("devstoreaccount1", AccountKey)).buildClient().createBlobContainer(name)
    // The connector settings are appended after the port that initRepo writes.
    val (root, port) = initRepo(
      s"""connectorType = azureblob
         |encryption = secret
         |azureblob { endpoint = "${LocalServers.azurite}", accountName = devstoreaccount1, accountKey = "$AccountKey", container = "$name" }
         |""".stripMargin)
    (blobs, root, port)
  }

  /** Runs f on the connector of the repository at root, built as the start builds it. */
  def withConnector(root: Path)(f: AzureBlobConnectorContainer => Unit): Unit = {
    // Builds what the start builds: an actor system, the page and object trackers, the encryption,
    // and the AzureBlob master actor. The connector factory comes from that master and a disk
    // connector container factory, and its container is handed to f.
    implicit val conf: MainConfig = MainConfig(root).prepare()
    implicit val system: ActorSystem = ActorSystem("azureblob")
    implicit val ec: ExecutionContext = system.dispatcher
    try {
      val (pageTrack, objectTrack, objectLock) = (new PageTrack, new ObjectsTrack, new ObjectLock)
      val encryption = LoadEncryptionFactory(conf)
      val progress = PageFilesTracker.ProgressLogger(null, Logging.newLogger("PAGES"), Left((_, _, _) => null))
      val master = system.actorOf(AzureBlob.props(new DiskPageCounter(), pageTrack, objectTrack, objectLock, SepKernel(), new BlockedServicesImpl, progress))
      f(AzureBlob.makeConnectorFactory(master, new DiskConnectorContainer.Factory(encryption, new PageLock.Impl), encryption)
        .create(new DiskPageCounter(), pageTrack, objectTrack, objectLock, progress))
    } finally Await.result(system.terminate(), 30.seconds)
  }

  /** Puts the repository's file into the store under the same name and removes it locally. */
  def moveToStore(blobs: BlobContainerClient, root: Path, file: Path): Long = {
    val size = Files.size(file)
    // The blob name is the folder name plus the relative path, e.g. folder repo1 and file
    // pages/3.pgc give repo1/pages/3.pgc. The size is read before the local file is deleted.
    blobs.getBlobClient(s"${root.getFileName}/${root.relativize(file)}").uploadFromFile(file.toString)
    Files.delete(file)
    size
  }

  def cloud(port: Int): Map[String, JsValue] = {
    val r = request("GET", port, "/cloud")
    // The body is given as the message, so a failing status shows the server's answer.
    assertEquals(200, r.statusCode(), r.body())
    r.body().parseJson.asJsObject.fields
  }
}

class AzureBlobTest {
  import AzureBlobTest.*

  @Test def startUploadsPagesAndObjectsAndCloudDisconnectsAndReconnects(): Unit = {
    val (blobs, root, port) = repo()
    val label = root.getFileName.toString
    implicit val conf: MainConfig = MainConfig(root).prepare()
    writePage(1)
    writePage(2)
    writeObject("obj1")
    // a blob under pages/ that is no page does not keep the pages from their upload
    blobs.getBlobClient(s"$label/pages/notes.txt").upload(BinaryData.fromString("no page"))
    val server = Server.start(root, hooks = true)
    try {
      val status = cloud(port)
      assertEquals(JsBoolean(true), status("connected"))
      assertEquals(JsString(blobs.getBlobContainerName), status("store"))
      assertEquals(JsString(s"$label/"), status("prefix"))
      // Both halves of each page, the object and last-run.conf must each appear in the store.
      for (key <- List("pages/1.pgc", "pages/1.pg", "pages/2.pgc", "pages/2.pg", "objects/obj1", "last-run.conf"))
        eventually(s"$key uploaded")(blobs.getBlobClient(s"$label/$key").exists())

      // DELETE disconnects and records "Manually stopped" as the error; POST reconnects in the
      // background.
      assertEquals(200, request("DELETE", port, "/cloud").statusCode())
      val off = cloud(port)
      assertEquals(JsBoolean(false), off("connected"))
      assertEquals(JsString("Manually stopped"), off("error"))
      assertEquals(200, request("POST", port, "/cloud").statusCode())
      eventually("reconnected")(cloud(port)("connected") == JsBoolean(true))
    } finally server.shutdown(true)
  }

  @Test def remotePagesGiveTheirPassHashAndTrashMovesReplyTheirSizes(): Unit = {
    val (blobs, root, _) = repo()
    val label = root.getFileName.toString
    implicit val conf: MainConfig = MainConfig(root).prepare()
    (3 to 6).foreach(writePage)
    // Page 3 keeps only its body on disk, page 4 lives wholly in the store, and pages 5 and 6 stay
    // local. The sizes are kept to compare with the values the trash calls return.
    val pgc3 = moveToStore(blobs, root, conf.pageContentPath(3))
    val pgc4 = moveToStore(blobs, root, conf.pageContentPath(4))
    val pg4 = moveToStore(blobs, root, conf.pageBodyPath(4))
    val pgc5 = Files.size(conf.pageContentPath(5))
    withConnector(root) { c =>
      // page 3 has only its content in the store, and neither half is newer than an hour ahead
      assertTrue(c.pageIterator.getPageMetaInfoByModificationDate(Instant.now().plusSeconds(3600)).isEmpty)
      // the content header's pass hash is read from the store
      assertTrue(c.pageIterator.getPageMetaInfo(3).pgcMeta.passHash.get.equalsTo(LoadEncryptionFactory(conf).currentPassHash.get))
      // The delete returns the size of the part it removed from the store.
      assertEquals(pgc3, c.trashService.deletePageWithoutMovingToTrash(3, "pgc"))
      assertFalse(blobs.getBlobClient(s"$label/pages/3.pgc").exists())
      // A trashed part is named page id, part, then time, here 4.pg.1000.
      assertEquals(pg4, c.trashService.movePageToTrash(4, "pg", 1000, updateTrackers = true, isCorrupted = false))
      assertTrue(blobs.getBlobClient(s"$label/page-trash/4.pg.1000").exists())
      // a page only on disk goes to the store's trash
      assertEquals(pgc5, c.trashService.movePageToTrash(5, "pgc", 1000, updateTrackers = true, isCorrupted = false))
      assertTrue(blobs.getBlobClient(s"$label/page-trash/5.pgc.1000").exists())
      assertFalse(Files.exists(conf.pageContentPath(5)))
      // a remote recover copies the trash entry back over the page
      assertEquals(pg4, c.trashService.recoverBodyFromTrash(4, "4.pg.1000", 2000, isLocal = false))
      assertEquals(pg4, blobs.getBlobClient(s"$label/pages/4.pg").getProperties.getBlobSize)
      // a local recover first moves the current page to the trash, then puts the trashed one in its place
      Files.copy(conf.pageContentPath(6), conf.pageTrashDir.resolve("6.pgc.500"))
      // The current content is moved to the store's trash as 6.pgc.corrupted.3000, and the local
      // trash file is consumed.
      assertEquals(Files.size(conf.pageContentPath(6)), c.trashService.recoverContentFromTrash(6, "6.pgc.500", 3000, isLocal = true))
      assertTrue(blobs.getBlobClient(s"$label/page-trash/6.pgc.corrupted.3000").exists())
      assertTrue(Files.exists(conf.pageContentPath(6)))
      assertFalse(Files.exists(conf.pageTrashDir.resolve("6.pgc.500")))
      // Page 4's content is untouched by the recover of its body.
      assertEquals(pgc4, blobs.getBlobClient(s"$label/pages/4.pgc").getProperties.getBlobSize)
    }
  }

  @Test def keysOfARemoteObjectAreSetAndClearedOnItsDownload(): Unit = {
    val (blobs, root, _) = repo()
    implicit val conf: MainConfig = MainConfig(root).prepare()
    writeObject("obj2")
    writeObject("obj3")
    moveToStore(blobs, root, conf.objectPath("obj2"))
    moveToStore(blobs, root, conf.objectPath("obj3"))
    withConnector(root) { c =>
      // Each edit returns the pair that was there before, k = v1.
      assertEquals(Some("k" -> "v1"), c.objectLoader.setValue("obj2", "k", "v2", isMoveToTrashNeeded = true))
      assertEquals(Some("k" -> "v1"), c.objectLoader.clearValue("obj3", "k", isMoveToTrashNeeded = true))
      // the edited objects go back to the store
      eventually("obj2 uploaded with k = v2")(Try(c.objectLoader.getValue("obj2", "k")).toOption.flatten.contains("v2"))
      eventually("obj3 uploaded without k")(Try(c.objectLoader.listValues("obj3")).toOption.contains(Nil))
    }
  }

  @Test def minimalStatusAnswersWhenTheFirstConnectionFails(): Unit = {
    // A well-formed key that differs from the account's, so the first connection fails to
    // authenticate.
    val wrongKey = java.util.Base64.getEncoder.encodeToString(Array.fill[Byte](64)(1))
    val (root, _) = initRepo(
      s"""connectorType = azureblob
         |azureblob { endpoint = "${LocalServers.azurite}", accountName = devstoreaccount1, accountKey = "$wrongKey", container = "none" }
         |""".stripMargin)
    implicit val conf: MainConfig = MainConfig(root).prepare()
    implicit val system: ActorSystem = ActorSystem("azureblob-off")
    try {
      val progress = PageFilesTracker.ProgressLogger(null, Logging.newLogger("PAGES"), Left((_, _, _) => null))
      val master = system.actorOf(AzureBlob.props(new DiskPageCounter(), new PageTrack, new ObjectsTrack, new ObjectLock, SepKernel(), new BlockedServicesImpl, progress))
      // minimal still answers, within 60 s, saying the store is not connected and the container is
      // empty.
      val min = Await.result(new AzureBlobService.AzureBlobOn(master).minimal(), 60.seconds)
      assertEquals(Some((false, "")), min.map(m => (m.connected, m.container)))
    } finally Await.result(system.terminate(), 30.seconds)
  }
}
