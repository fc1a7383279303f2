/*
 * Shared helpers and end-to-end tests of the server. The helpers make an initialised repository on
 * a free port, send bodiless HTTP requests, write pages and objects with the disk connector, and
 * poll for results that arrive asynchronously. The tests start Server on such a repository and
 * check the status file, the event log, the logback retention, the page listing, the corruptions,
 * and the blocker and snapshot routes. They also check the refusals on an uninitialised folder, on
 * a second start, and for requests while booting.
 */
package de.dorrora.si3

import de.dorrora.si3.common.{BBuffer, Hash, ServerException}
import de.dorrora.si3.connector.api.chunk.AppendChunk
import de.dorrora.si3.connector.api.compress.Compression
import de.dorrora.si3.connector.api.obj.{LinkToSingleChunk, ObjectLock, ObjectsTrack}
import de.dorrora.si3.connector.api.page.PageTrack
import de.dorrora.si3.connector.disk.obj.DiskObjectAppender
import de.dorrora.si3.connector.disk.page.DiskPageAppenders
import de.dorrora.si3.connector.disk.utils.DiskPurgeTrash
import de.dorrora.si3.connector.disk.page.DiskPageCorruptionsStore
import de.dorrora.si3.http.{HttpConfig, HttpEndpoint}
import de.dorrora.si3.server.actors.ServerModeService
import org.apache.pekko.actor.ActorSystem
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import spray.json.DefaultJsonProtocol.*
import spray.json.{JsObject, JsonParser}

import java.net.ServerSocket
import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.file.{Files, Path}
import java.security.MessageDigest
import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

object ServerTest {
  /**
   * Binding to port 0 lets the system pick a free port, which is read and then released at once.
   */
  def freePort(): Int = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }

  /** A new repository made by `init`, its server on a free port. */
  def initRepo(settings: String = ""): (Path, Int) = {
    val root = Files.createTempDirectory("repo")
    Server.init(root)
    val port = freePort()
    // Appends to the last-run.conf that init wrote. The leading newline keeps the port on its own
    // line, and a caller's settings come after it.
    Files.writeString(root.resolve("last-run.conf"), s"\nhttp.port = $port\n$settings", java.nio.file.StandardOpenOption.APPEND)
    (root, port)
  }

  private val client = HttpClient.newHttpClient()

  /**
   * Every method is sent without a body, and the response body is read as a String.
   */
  def request(method: String, port: Int, path: String): HttpResponse[String] =
    client.send(HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:$port$path")).method(method, HttpRequest.BodyPublishers.noBody()).build(),
      HttpResponse.BodyHandlers.ofString())

  /** Page id of one chunk, written by the disk connector. */
  def writePage(id: Int)(implicit conf: MainConfig): Unit = {
    val encryption = LoadEncryptionFactory(conf)
    // The pass hash and the encryption both come from the repository's settings, so a page written
    // here matches what the server expects, encrypted or not.
    val appenders = new DiskPageAppenders.Factory(encryption.currentPassHash).create(id)
    val raw = s"chunk of page $id".getBytes
    // The chunk hash is the SHA-1 of the raw bytes.
    val c = AppendChunk(Hash(MessageDigest.getInstance("SHA-1").digest(raw)), BBuffer(raw), Compression(None), encryption.createEncryption())
    // The body entry is stored under chunk id 1, and its result is appended to the content file.
    appenders.content.append(appenders.body.appendWithId(1, c))
    appenders.body.close(flush = true)
    appenders.content.close(flush = true)
  }

  /** Object id linking to chunk 1 of page 1, with the value k = v1, written by the disk connector. */
  def writeObject(id: String)(implicit conf: MainConfig): Unit = {
    // Written with overwrite = false, cpt = 100 and a close callback that does nothing.
    val appender = new DiskObjectAppender.Factory(new DiskPurgeTrash(new PageTrack, new ObjectsTrack, new ObjectLock))
      .create(id, overwrite = false, cpt = 100, onClose = (_: String) => (), replSource = None)
    appender.append(LinkToSingleChunk(1, 1), 10, 10)
    appender.put("k", "v1")
    appender.close()
  }

  /** Waits up to 30 s for cond. */
  def eventually(what: String)(cond: => Boolean): Unit = {
    val until = System.currentTimeMillis() + 30000
    // Polls every 100 ms until cond holds or 30 s have passed. cond is evaluated once more for the
    // assertion, so a success right at the deadline still passes.
    while (!cond && System.currentTimeMillis() < until) Thread.sleep(100)
    assertTrue(cond, what)
  }
}

class ServerTest {
  import ServerTest.*

