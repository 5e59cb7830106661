/*
 * Tests WebSocket broadcasts against one server process shared by the whole class. One test adds a
 * device through the API, sends back the add_device task as the collector's report with an extra
 * tag, and waits for the device_added broadcast. The other sends a test_interrogation, answers it
 * as the collector, then lets a second one time out. Incoming messages are queued and searched by
 * predicate under deadlines, not after fixed waits.
 */
package com.daldatix.server.api.websocket

import java.net.URI
import java.net.http.{ HttpClient, WebSocket }
import java.util.concurrent.{ CompletionStage, LinkedBlockingQueue, TimeUnit }

import com.daldatix.server.ServerProcess
import org.junit.Assert._
import org.junit.{ AfterClass, BeforeClass, Test }
import spray.json._
import spray.json.DefaultJsonProtocol._

/**
 * A web client on /websock of the running server; a collector's side is made with its plain HTTP
 * calls under /api/v1/collector.
 */
class WebSocketTest {
  import WebSocketTest._

  @Test
  def deviceAddedThroughTheApiIsBroadcastOnceItsCollectorReportsIt(): Unit = {
    val client = new Client
    try {
      val (status, created) = server.post("/api/v1/devices", """{"name":"router1","ipAddress":"127.0.0.5"}""")
      // The body is the assertion message, so a failing status shows what the server answered.
      assertEquals(created, 201, status)
      val id = created.parseJson.asJsObject.fields("id").convertTo[String]
      val addTask = collectorTask(t => t.fields("type") == JsString("add_device"))
      val deviceInfo = addTask.fields("deviceInfo").asJsObject
      assertEquals(JsString(id), deviceInfo.fields("deviceId"))
      // The report reuses the task's deviceInfo and adds a vendor tag. The broadcast can then be
      // checked for a value that only the report supplied.
      val card = JsObject("deviceInfo" -> JsObject(deviceInfo.fields + ("tags" -> JsObject("vendor" -> JsString("acme")))),
        "successful" -> JsTrue, "wasAnyConnectionEstablished" -> JsTrue, "result" -> JsArray(), "monitoringCommands" -> JsArray())
      assertEquals(202, server.post(s"/api/v1/collector/$Collector/device", card.compactPrint)._1)

      // next drops messages that do not match, so any earlier unrelated messages are skipped.
      val broadcast = client.next(_.fields("request_type") == JsString("device_added"))
      assertEquals(JsString("broadcast"), broadcast.fields("request_id"))
      // The broadcast's data field is a JSON string, so it is parsed a second time.
      val device = broadcast.fields("data").convertTo[String].parseJson.asJsObject
      assertEquals(JsString(id), device.fields("id"))
      assertEquals(JsString("acme"), device.fields("tags").asJsObject.fields("vendor"))
    } finally client.close()
  }

  @Test
  def testInterrogationIsAnsweredByTheCollectorOrTimesOut(): Unit = {
    val client = new Client
    try {
      // The request_id comes back on the response, and that is how response picks out the answer
      // to each question.
      def ask(requestId: String): Unit = client.send(
        s"""{"request_type":"test_interrogation","request_id":"$requestId","timestamp":7,"data":{"deviceName":"sw1","deviceIp":"127.0.0.9"}}""")
      def response(requestId: String) = client.next(_.fields("request_id") == JsString(requestId)).fields("response")

      ask("answered")
      val task = collectorTask(t => t.fields("type") == JsString("test_interrogation"))
      assertEquals(JsString("127.0.0.9"), task.fields("ipAddress"))
      // The task's requestId goes back as taskId, which ties this success to the first
      // interrogation.
      val answer = JsObject("type" -> JsString("InterrogationTaskSuccess"), "taskId" -> task.fields("requestId"))
      assertEquals(202, server.post(s"/api/v1/collector/$Collector/tasks", answer.compactPrint)._1)
      assertEquals(JsObject("type" -> JsString("AsyncJobSuccessResponse")), response("answered"))

      // Unanswered, the job ends after collector.test-interrogation-timeout.
      ask("unanswered")
      // The 20 seconds comes from the timeout set in start; next waits up to 60 seconds, so the
      // timeout reply arrives within its window.
      assertEquals(JsObject("type" -> JsString("AsyncJobFailureResponse"), "message" -> JsString("Timeout (20 seconds).")),
        response("unanswered"))
    } finally client.close()
  }
}

object WebSocketTest {
  val Collector = "collector-1"
  /**
   * Set once in start before any test runs, shared by every test of the class, and stopped in
   * stop.
   */
  var server: ServerProcess = _

  @BeforeClass
  def start(): Unit = {
    server = new ServerProcess("websocket", Map("collector.test-interrogation-timeout" -> "20s")).start()
    // The hello registers collector-1 before any test polls its task list.
    assertEquals(202, server.post("/api/v1/collector/hello", s"""{"id":"$Collector","counter":0}""")._1)
  }

  @AfterClass
  def stop(): Unit = server.stop()

  /** Polls the collector's task list, as a collector does, until a task matches. */
  def collectorTask(matches: JsObject => Boolean): JsObject = {
    val deadline = System.currentTimeMillis() + 30000
    var found: Option[JsObject] = None
    while (found.isEmpty && System.currentTimeMillis() < deadline) {
      // Every poll reads the whole task list and keeps the first task that matches.
      found = server.get(s"/api/v1/collector/$Collector/tasks")._2.parseJson.convertTo[Seq[JsObject]].find(matches)
      if (found.isEmpty) Thread.sleep(200)
    }
    // Fails the test after 30 seconds without a match.
    found.getOrElse(throw new AssertionError("no such collector task"))
  }

  /** A web client: every text message it gets is queued as JSON. */
  class Client {
    /**
     * The listener's thread fills this queue and next drains it on the test thread; the blocking
     * queue hands messages between the two.
     */
    private val received = new LinkedBlockingQueue[JsObject]()
    private val socket = HttpClient.newHttpClient().newWebSocketBuilder()
      .buildAsync(URI.create(s"ws://127.0.0.1:${server.port}/websock"), new WebSocket.Listener {
        // A message may come in several fragments. They are collected here until last is true,
        // then parsed as one JSON object and cleared.
        private val text = new StringBuilder
        override def onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage[_] = {
          text.append(data)
          if (last) { received.put(text.toString.parseJson.asJsObject); text.clear() }
          // Asks for one more message; without this request the socket delivers nothing further.
          webSocket.request(1)
          // Returning null tells the socket the data may be released at once.
          null
        }
      }).join()

    def send(message: String): Unit = socket.sendText(message, true).join()

    /**
     * Polls one second at a time for up to 60 seconds and throws away each message that does not
     * match.
     */
    def next(matches: JsObject => Boolean): JsObject = {
      val deadline = System.currentTimeMillis() + 60000
      var found: Option[JsObject] = None
      while (found.isEmpty && System.currentTimeMillis() < deadline)
        found = Option(received.poll(1, TimeUnit.SECONDS)).filter(matches)
      found.getOrElse(throw new AssertionError("no such websocket message"))
    }

    /**
     * Sends a normal close and waits until it has gone out.
     */
    def close(): Unit = socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join()
  }
}
