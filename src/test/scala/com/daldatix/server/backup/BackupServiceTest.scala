package com.daldatix.server.backup

import com.daldatix.server.ServerProcess
import org.junit.Assert._
import org.junit.{ AfterClass, BeforeClass, Test }
import spray.json._
import spray.json.DefaultJsonProtocol._
import stubs.BackupServiceStub

/**
 * Device backups as a user and the backup service run them: schedules made through the API, and
 * the backup service (the stand-in) that says hello, receives them and asks for their devices.
 */
class BackupServiceTest {
  import BackupServiceTest._

  @Test
  def backupServiceGetsTheSchedulesAtHelloAndAsksForTheirDevices(): Unit = {
    val configurations = await("POST", "/notification/configuration", "nightly")
    val labelIds = configurations.convertTo[Seq[JsObject]].find(_.fields("name") == JsString("nightly")).get.fields("labelIds")
    val (status, sources) = backupService.sources(labelIds.convertTo[Set[Long]])
    assertEquals(200, status)
    assertEquals(Seq(JsString(deviceId)), sources.parseJson.convertTo[Seq[JsObject]].map(_.fields("deviceInfo").asJsObject.fields("deviceId")))
  }

  @Test
  def schedulesByDeviceOrByLabelReachTheBackupService(): Unit = {
    val (created, body) = server.post(Schedules, schedule("weekly", "[]", s"[$labelId]"))
    assertEquals(201, created)
    val id = body.parseJson.asJsObject.fields("id").convertTo[Long]
    val sent = await("POST", "/notification/configuration", "weekly").convertTo[Seq[JsObject]].find(_.fields("name") == JsString("weekly"))
    assertEquals(JsArray(JsNumber(labelId)), sent.get.fields("labelIds"))
    assertTrue(server.get(Schedules)._2.contains("\"weekly\""))

    assertEquals(200, server.patch(s"$Schedules/$id", s"""{"name":"weekly-core","devices":["$deviceId"]}""")._1)
    assertEquals(2, await("PATCH", "/notification/configuration", "weekly-core").asJsObject.fields("labelIds").convertTo[Set[Long]].size)
    assertTrue(server.get(s"$Schedules/$id")._2.contains(s"""devices":["$deviceId"]"""))

    assertEquals(200, server.delete(s"$Schedules/$id")._1)
    assertEquals(JsArray(JsNumber(id)), await("DELETE", "/notification/configuration", s"[$id]"))
    assertEquals(404, server.delete(s"$Schedules/$id")._1)

    // A schedule for a device id that is no device id answers the code's error and stores nothing.
    val (rejected, error) = server.post(Schedules, schedule("typo", """["no-such-device"]""", "[]"))
    assertEquals(error, 400, rejected)
    assertTrue(error, error.contains("Invalid UUID string: no-such-device"))
    assertFalse(server.get(Schedules)._2.contains("typo"))
  }
}

object BackupServiceTest {
  val Schedules = "/api/v1/backup/schedules"
  var server: ServerProcess = _
  var backupService: BackupServiceStub = _
  var deviceId: String = _
  var labelId: Long = _

  def schedule(name: String, devices: String, labels: String): String =
    s"""{"name":"$name","schedule":{"type":"daily","hour":2,"minutes":30},"devices":$devices,"labels":$labels,"enabled":true}"""

  /** Waits for the backup service to receive a notification whose body mentions text. */
  def await(method: String, path: String, text: String): JsValue = {
    def found = backupService.notifications.find(n => n._1 == method && n._2 == path && n._3.contains(text))
    val deadline = System.currentTimeMillis() + 30000
    while (found.isEmpty && System.currentTimeMillis() < deadline) Thread.sleep(200)
    found.getOrElse(throw new AssertionError(s"no $method $path with $text in ${backupService.notifications}"))._3.parseJson
  }

  /** A device with a label and a schedule for it, made before the backup service says hello. */
  @BeforeClass
  def start(): Unit = {
    server = new ServerProcess("backup").start()
    val (_, device) = server.post("/api/v1/devices", """{"name":"fw1","ipAddress":"127.0.0.1"}""")
    deviceId = device.parseJson.asJsObject.fields("id").convertTo[String]
    val (_, label) = server.post("/api/v1/labels", s"""{"name":"core","deviceIds":["$deviceId"]}""")
    labelId = label.parseJson.asJsObject.fields("id").convertTo[Long]
    assertEquals(201, server.post(Schedules, schedule("nightly", s"""["$deviceId"]""", "[]"))._1)
    backupService = new BackupServiceStub(s"http://127.0.0.1:${server.port}").start(ServerProcess.freePort())
    await("POST", "/notification/sys-properties", "customerId") // the gateway connected after the hello
  }

  @AfterClass
  def stop(): Unit = {
    if (backupService != null) backupService.stop()
    if (server != null) server.stop()
  }
}