  @Test def initStartServeLockAndStop(): Unit = {
    val (root, port) = initRepo()
    assertTrue(Files.exists(root.resolve("version.si3")))
    implicit val conf: MainConfig = MainConfig(root)
    writePage(1)
    writePage(2)
    // Page 2 is recorded as corrupted and not recoverable, and the list is flushed to disk before
    // the start, so the server loads it.
    val corruptions = DiskPageCorruptionsStore.loadCorruptionPagesStore(_ => ())
    corruptions.persistSingle(2, false)
    corruptions.flushBrokenItemsList()
    val server = Server.start(root, hooks = true)
    try {
      // The status file already says RUNNING when start returns.
      assertTrue(Files.readString(root.resolve("status.si3")).contains("RUNNING"))
      val pages = request("GET", port, "/pages")
      assertEquals(200, pages.statusCode())
      // each page with its sizes, times and chunk count, from the page files tracker
      val listed = JsonParser(pages.body()).convertTo[List[JsObject]].map(_.fields)
      assertEquals(List(1, 2), listed.map(_("id").convertTo[Int]))
      for (p <- listed; id = p("id").convertTo[Int]) {
        assertEquals(1, p("chunks").convertTo[Int])
        assertEquals(Files.size(conf.pageBodyPath(id)), p("pgSize").convertTo[Long])
        assertEquals(Files.size(conf.pageContentPath(id)), p("pgcSize").convertTo[Long])
        assertEquals(Files.getLastModifiedTime(conf.pageContentPath(id)).toInstant.toString, p("pgcLastModified").convertTo[String])
      }
      assertEquals(200, request("GET", port, "/pages/page_track").statusCode())
      assertEquals("[2]", request("GET", port, "/pages/corruptions").body())
      // A second start on the same root while the first server runs is refused with a message
      // about another server.
      val e = assertThrows(classOf[ServerException], () => Server.start(root, hooks = true))
      assertTrue(e.getMessage.contains("another server"))
    } finally server.shutdown(true)
    // After shutdown the status file says STOPPED.
    assertTrue(Files.readString(root.resolve("status.si3")).contains("STOPPED"))
    // the event log is written asynchronously
    def events = Files.readString(root.resolve("events/current.log"))
    eventually(events)(events.contains("SERVER - RUNNING") && events.contains("SERVER - STOPPED"))
  }

  @Test def logRetentionFollowsTheSanityOfTheStores(): Unit = {
    val (root, _) = initRepo()
    val corruptions = DiskPageCorruptionsStore.loadCorruptionPagesStore(_ => ())(MainConfig(root))
    corruptions.persistSingle(7, false)
    corruptions.flushBrokenItemsList()
    val server = Server.start(root, hooks = true)
    try {
      // the page store's NOT OK raises the server appender's retention in the repository's logback file
      def logback = Files.readString(root.resolve("logback.xml"))
      // Waited for because the retention is applied after start. The JSON file below holds the
      // values 7 and 10GB, while logback.xml is raised to 30 and 100GB.
      eventually(logback)(logback.contains("<maxHistory>30</maxHistory>") && logback.contains("<totalSizeCap>100GB</totalSizeCap>"))
      assertEquals("{\"max_history\":\"7\",\"total_size_cap\":\"10GB\"}", Files.readString(root.resolve("logs/retention-period.json")))
    } finally server.shutdown(true)
    // After shutdown the sanity file holds "0".
    assertEquals("0", Files.readString(root.resolve("server-sanity.status")))
  }

  @Test def blockerAndSnapshotRoutesDriveTheBlocker(): Unit = {
    val (root, port) = initRepo()
    val server = Server.start(root, hooks = true)
    try {
      // GET on the blocker route blocks the listed services and DELETE unblocks them; each answers
      // with the new state.
      assertEquals("{\"blocked\":true}", request("GET", port, "/blocker?service=FSCK,GC,UPLOAD").body())
      assertEquals("{\"blocked\":false}", request("DELETE", port, "/blocker?service=FSCK,GC,UPLOAD").body())
      // A snapshot of type 1 becomes active.
      assertEquals("{\"active\":true}", request("GET", port, "/snapshot?type=1").body())
      // a second snapshot is refused while one is active
      assertEquals(500, request("GET", port, "/snapshot?type=2").statusCode())
      // DELETE ends the snapshot, after which a snapshot of type 2 is accepted.
      assertEquals("{\"active\":false}", request("DELETE", port, "/snapshot").body())
      assertEquals("{\"active\":true}", request("GET", port, "/snapshot?type=2").body())
    } finally server.shutdown(true)
  }

  @Test def startOnAFolderWithoutInitIsRefused(): Unit = {
    val root = Files.createTempDirectory("repo")
    val e = assertThrows(classOf[ServerException], () => Server.start(root, hooks = true))
    assertTrue(e.getMessage.contains("run init first"))
  }

  @Test def routesAnswerNotReadyWhileBooting(): Unit = {
    val (root, port) = initRepo()
    // MainConfig serves here as the HttpConfig.
    implicit val conf: HttpConfig = MainConfig(root)
    implicit val system: ActorSystem = ActorSystem("booting")
    try {
      // Only the mode service and the HTTP endpoint run, without the server, so the mode never
      // leaves booting and every route answers 503 with "not ready".
      val mode = new ServerModeService(system.actorOf(ServerModeService.props()))
      val endpoint = HttpEndpoint(mode, RepositoryValidator.validate(MainConfig(root)))
      val r = request("GET", port, "/pages")
      assertEquals(503, r.statusCode())
      assertEquals("not ready", r.body())
      // The endpoint is closed before the actor system terminates.
      endpoint.close()
    } finally Await.result(system.terminate(), 10.seconds)
  }
}
