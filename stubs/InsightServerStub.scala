// Stand-in for the maker's insight analytics server (the "insight-analytics" service that
// InsightRestClient posts to), for tests and local use only. It listens on 127.0.0.1, takes
// POST /api/v1/collect with {"eventName": table, "data": [events]}, records each one and answers 200.
package stubs

import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentLinkedQueue

import com.sun.net.httpserver.HttpServer
import spray.json._

import scala.collection.JavaConverters._

class InsightServerStub(print: Boolean = false) {
  private val received = new ConcurrentLinkedQueue[JsObject]()
  private var server: Option[HttpServer] = None

  def start(port: Int): this.type = {
    val http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
    http.createContext("/api/v1/collect", exchange => {
      val body = new String(exchange.getRequestBody.readAllBytes(), "UTF-8")
      if (exchange.getRequestMethod == "POST") {
        received.add(body.parseJson.asJsObject)
        if (print) println(body)
      }
      exchange.sendResponseHeaders(if (exchange.getRequestMethod == "POST") 200 else 405, -1)
      exchange.close()
    })
    http.start()
    server = Some(http)
    this
  }

  def stop(): Unit = { server.foreach(_.stop(0)); server = None }

  /** The events received so far for a table, oldest first. */
  def events(table: String): Seq[JsObject] =
    received.asScala.toList.filter(_.fields("eventName") == JsString(table))
      .flatMap(_.fields("data").asInstanceOf[JsArray].elements.map(_.asJsObject))
}

object InsightServerStub {
  def main(args: Array[String]): Unit = {
    val port = args.headOption.map(_.toInt).getOrElse(9102)
    new InsightServerStub(print = true).start(port)
    println(s"Insight server stand-in on 127.0.0.1:$port; the events it receives are printed")
  }
}
