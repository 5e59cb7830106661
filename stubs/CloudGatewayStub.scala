// Stand-in for the maker's cloud gateway (the cloud relay that CloudGatewayApiClient talks to), for
// tests and local use only. It answers GET /isOffline ("false"), stores the files a POST /files
// names by local-uri under <directory>/<bucket>/<object-key> (deleting the local file when asked),
// and serves stored objects back on GET /files?bucket=..&object-key=.. (404 when absent).
package stubs

import java.io.File
import java.net.{ InetSocketAddress, URI, URLDecoder }
import java.nio.file.{ Files, Path, Paths, StandardCopyOption }

import com.sun.net.httpserver.{ HttpExchange, HttpServer }
import spray.json._

class CloudGatewayStub(val directory: Path) {
  private var server: Option[HttpServer] = None

  def start(port: Int): this.type = {
    val http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
    http.createContext("/isOffline", exchange => answer(exchange, 200, "false"))
    http.createContext("/files", exchange =>
      if (exchange.getRequestMethod == "POST") upload(exchange) else download(exchange))
    http.start()
    server = Some(http)
    this
  }

  def stop(): Unit = { server.foreach(_.stop(0)); server = None }

  /** The stored object, if the gateway received it. */
  def stored(bucket: String, objectKey: String): Option[Path] =
    Some(directory.resolve(bucket).resolve(objectKey)).filter(Files.isRegularFile(_))

  private def upload(exchange: HttpExchange): Unit = {
    val objects = new String(exchange.getRequestBody.readAllBytes(), "UTF-8").parseJson.asInstanceOf[JsArray].elements
    objects.map(_.asJsObject.fields).foreach { fields =>
      def field(name: String) = fields(name).asInstanceOf[JsString].value
      val local = Paths.get(new URI(field("local-uri")))
      val target = directory.resolve(field("bucket")).resolve(field("object-key"))
      Files.createDirectories(target.getParent)
      val part = Files.createTempFile(target.getParent, "upload", ".part")
      Files.copy(local, part, StandardCopyOption.REPLACE_EXISTING)
      Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
      if (fields("delete-on-success") == JsTrue) Files.delete(local)
    }
    answer(exchange, 200, "")
  }

  private def download(exchange: HttpExchange): Unit = {
    val query = Option(exchange.getRequestURI.getRawQuery).getOrElse("").split("&").filter(_.contains("=")).map { pair =>
      val Array(key, value) = pair.split("=", 2)
      key -> URLDecoder.decode(value, "UTF-8")
    }.toMap
    stored(query.getOrElse("bucket", ""), query.getOrElse("object-key", "")) match {
      case Some(path) => answer(exchange, 200, new String(Files.readAllBytes(path), "UTF-8"))
      case None => answer(exchange, 404, "")
    }
  }

  private def answer(exchange: HttpExchange, status: Int, body: String): Unit = {
    val bytes = body.getBytes("UTF-8")
    exchange.sendResponseHeaders(status, if (bytes.isEmpty) -1 else bytes.length)
    if (bytes.nonEmpty) exchange.getResponseBody.write(bytes)
    exchange.close()
  }
}

/** Runs the stand-in for a server started by hand: `CloudGatewayStub [port] [directory]` (9101, var/cloud-gateway). */
object CloudGatewayStub {
  def main(args: Array[String]): Unit = {
    val port = args.headOption.map(_.toInt).getOrElse(9101)
    val directory = new File(args.lift(1).getOrElse("var/cloud-gateway")).toPath
    new CloudGatewayStub(directory).start(port)
    println(s"Cloud gateway stand-in on 127.0.0.1:$port, storing uploads under $directory")
  }
}
