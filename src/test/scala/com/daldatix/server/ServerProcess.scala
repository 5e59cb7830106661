package com.daldatix.server

import java.io.File
import java.net.{ ServerSocket, URI }
import java.net.http.{ HttpClient, HttpRequest, HttpResponse }
import java.nio.file.Files
import java.sql.DriverManager
import java.time.Duration

/**
 * Test helper: runs the server as a user starts it, Bootstrap's main in a JVM of its own from the
 * project root, on a fresh database of its own and free ports, and talks to it over HTTP.
 * `settings` are more daldatix-server keys (path to value) for this server.
 */
class ServerProcess(name: String, settings: Map[String, Any] = Map.empty) {
  val database = s"daldatix_test_${name.toLowerCase}"
  val port: Int = ServerProcess.freePort()
  val snmpPort: Int = ServerProcess.freePort()
  val home: File = Files.createTempDirectory(s"daldatix-$name").toFile
  val output = new File(home, "server.out")
  private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()
  private var process: Option[Process] = None

  ServerProcess.recreateDatabase(database)

  def start(): this.type = {
    val properties = Map(
      "daldatix-server.home-directory" -> home.getAbsolutePath,
      "daldatix-server.http.port" -> port,
      "daldatix-server.snmp-agent.port" -> snmpPort,
      "daldatix-db.db.default.url" -> s"${ServerProcess.DbUrl}/$database"
    ) ++ settings.map { case (key, value) => s"daldatix-server.$key" -> value }
    val command = Seq(new File(System.getProperty("java.home"), "bin/java").getPath, "-cp", System.getProperty("java.class.path")) ++
      properties.map { case (key, value) => s"-D$key=$value" } :+ "com.daldatix.server.Bootstrap"
    val builder = new ProcessBuilder(command: _*).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(output))
    process = Some(builder.start())
    val deadline = System.currentTimeMillis() + 120000
    while (!answers) {
      if (System.currentTimeMillis() > deadline || !process.exists(_.isAlive)) {
        stop()
        throw new IllegalStateException(s"server did not start, see $output")
      }
      Thread.sleep(500)
    }
    this
  }

  private def answers: Boolean =
    try get("/healthcheck")._1 == 200 catch { case _: java.io.IOException => false }

  /** Stops the server as a user does (SIGTERM), which runs its shutdown hook; the exit code. */
  def stop(): Int = process.map { p =>
    p.destroy()
    if (!p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS)) p.destroyForcibly().waitFor()
    process = None
    p.exitValue()
  }.getOrElse(0)

  def get(path: String): (Int, String) = send("GET", path, None)
  def post(path: String, body: String): (Int, String) = send("POST", path, Some(body))
  def put(path: String, body: String): (Int, String) = send("PUT", path, Some(body))
  def patch(path: String, body: String): (Int, String) = send("PATCH", path, Some(body))
  def delete(path: String): (Int, String) = send("DELETE", path, None)

  def send(method: String, path: String, body: Option[String]): (Int, String) = {
    val response = exchange(method, path, body)
    (response.statusCode(), response.body())
  }

  def exchange(method: String, path: String, body: Option[String]): HttpResponse[String] = {
    val request = HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:$port$path"))
      .timeout(Duration.ofSeconds(60))
      .header("Content-Type", "application/json")
      .method(method, body.map(b => HttpRequest.BodyPublishers.ofString(b)).getOrElse(HttpRequest.BodyPublishers.noBody()))
      .build()
    http.send(request, HttpResponse.BodyHandlers.ofString())
  }

  def log: String = new String(Files.readAllBytes(output.toPath), "UTF-8")
}

object ServerProcess {
  val DbUrl = "jdbc:postgresql://127.0.0.1:5432"

  def freePort(): Int = {
    val socket = new ServerSocket(0)
    try socket.getLocalPort finally socket.close()
  }

  /** A fresh database for one server, owned by the daldatix role that .ci/run creates. */
  def recreateDatabase(database: String): Unit = {
    val connection = DriverManager.getConnection(s"$DbUrl/daldatix", "daldatix", "daldatix")
    try {
      connection.createStatement().execute(s"DROP DATABASE IF EXISTS $database WITH (FORCE)")
      connection.createStatement().execute(s"CREATE DATABASE $database")
    } finally connection.close()
  }
}
