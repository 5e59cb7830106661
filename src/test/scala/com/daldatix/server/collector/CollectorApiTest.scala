/*
 * Drives credential sets, the collector's exchange with the server and add-device jobs against one
 * ServerProcess started for the class, so every test shares its stored sets, devices and jobs.
 * Each request goes through the server's helpers, which answer a status and a body. The ids pulled
 * from one answer with field, items and list build the paths of the next request. Effects the
 * server produces later, such as tasks queued for a collector, readable metrics, job status and
 * alerts, are polled with eventually, which retries for up to 30 seconds and fails with the last
 * body it saw.
 */
package com.daldatix.server.collector

import java.net.URLEncoder
import java.sql.DriverManager

import com.daldatix.server.ServerProcess
import org.junit.Assert._
import org.junit.{ AfterClass, BeforeClass, Test }
import spray.json._

/**
 * Credential sets, a collector's exchange with the server and the add-device jobs, through the
 * running server's API; the collector's side is made of the plain HTTP calls a collector makes.
 */
class CollectorApiTest {
  import CollectorApiTest._

  @Test
  def credentialSets(): Unit = {
    // The set starts with one SSH credential and one subnet; its answer carries the stored set,
    // whose credential password already comes back masked.
    val (created, set) = server.post(s"$Api/credential_sets", """{"name":"lab","credentials":[""" + Ssh + """],"subnets":[{"subnet":"10.0.0.0/24"}]}""")
    assertEquals(201, created)
    val id = field(set, "id")
    // The set holds a single credential at this point, so its head is the SSH one built from Ssh.
    val sshId = field(items(set, "credentials").head, "id")
    assertEquals(Masked, field(items(set, "credentials").head, "password"))
    // Adding a credential answers the whole set, and the new credential is the last of its
    // credentials list.
    val (_, added) = server.post(s"$Api/credential_sets/$id/credentials", """{"protocol":"snmp","type":"snmp_v2c","community":"public","description":"snmp"}""")
    val snmpId = field(items(added, "credentials").last, "id")
    // An SNMP community is hidden with the same mask as an SSH password.
    assertEquals(Masked, field(server.get(s"$Api/credential_sets/$id/credentials/$snmpId")._2, "community"))
    assertEquals(200, server.patch(s"$Api/credential_sets/$id/credentials/$sshId", """{"password":"n3w","description":"core"}""")._1)
    assertEquals("core", field(server.get(s"$Api/credential_sets/$id/credentials/$sshId")._2, "description"))
    // Deleting the SNMP credential answers the set, which leaves only the SSH credential.
    assertEquals(1, items(server.delete(s"$Api/credential_sets/$id/credentials/$snmpId")._2, "credentials").size)
    // Secrets are stored encrypted.
    val connection = DriverManager.getConnection(s"${ServerProcess.DbUrl}/${server.database}", "daldatix", "daldatix")
    try {
      // sshId goes into the query unquoted, as a numeric id.
      val result = connection.createStatement().executeQuery(s"SELECT content FROM credential WHERE id = $sshId")
      result.next()
      // This only proves that the stored content lacks the new plain-text password; it does not
      // check how the content is encoded.
      assertFalse(result.getString(1).contains("n3w"))
    } finally connection.close()

    // As with credentials, the set comes back and the new subnet is its last entry.
    val subnetId = field(items(server.post(s"$Api/credential_sets/$id/subnets", """{"subnet":"10.9.0.0/16"}""")._2, "subnets").last, "id")
    server.patch(s"$Api/credential_sets/$id/subnets/$subnetId", """{"subnet":"10.8.0.0/16"}""")
    assertEquals("10.8.0.0/16", field(server.get(s"$Api/credential_sets/$id/subnets/$subnetId")._2, "subnet"))
    assertEquals(1, items(server.delete(s"$Api/credential_sets/$id/subnets/$subnetId")._2, "subnets").size)
    assertEquals("lab2", field(server.patch(s"$Api/credential_sets/$id", """{"name":"lab2"}""")._2, "name"))
    // Patching the same name a second time answers 304 because nothing changes.
    assertEquals(304, server.patch(s"$Api/credential_sets/$id", """{"name":"lab2"}""")._1)
    assertTrue(server.get(s"$Api/credential_sets")._2.contains(""""name":"lab2""""))
    assertEquals(200, server.delete(s"$Api/credential_sets/$id")._1)
    assertEquals(404, server.get(s"$Api/credential_sets/$id")._1)
  }

  @Test
  def collectorRoundTrip(): Unit = {
    val setId = field(server.post(s"$Api/credential_sets", """{"name":"dc","credentials":[""" + Ssh + """],"subnets":[]}""")._2, "id")
    val credentialId = field(items(server.get(s"$Api/credential_sets/$setId")._2, "credentials").head, "id")
    // The hello carries counter 0 and is accepted with 202.
    assertEquals(202, server.post(s"$Api/collector/hello", """{"id":"col-1","counter":0}""")._1)
    // The new collector is handed every credential set, with its secrets, and the system properties.
    var tasks = ""
    // Each poll's body is appended to tasks, so tasks seen on earlier polls still count; polling
    // stops once the system-properties task shows up.
    eventually { tasks += server.get(s"$Api/collector/col-1/tasks")._2; tasks }(_.contains("update_system_properties"))
    // Unlike the API's own answers, the tasks for the collector carry the password in plain text.
    assertTrue(tasks, tasks.contains("place_all_credentials") && tasks.contains(""""password":"s3cret""""))
    val collectors = server.get(s"$Api/collectors")._2
    assertTrue(collectors, collectors.contains(""""id":"col-1"""") && collectors.contains(""""state":"Active""""))

    val deviceId = field(server.post(s"$Api/devices", """{"name":"fw1","ipAddress":"10.0.0.5"}""")._2, "id")
    // Adding a device queues a collector task that names the new device's id.
    eventually { tasks += server.get(s"$Api/collector/col-1/tasks")._2; tasks }(_.contains(deviceId))
    assertTrue(tasks, tasks.contains(""""type":"add_device""""))

    // The timestamp is cut down to a whole minute: 125000 ms gives 125000 / 60000 = 2, and 2 *
    // 60000 = 120000.
    val time = System.currentTimeMillis() / 60000 * 60000
    val metrics = s"""{"metrics":[{"type":"DoubleMetric","tags":{"device-id":"$deviceId","im.name":"cpu-usage"},"value":42.5,"timestamp":$time}],"tags":{}}"""
    assertEquals(202, server.post(s"$Api/collector/col-1/metrics", metrics)._1)
    // The query is a list of key==value terms joined by ';', URL-encoded before it goes into the
    // path.
    val query = URLEncoder.encode(s"device-id==$deviceId;im.name==cpu-usage", "UTF-8")
    // The value only becomes readable after an index rebuild, which startServer sets to run every
    // second.
    val read = eventually(server.get(s"$Api/metrics?query=$query")._2)(_.contains("42.5"))
    assertTrue(read, read.contains(""""metric_type":"double_metric""""))

    // The collector's interrogation report; the credentials that worked become the device's last used ones.
    val card = s"""{"deviceInfo":{"deviceId":"$deviceId","name":"fw1","ipAddress":"10.0.0.5","parameters":{},
      "tags":{"vendor":"Acme","model":"X1","os.name":"AcmeOS","os.version":"1.0"}},"successful":true,"wasAnyConnectionEstablished":true,
      "result":[{"state":"success","credentialsId":$credentialId}],"notification":null,"monitoringCommands":["cpu"]}"""
    // credentialsId in the card is the SSH credential's id, inserted as a bare JSON value.
    assertEquals(202, server.post(s"$Api/collector/col-1/device", card)._1)
    // The answer is the JSON text "[]" until the card has been handled.
    val used = eventually(server.get(s"$Api/credential_sets/device/$deviceId")._2)(_ != "[]")
    // The one used credential is the SSH one, and its password is masked here too.
    assertEquals(Seq(credentialId, Masked), Seq("id", "password").map(field(list(used).head, _)))

    // The collector suspends monitoring because cpu is at 99.0 against a threshold of 80.0.
    assertEquals(202, server.post(s"$Api/collector/col-1/monitoring-state", s"""{"device-id":"$deviceId","type":"SuspendMonitoring","overutilization":[{"name":"cpu","value":99.0,"threshold":80.0}],"failures":[]}""")._1)
    // field renders a JSON boolean as text, so the value is compared with the string "false".
    eventually(field(server.get(s"$Api/devices/$deviceId")._2, "is_monitored"))(_ == "false")
    val issue = s"""{"deviceId":"$deviceId","issueId":"panw_av_lag_check","command":"show system info","timestamp":${System.currentTimeMillis()}}"""
    // Issue reports are answered with 200, not the 202 the other collector posts get.
    assertEquals(200, server.post(s"$Api/collector/col-1/report-issue", issue)._1)
    // Both alerts must appear: the one for the reported issue and the one for the suspension
    // posted above.
    eventually(server.get(s"$Api/alerts")._2)(a => a.contains("Anti-virus package not up to date") && a.contains("Device Temporarily Suspended"))
  }

  @Test
  def addDeviceJobs(): Unit = {
    // exchange gives the whole response so that its headers can be read.
    val created = server.exchange("POST", s"$Api/devices", Some("""{"name":"sw1","ipAddress":"10.0.1.7"}"""))
    val deviceId = field(created.body(), "id")
    val jobId = created.headers().firstValue("X-Job-Id").get()
    assertTrue(server.get(s"$Api/jobs")._2.contains(s""""id":"$jobId""""))
    val job = server.get(s"$Api/jobs/$jobId")._2
    // The job's own fields sit inside its "job" object, which jobField reads.
    assertEquals(Seq("ADD_DEVICE", deviceId, "IN_PROGRESS"), Seq(field(job, "job_type"), jobField(job, "device_id"), jobField(job, "status")))

    // A failed interrogation fails the job with the collector's message; a failed job can be retried.
    server.post(s"$Api/collector/col-2/device", report(deviceId, successful = false, """{"state":"failure","commandName":"show version","failureType":"timed out"}"""))
    // The failure report's failureType becomes the failed job's message.
    val failed = eventually(server.get(s"$Api/jobs/$jobId")._2)(jobField(_, "status") == "FAILED")
    assertEquals("timed out", jobField(failed, "message"))
    // A retry answers the job set back to IN_PROGRESS.
    assertEquals("IN_PROGRESS", jobField(server.patch(s"$Api/jobs/$jobId", """{"action":"retry"}""")._2, "status"))
    server.post(s"$Api/collector/col-2/device", report(deviceId, successful = true, """{"state":"success","tags":{}}"""))
    eventually(server.get(s"$Api/jobs/$jobId")._2)(jobField(_, "status") == "SUCCESS")
    // A job that has succeeded cannot be retried, and the answer is 400.
    assertEquals((400, "can not restart job due to the job status or device status"), error(server.patch(s"$Api/jobs/$jobId", """{"action":"retry"}""")))
  }

  @Test
  def mistakesGetTheCodesAnswers(): Unit = {
    // An SNMP v2c credential without a community is refused while the request is read.
    assertEquals((400, "The request content was malformed:\n'community' and 'description' fields expected"),
      error(server.post(s"$Api/credential_sets", """{"name":"x","credentials":[{"protocol":"snmp","type":"snmp_v2c","description":"no community"}],"subnets":[]}""")))
    // Credentials posted to an unknown set id answer 404 with that id in the message.
    assertEquals((404, "No such credential set id 999"), error(server.post(s"$Api/credential_sets/999/credentials", Ssh)))
    // A hello without its counter is refused as malformed.
    assertEquals((400, "The request content was malformed:\nObject is missing required member 'counter'"), error(server.post(s"$Api/collector/hello", """{"id":"c"}""")))
    val unknown = "00000000-0000-0000-0000-000000000000"
    // A retry on a job id the server does not hold answers 404, with the id quoted.
    assertEquals((404, s"job '$unknown' not found"), error(server.patch(s"$Api/jobs/$unknown", """{"action":"retry"}""")))
  }
}

object CollectorApiTest {
  val Api = "/api/v1"
  /**
   * The text the API shows instead of any stored secret.
   */
  val Masked = "***** Hidden Password *****"
  /**
   * The SSH credential reused by the tests; its password s3cret is what later checks look for in
   * tasks and in the database.
   */
  val Ssh = """{"protocol":"ssh","type":"ssh_username_password","username":"admin","password":"s3cret","description":"ssh"}"""
  /**
   * Null until startServer assigns it.
   */
  var server: ServerProcess = _

  // The in-memory metric stores make new series visible at each index rebuild.
  @BeforeClass def startServer(): Unit = server = new ServerProcess("collector", Map("time-series.rebuild-frequency" -> 1000)).start()

  @AfterClass def stopServer(): Unit = server.stop()

  /**
   * Strings come back without quotes, and any other JSON value comes back as its compact text: 42
   * gives "42" and an object gives its JSON. A missing name throws NoSuchElementException.
   */
  def field(body: String, name: String): String = body.parseJson.asJsObject.fields(name) match {
    case JsString(value) => value
    case other => other.toString
  }

  /**
   * The outer field returns the inner object's JSON text, which the second field parses again.
   */
  def jobField(job: String, name: String): String = field(field(job, "job"), name)

  /**
   * The body must be a JSON array, otherwise the cast throws ClassCastException; each element
   * comes back as its JSON text.
   */
  def list(body: String): Seq[String] = body.parseJson.asInstanceOf[JsArray].elements.map(_.toString)

  def items(body: String, name: String): Seq[String] = list(field(body, name))

  /**
   * The body must be a JSON object with a message field.
   */
  def error(response: (Int, String)): (Int, String) = (response._1, field(response._2, "message"))

  def report(deviceId: String, successful: Boolean, result: String): String =
    s"""{"deviceInfo":{"deviceId":"$deviceId","name":"sw1","ipAddress":"10.0.1.7","parameters":{},"tags":{}},"successful":$successful,
       "wasAnyConnectionEstablished":true,"result":[$result],"notification":null,"monitoringCommands":[]}"""

  /** The value once it passes the check, which the server may take a moment (an actor, an index rebuild) to meet. */
  def eventually[T](value: => T)(check: T => Boolean): T = {
    // value is by-name, so each round sends the request again.
    val deadline = System.currentTimeMillis() + 30000
    var current = value
    // With a 300 ms pause and a 30 s limit, the check runs at most about a hundred times.
    while (!check(current) && System.currentTimeMillis() < deadline) { Thread.sleep(300); current = value }
    // Failing here shows the last value seen, so a timeout reports what the server actually
    // answered.
    assertTrue(s"not reached: $current", check(current))
    current
  }
}
