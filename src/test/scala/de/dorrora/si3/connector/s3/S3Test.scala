/*
 * Exercises the S3 connector against a local S3 server: a full server uploading a repository and
 * reconnecting, point-in-time recovery of older object versions, and bucket creation with the
 * version cleaner. The companion object builds the store settings and an SDK client that points at
 * the same endpoint, with the same credentials and path style. Its helpers list, write and read
 * keys directly, so the tests check the bucket without going through the connector. Each test
 * takes its own bucket, named from the nano clock, so tests do not see each other's objects.
 */
package de.dorrora.si3.connector.s3

import de.dorrora.si3.{LocalServers, MainConfig, SepKernel, Server, ServerTest}
import de.dorrora.si3.ServerTest.{eventually, writeObject, writePage}
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.stream.Materializer
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import software.amazon.awssdk.auth.credentials.{AwsBasicCredentials, StaticCredentialsProvider}
import software.amazon.awssdk.core.sync.RequestBody
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.s3.S3Client
import software.amazon.awssdk.services.s3.model.BucketVersioningStatus
import spray.json.{JsFalse, JsString, JsTrue, JsValue, JsonParser}

import java.net.URI
import java.nio.file.Files
import java.time.Instant
import scala.concurrent.Await
import scala.concurrent.duration.DurationInt
import scala.jdk.CollectionConverters.*

object S3Test {
  /** a store on the local S3 server under the prefix "data"; more overrides the settings before it */
  def settings(bucket: String, more: String = ""): String =
    s"""connectorType = s3
       |s3 { endpoint = "${LocalServers.s3Endpoint}", pathStyle = "true", region = "us-east-1", bucket = "$bucket", prefix = "data"
       |  accessKey = "test", secretKey = "test", createBucket = "true"
       |  $more }
       |""".stripMargin

  /**
   * The name holds only lowercase letters, digits and one hyphen, which S3 bucket names allow.
   */
  def newBucket(): String = s"si3-${System.nanoTime()}"

  /**
   * Lazy, so the client is built only when a test first reads or writes a bucket directly. Path
   * style, region and credentials match the settings string, so the test and the connector address
   * the same buckets.
   */
  lazy val client: S3Client = S3Client.builder().endpointOverride(URI.create(LocalServers.s3Endpoint)).region(Region.US_EAST_1).forcePathStyle(true)
    .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("test", "test"))).build()

  /**
   * The paginator follows continuation tokens, so keys past the first page of results are listed
   * too. The result is a set, so checks do not depend on listing order.
   */
  def keys(bucket: String): Set[String] = client.listObjectsV2Paginator(b => b.bucket(bucket)).contents().asScala.map(_.key).toSet
  def put(bucket: String, key: String, data: String): Unit = client.putObject(b => b.bucket(bucket).key(key), RequestBody.fromString(data))
  def get(bucket: String, key: String): String = client.getObjectAsBytes(b => b.bucket(bucket).key(key)).asUtf8String()
}

class S3Test {
  import S3Test.*

  @Test def serverOnS3UploadsReconnectsAndStartsTheCleaner(): Unit = {
    val bucket = newBucket()
    // one object worker, so the two uploads of an object in both folders run one after the other
    val (root, port) = ServerTest.initRepo(settings(bucket, "object.workers = 1"))
    implicit val conf: MainConfig = MainConfig(root)
    writePage(1)
    writeObject("obj1")
    // an object in both folders is uploaded from both
    Files.createDirectories(conf.rawObjectPath("obj1").getParent)
    Files.copy(conf.objectPath("obj1"), conf.rawObjectPath("obj1"))
    val server = Server.start(root, hooks = true)
    try {
      // A def rather than a val, so each use sends a fresh GET /cloud and sees the current
      // connection state.
      def cloud: Map[String, JsValue] = JsonParser(ServerTest.request("GET", port, "/cloud").body()).asJsObject.fields
      // The connection is made after start, not during it, so the test polls until it is reported.
      eventually("connection")(cloud("connected") == JsTrue)
      assertEquals(JsString(bucket), cloud("store"))

      // what the repository held at start goes up under <label>/<prefix>/, the local body once it is there
      val prefix = s"${conf.label}/data/"
      // The page's two files, the object in both folders and the config all appear under
      // <label>/data/, the prefix built from the settings above.
      eventually("upload")(Set("pages/1.pg", "pages/1.pgc", "objects/obj1", "objects/raw/obj1", "last-run.conf").map(prefix + _).subsetOf(keys(bucket)))
      // The uploaded page content must match the local file byte for byte, not just exist.
      assertArrayEquals(Files.readAllBytes(conf.pageContentPath(1)), client.getObjectAsBytes(b => b.bucket(bucket).key(prefix + "pages/1.pgc")).asByteArray())
      eventually("local body removal")(!Files.exists(conf.pageBodyPath(1)))

      // DELETE disconnects before it answers, so the next check reads false without waiting. POST
      // only starts a reconnection, hence the poll.
      assertEquals(200, ServerTest.request("DELETE", port, "/cloud").statusCode())
      assertEquals(JsFalse, cloud("connected"))
      assertEquals(200, ServerTest.request("POST", port, "/cloud").statusCode())
      eventually("reconnection")(cloud("connected") == JsTrue)

      // without a retention period the run ends at once with an error, and the server goes on
      val cleaner = ServerTest.request("GET", port, "/cloud/version-cleaner")
      assertEquals((200, """{"status":"OK"}"""), (cleaner.statusCode(), cleaner.body()))
      // The pause gives the failed cleaner run time to end, so the check then shows that its error
      // did not drop the connection.
      Thread.sleep(500)
      assertEquals(JsTrue, cloud("connected"))
    } finally server.shutdown(true)
  }

