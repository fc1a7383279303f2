package de.dorrora.si3

import java.io.IOException
import java.net.Socket

/** The local servers the tests use, each started once per test JVM on a free loopback port and stopped at its exit. */
object LocalServers {

  /** the endpoint of an S3 server: env S3_ENDPOINT, else a moto_server started here */
  lazy val s3Endpoint: String = sys.env.getOrElse("S3_ENDPOINT", {
    val port = ServerTest.freePort()
    start(List("moto_server", "-H", "127.0.0.1", "-p", port.toString), port)
    s"http://127.0.0.1:$port"
  })

  /** the endpoint of azurite's account devstoreaccount1: azurite-blob (env AZURITE_BLOB) started here */
  lazy val azurite: String = {
    val port = ServerTest.freePort()
    start(List(sys.env.getOrElse("AZURITE_BLOB", s"${sys.props("user.home")}/.cache/si3-tools/node_modules/.bin/azurite-blob"),
      "--blobHost", "127.0.0.1", "--blobPort", port.toString, "--inMemoryPersistence", "--silent"), port)
    s"http://127.0.0.1:$port/devstoreaccount1"
  }

  /** Starts the command and waits until its port answers. */
  private def start(command: List[String], port: Int): Unit = {
    val process = new ProcessBuilder(command*).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    sys.addShutdownHook(process.destroyForcibly())
    val until = System.currentTimeMillis() + 60000
    def answers = try { new Socket("127.0.0.1", port).close(); true } catch { case _: IOException => false }
    while (!answers) {
      if (!process.isAlive || System.currentTimeMillis() > until) throw new IllegalStateException(s"${command.head} did not start")
      Thread.sleep(100)
    }
  }
}
