/*
 * Drives the device, label and device-parameter endpoints of one ServerProcess started for the
 * class, and calls restart between writing and checking, so the later assertions read what was
 * kept across a stop and start. JDBC queries on the server's database check rows the API does not
 * show. At startup the class records the id of the device named 'daldatix Server', which lets
 * listings be checked to leave it out. The helpers parse answers with spray-json.
 */
package com.daldatix.server.devices

import java.sql.DriverManager

import com.daldatix.server.ServerProcess
import org.junit.Assert._
import org.junit.{ AfterClass, BeforeClass, Test }
import spray.json._

/** Devices, labels and device parameters through the running server's API, kept across a restart. */
class DevicesApiTest {
  import DevicesApiTest._

  @Test
  def deviceLifeCycle(): Unit = {
    // The device is created with a tag and a label; exchange gives the headers as well as the
    // body.
    val created = server.exchange("POST", s"$Api/devices", Some("""{"name":"r1","ipAddress":"10.1.0.1","tags":{"vendor":"acme"},"labels":["core"]}"""))
    assertEquals(201, created.statusCode())
    val id = field(created.body(), "id")
    assertTrue(created.headers().firstValue("Location").get().endsWith(s"/devices/$id"))
    // Creating a device also starts a job, whose id comes in the X-Job-Id header.
    assertFalse(created.headers().firstValue("X-Job-Id").get().isEmpty)
    // The create answers carry the labels given, as GET shows them.
    assertEquals(Set("core"), labelNames(field(created.body(), "labels")))
    // A bulk create answers 200 with a successes array; only b1 is given a label.
    val (bulkStatus, bulk) = server.post(s"$Api/devices/bulk", """[{"name":"b1","ipAddress":"10.1.0.2","labels":["edge"]},{"name":"b2","ipAddress":"10.1.0.3"}]""")
    assertEquals(200, bulkStatus)
    val successes = bulk.parseJson.asJsObject.fields("successes").asInstanceOf[JsArray].elements
    assertEquals(Set("edge"), labelNames(successes.head.asJsObject.fields("labels").toString))
    // The pattern throws MatchError unless exactly two devices succeeded.
    val Seq(b1, b2) = successes.map(d => field(d.toString, "id"))
    // Mistakes the code checks for answer its own messages.
    assertEquals((400, "device name must start with letter or digit"), error(server.post(s"$Api/devices", """{"name":"_r","ipAddress":"10.1.0.4"}""")))
    assertEquals((400, "device name must start with letter or digit"), error(server.post(s"$Api/devices", """{"name":"","ipAddress":"10.1.0.4"}""")))
    // Names must be unique, and a duplicate answers 400.
    assertEquals((400, "Device with name 'r1' already exists"), error(server.post(s"$Api/devices", """{"name":"r1","ipAddress":"10.1.0.4"}""")))
    // A rename to another device's name is refused and leaves the device as stored.
    assertEquals(500, server.patch(s"$Api/devices/$b1", """{"name":"r1"}""")._1)
    assertEquals("b1", field(server.get(s"$Api/devices/$b1")._2, "name"))

    val (_, patched) = server.patch(s"$Api/devices/$id", """{"monitoringEnabled":false}""")
    assertEquals("false", field(patched, "monitoring_enabled"))
    // The status listing shows the disabled device as MonitoringDisabled.
    assertTrue(server.get(s"$Api/devices/status")._2.contains(s""""deviceId":"$id","monitorState":"MonitoringDisabled""""))
    assertEquals(204, server.delete(s"$Api/devices/$b2")._1)
    // A second delete of the same device answers 404.
    assertEquals(404, server.delete(s"$Api/devices/$b2")._1)
    assertEquals((200, "[]"), server.get(s"$Api/known-devices"))

    // The same ServerProcess is stopped and started again; the checks below expect everything
    // written before to still be there.
    restart()
    val listed = server.get(s"$Api/devices")._2.parseJson.asInstanceOf[JsArray].elements.map(d => field(d.toString, "id"))
    // The server's own device is stored, but the device listing leaves it out.
    assertTrue(listed.contains(id) && listed.contains(b1) && !listed.contains(b2) && !listed.contains(serverDeviceId))
    val (_, device) = server.get(s"$Api/devices/$id")
    // Turning monitoring off through the patch stores disable_type MANUAL.
    assertEquals(Seq("r1", "10.1.0.1", "false", "MANUAL"), Seq("name", "ip_address", "monitoring_enabled", "disable_type").map(field(device, _)))
    assertEquals(404, server.get(s"$Api/devices/$b2")._1)
  }

  @Test
  def labels(): Unit = {
    val id = field(server.post(s"$Api/devices", """{"name":"l1","ipAddress":"10.2.0.1","labels":["red"]}""")._2, "id")
    // The label is created already attached to the device.
    val created = server.exchange("POST", s"$Api/labels", Some(s"""{"name":"blue","deviceIds":["$id"]}"""))
    assertEquals(201, created.statusCode())
    val blue = field(created.body(), "id")
    assertTrue(created.headers().firstValue("Location").get().endsWith(s"/labels/$blue"))
    assertEquals("navy", field(server.patch(s"$Api/labels/$blue", """{"name":"navy"}""")._2, "name"))
    // Labels are added by name, and a new name makes a new label.
    server.post(s"$Api/devices/$id/labels", """["green"]""")
    assertEquals(Set("red", "navy", "green"), labelNames(server.get(s"$Api/devices/$id/labels")._2))
    val red = labelId(id, "red")
    assertEquals(200, server.delete(s"$Api/devices/$id/labels/$red")._1)
    // PUT replaces the device's labels, so navy is dropped and only green and white remain.
    server.put(s"$Api/devices/$id/labels", """["green","white"]""")
    val unique = field(server.get(s"$Api/devices/$id/unique_label")._2, "id")
    // The device's unique label cannot be removed through the device's labels and answers 404.
    assertEquals(404, server.delete(s"$Api/devices/$id/labels/$unique")._1)
    // A label named with the system- prefix is refused with 500.
    assertEquals((500, "Failed to create label: name='system-x', deviceIds=Set()"), error(server.post(s"$Api/labels", """{"name":"system-x"}""")))
    val temp = field(server.post(s"$Api/labels", """{"name":"temp"}""")._2, "id")
    assertEquals(204, server.delete(s"$Api/labels/$temp")._1)
    // Patching by label changes every device carrying it and answers the changed devices.
    val (_, byLabel) = server.patch(s"$Api/devices/label/${labelId(id, "green")}", """{"monitoringEnabled":false}""")
    assertTrue(byLabel, byLabel.contains(s""""id":"$id"""") && byLabel.contains(""""monitoring_enabled":false"""))
    val (_, listed) = server.get(s"$Api/devices?ids=$id")
    assertEquals(Set("green", "white"), labelNames(listed.parseJson.asInstanceOf[JsArray].elements.head.asJsObject.fields("labels").toString))

    restart()
    assertEquals(Set("green", "white"), labelNames(server.get(s"$Api/devices/$id/labels")._2))
    assertEquals(Set("green", "white"), labelNames(server.get(s"$Api/labels?device_ids=$id")._2))
    assertEquals("false", field(server.get(s"$Api/devices/$id")._2, "monitoring_enabled"))
    assertEquals(unique, field(server.get(s"$Api/devices/$id/unique_label")._2, "id"))
    // navy has lost its only device, the one PUT above removed it from.
    assertEquals(Seq("navy", "[]"), Seq("name", "deviceIds").map(field(server.get(s"$Api/labels/$blue")._2, _)))
    assertEquals(404, server.get(s"$Api/labels/$temp")._1)
  }

  @Test
  def parameters(): Unit = {
    val id = field(server.post(s"$Api/devices", """{"name":"p1","ipAddress":"10.3.0.1","parameters":{"SSH_Port":"2222"}}""")._2, "id")
    // Setting a parameter answers 204 with no body.
    assertEquals(204, server.put(s"$Api/devices/$id/parameters/HTTP_Port", """{"value":"8081"}""")._1)
    assertEquals(204, server.put(s"$Api/devices/$id/parameters/SSH_Password", """{"value":"s3cret"}""")._1)
    // A body without a value is refused with 400.
    assertEquals(400, server.put(s"$Api/devices/$id/parameters/HTTP_Port", "{}")._1)

    restart()
    // The device's parameters show the stored values; the password is stored but never shown.
    val (_, device) = server.patch(s"$Api/devices/$id", "{}")
    val parameters = device.parseJson.asJsObject.fields("parameters").asJsObject.fields
    assertEquals(Seq("2222", "8081"), Seq("SSH_Port", "HTTP_Port").map(parameters(_).asJsObject.fields("value").toString))
    // The password parameter is missing by name and by value from the answer.
    assertFalse(device, device.contains("SSH_Password") || device.contains("s3cret"))
    val connection = DriverManager.getConnection(s"${ServerProcess.DbUrl}/${server.database}", "daldatix", "daldatix")
    try {
      // The database still holds exactly one SSH_Password row for the device.
      val result = connection.createStatement().executeQuery(s"SELECT count(*) FROM config_property WHERE device_id = '$id' AND property_key = 'SSH_Password'")
      result.next()
      assertEquals(1, result.getInt(1))
    } finally connection.close()
  }
}

object DevicesApiTest {
  val Api = "/api/v1"
  var server: ServerProcess = _
  /**
   * Set once at startup; deviceLifeCycle checks that listings leave this device out.
   */
  var serverDeviceId: String = _

  @BeforeClass def startServer(): Unit = {
    server = new ServerProcess("devices").start()
    val connection = DriverManager.getConnection(s"${ServerProcess.DbUrl}/${server.database}", "daldatix", "daldatix")
    try {
      // The device name matches the one the server gives its own device, as the system endpoint in
      // another test shows.
      val result = connection.createStatement().executeQuery("SELECT id FROM device WHERE name = 'daldatix Server'")
      result.next()
      serverDeviceId = result.getString(1)
    } finally connection.close()
  }

  @AfterClass def stopServer(): Unit = server.stop()

  def restart(): Unit = { server.stop(); server.start() }

  /** A top-level field of a JSON object, strings without their quotes. */
  def field(body: String, name: String): String = body.parseJson.asJsObject.fields(name) match {
    case JsString(value) => value
    case other => other.toString
  }

  def error(response: (Int, String)): (Int, String) = (response._1, field(response._2, "message"))

  /**
   * The body must be a JSON array of label objects; only their names are kept, as a set.
   */
  def labelNames(body: String): Set[String] = body.parseJson.asInstanceOf[JsArray].elements.map(l => field(l.toString, "name")).toSet

  def labelId(deviceId: String, name: String): String =
    // Throws NoSuchElementException when the device has no label of that name.
    server.get(s"$Api/devices/$deviceId/labels")._2.parseJson.asInstanceOf[JsArray].elements.map(_.toString).find(field(_, "name") == name).map(field(_, "id")).get
}
