// Stand-in for the maker's sign-in service (the "cognito" service CognitoRestClient asks), for tests
// and local use only. It listens on 127.0.0.1 and holds users, each an e-mail address subscribed to
// alert severities; POST /api/v1/severities with {"severities": [..]} answers
// {"status": true, "result": [{"email": ..}]} with the users subscribed to any of them, and each
// request's severities are recorded.
package stubs

import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentLinkedQueue

import com.sun.net.httpserver.HttpServer
import spray.json._

import scala.collection.JavaConverters._

class CognitoStub(users: Map[String, Set[String]]) {
  private val asked = new ConcurrentLinkedQueue[Set[String]]()
  private var server: Option[HttpServer] = None

  def start(port: Int): this.type = {
    val http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
    http.createContext("/api/v1/severities", exchange => {
      val severities = new String(exchange.getRequestBody.readAllBytes(), "UTF-8").parseJson.asJsObject
        .fields("severities").asInstanceOf[JsArray].elements.map { case JsString(s) => s }.toSet
      asked.add(severities)
      val emails = users.collect { case (email, subscribed) if (subscribed & severities).nonEmpty => JsObject("email" -> JsString(email)) }
      val body = JsObject("status" -> JsBoolean(true), "result" -> JsArray(emails.toVector)).compactPrint.getBytes("UTF-8")
      exchange.getResponseHeaders.add("Content-Type", "application/json")
      exchange.sendResponseHeaders(200, body.length)
      exchange.getResponseBody.write(body)
      exchange.close()
    })
    http.start()
    server = Some(http)
    this
  }

  def stop(): Unit = { server.foreach(_.stop(0)); server = None }

  /** The severities of each lookup so far, oldest first. */
  def lookups: Seq[Set[String]] = asked.asScala.toList
}

/** `CognitoStub [port] [email=SEVERITY,SEVERITY ...]` (9103), e.g. `CognitoStub 9103 ops@example.com=WARN,CRITICAL`. */
object CognitoStub {
  def main(args: Array[String]): Unit = {
    val port = args.headOption.map(_.toInt).getOrElse(9103)
    val users = args.drop(1).map(_.split("=", 2)).map(u => u(0) -> u.lift(1).map(_.split(",").toSet).getOrElse(Set.empty[String])).toMap
    new CognitoStub(users).start(port)
    println(s"Sign-in service stand-in on 127.0.0.1:$port with users $users")
  }
}