  @Test def recoverModeBringsBackTheVersionsBeforeTheTime(): Unit = {
    val bucket = newBucket()
    // Versioning is enabled on a bucket made by hand before the repository is set up, so both puts
    // below keep their versions.
    client.createBucket(b => b.bucket(bucket))
    client.putBucketVersioning(b => b.bucket(bucket).versioningConfiguration(v => v.status(BucketVersioningStatus.ENABLED)))
    val (root, _) = ServerTest.initRepo(settings(bucket))
    val prefix = s"${MainConfig(root).label}/data/"
    val stored = List(prefix + "objects/o1", prefix + "pages/3.pgc")
    stored.foreach(put(bucket, _, "old"))
    // the store's times are whole seconds
    Thread.sleep(1200)
    val time = Instant.now()
    Thread.sleep(1200)
    stored.foreach(put(bucket, _, "new"))

    // Recovery to `time` must restore, for each key, the last version stored before it, which is
    // "old".
    Server.recover(root, Some(time))
    assertEquals(List("old", "old"), stored.map(get(bucket, _)))
  }

  @Test def bucketIsCreatedOnlyWhenAskedAndTheCleanerKeepsToTheStorePrefix(): Unit = {
    val missing = newBucket()
    val (other, _) = ServerTest.initRepo(settings(missing, """createBucket = "false""""))
    // createBucket = "false" with a bucket nobody created makes the connect future fail. Only some
    // Exception is required.
    assertThrows(classOf[Exception], () => Await.result(S3Provider.buildAndConnect(MainConfig(other), SepKernel()), 30.seconds))

    // a store with a retention period gets a bucket with object lock (and so versioning)
    val bucket = newBucket()
    val (root, _) = ServerTest.initRepo(settings(bucket, "retentionPeriod = 0"))
    val s3 = Await.result(S3Provider.buildAndConnect(MainConfig(root), SepKernel()), 30.seconds)
    // The SDK reports the lock state as the string "Enabled", so the connector must have created
    // the bucket with object lock.
    assertEquals("Enabled", client.getObjectLockConfiguration(b => b.bucket(bucket)).objectLockConfiguration().objectLockEnabledAsString())

    // two versions and a delete marker for a key of the store and one outside it
    val inside = s3.objectKey("x")
    // Each key ends with two data versions under a delete marker.
    for (key <- List(inside, "other/x")) {
      put(bucket, key, "1")
      put(bucket, key, "2")
      client.deleteObject(b => b.bucket(bucket).key(key))
    }
    // The pause makes every version at least a whole second old, so a retention of 0 no longer
    // holds any of them.
    Thread.sleep(1200)
    implicit val system: ActorSystem = ActorSystem("cleaner")
    // 3 counts the two versions and the delete marker of the inside key only. The outside key's
    // three entries are left alone, as the checks below show.
    try assertEquals(3, Await.result(new S3VersionCleaner.Impl(s3)(system.dispatcher, Materializer(system)).start(), 30.seconds))
    finally system.terminate()
    val left = client.listObjectVersions(b => b.bucket(bucket))
    assertEquals((0, 0), (left.versions().asScala.count(_.key == inside), left.deleteMarkers().asScala.count(_.key == inside)))
    assertEquals((2, 1), (left.versions().asScala.count(_.key == "other/x"), left.deleteMarkers().asScala.count(_.key == "other/x")))
  }
}
