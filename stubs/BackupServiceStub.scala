// Stand-in for the maker's backup service (the program BackupGateway reaches through
// BackupServiceClient), for tests and local use only. It listens on 127.0.0.1, answers 200 to the
// server's notifications (/notification/configuration, /notification/credential-set,
// /notification/sys-properties) and records each one (method, path, body); it says hello to the
// server (POST /api/v1/backup-service/hello with its address and a heartbeat counter that starts
// at 0) when started and again every heartbeat period, and asks the server for the devices of
// labels (GET /api/v1/backup-service/sources?labels=..).
package stubs

import java.net.{ InetSocketAddress, URI }
import java.net.http.{ HttpClient, HttpRequest, HttpResponse }
import java.util.concurrent.{ ConcurrentLinkedQueue, Executors, TimeUnit }
import java.util.concurrent.atomic.AtomicInteger

import com.sun.net.httpserver.{ HttpExchange, HttpServer }

import scala.collection.JavaConverters._

class BackupServiceStub(serverUri: String) {
  private val received = new ConcurrentLinkedQueue[(String, String, String)]()
  private val heartbeat = new AtomicInteger(0)
  private val client = HttpClient.newHttpClient()
  private val timer = Executors.newSingleThreadScheduledExecutor()
  private var server: Option[HttpServer] = None

  /** Listens on port, then says hello now and every heartbeatSeconds. */
  def start(port: Int, heartbeatSeconds: Long = 30): this.type = {
    val http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
    http.createContext("/notification", exchange => record(exchange))
    http.start()
    server = Some(http)
    timer.scheduleAtFixedRate(() => try hello() catch { case e: Exception => println(s"hello failed: $e") },
      0, heartbeatSeconds, TimeUnit.SECONDS)
    this
  }

  def stop(): Unit = { timer.shutdownNow(); server.foreach(_.stop(0)); server = None }

  /** The notifications received so far, oldest first: (method, path, body). */
  def notifications: Seq[(String, String, String)] = received.asScala.toList

  /** Announces this service to the server with the next heartbeat; the server's status. */
  def hello(): Int = {
    val port = server.get.getAddress.getPort
    send("POST", "/hello", s"""{"ipAddress":"127.0.0.1","port":$port,"heartbeat":${heartbeat.getAndIncrement()}}""")._1
  }

  /** The devices the server lists for backup under the given labels: (status, body). */
  def sources(labelIds: Set[Long]): (Int, String) = send("GET", s"/sources?labels=${labelIds.mkString(",")}", "")

  private def send(method: String, path: String, body: String): (Int, String) = {
    val request = HttpRequest.newBuilder(URI.create(s"$serverUri/api/v1/backup-service$path"))
      .header("Content-Type", "application/json")
      .method(method, if (body.isEmpty) HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofString(body))
      .build()
    val response = client.send(request, HttpResponse.BodyHandlers.ofString())
    (response.statusCode(), response.body())
  }

  private def record(exchange: HttpExchange): Unit = {
    val notification = (exchange.getRequestMethod, exchange.getRequestURI.getPath, new String(exchange.getRequestBody.readAllBytes(), "UTF-8"))
    received.add(notification)
    println(s"backup service received $notification")
    exchange.sendResponseHeaders(200, -1)
    exchange.close()
  }
}

/** Runs the stand-in beside a server started by hand: `BackupServiceStub [port] [server-uri]` (9106, http://127.0.0.1:8080). */
object BackupServiceStub {
  def main(args: Array[String]): Unit = {
    val port = args.headOption.map(_.toInt).getOrElse(9106)
    val serverUri = args.lift(1).getOrElse("http://127.0.0.1:8080")
    new BackupServiceStub(serverUri).start(port)
    println(s"Backup service stand-in on 127.0.0.1:$port; notifications it receives are printed")
  }
}
