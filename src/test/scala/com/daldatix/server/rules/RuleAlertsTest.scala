package com.daldatix.server.rules

import java.io.File
import java.nio.file.Files

import com.daldatix.server.ServerProcess
import org.junit.Assert._
import org.junit.Test
import spray.json._
import spray.json.DefaultJsonProtocol._

/**
 * Metrics that a collector posts make the rules raise alerts, which resolve when the metrics go
 * back; rules, alerts and aggregated issues through the API; system alerts.
 */
class RuleAlertsTest {
  import RuleAlertsTest._

  @Test
  def postedMetricsRaiseAndResolveAlertsShownThroughTheApi(): Unit = {
    val server = new ServerProcess("rulealerts", Map("rules.initial-delay" -> "0s", "time-series.rebuild-frequency" -> 500,
      "alerts.cooldown-threshold" -> "1s", "aggregated-issue-window" -> "1s"))
    // A rule dropped in the overwrite directory; it runs every 2 seconds
    new File(server.home, "rules").mkdirs()
    Files.write(new File(server.home, "rules/sensor_temperature_high.rule").toPath, SensorRule.getBytes("UTF-8"))
    server.start()
    try {
      json(server.patch("/api/v1/system/config", """{"aggregatedIssuesEnabled":true}"""))
      hello(server)
      val Seq(fw1, fw2, fw3) = Seq("fw1", "fw2", "fw3").map(addDevice(server, _))
      val sensor = "/api/v1/rules/sensor_temperature_high"
      // Two exclusions for different devices both hold
      assertTrue(server.post(s"$sensor/exclusions", s"""{"pattern":"sensor-*","devices":["$fw2"],"labels":[]}""")._2.contains(fw2))
      assertTrue(server.post(s"$sensor/exclusions", s"""{"pattern":"sensor-1","devices":["$fw3"],"labels":[]}""")._2.contains(fw3))
      assertTrue(Seq(fw2, fw3).forall(json(server.get(s"$sensor/exclusions")).toString.contains))

      // The values are a minute old, so the rules see them at once; they are posted early in a minute,
      // so that the rules run now see them before the next minute moves the rules' window
      while (System.currentTimeMillis() % 60000 > 40000) Thread.sleep(1000)
      val now = System.currentTimeMillis() / 60000 * 60000
      postMetrics(server, fw2, now - 60000, "sensor-temperature" -> 90)
      postMetrics(server, fw1, now - 120000, "cluster-member-active" -> 1)
      postMetrics(server, fw1, now - 60000, "sensor-temperature" -> 90, "cluster-member-active" -> 0, "cpu-usage" -> 99,
        "load-average-five-minutes" -> 5)
      // YAML rules (a template and a core rule) and a static rule, run now
      val (cluster, cpu, load) = ("cross_vendor_cluster_member_no_longer_active", "cross_vendor_cpu_usage_high", "linux_high_load_average")
      eventually("the alerts of the rules run now") {
        Seq(cluster, cpu, load).foreach(rule => assertEquals(204, runRule(server, rule)))
        Some(alerts(server, s"device_id==$fw1;resolved==false").map(field(_, "unique_identifier")).toSet)
          .filter(Set(cluster, cpu, load).subsetOf)
      }
      // The scheduled rule first runs up to a minute after the start (a random delay), maybe in a later minute:
      // its values are posted again a minute old at each try
      val hot = eventually("the scheduled rule's alert") {
        Seq(fw2, fw3, fw1).foreach(postMetrics(server, _, System.currentTimeMillis() / 60000 * 60000 - 60000, "sensor-temperature" -> 90))
        alerts(server, "rule_unique_id==sensor_temperature_high").headOption
      }
      assertEquals(fw1, field(hot, "device_id"))
      assertTrue(alerts(server, s"device_id=in=($fw2,$fw3)").isEmpty)
      val (status, malformed) = server.get("/api/v1/alerts?query=severity=in=(0,1")
      assertEquals((400, "')' expected but end of source found"), (status, field(malformed.parseJson, "message")))
      // A field that no alert column holds and an unknown early-symptom value are the request's mistakes
      assertEquals(400, server.get("/api/v1/alerts?query=description==x")._1)
      assertEquals(400, server.get("/api/v1/alerts?early_symptom=maybe")._1)
      assertEquals(404, server.get(s"/api/v1/alerts/${java.util.UUID.randomUUID}/items")._1)
      val open = alerts(server, s"device_id==$fw1;resolved==false&sort=alert_id&order=desc")
      assertEquals(Set("sensor_temperature_high", cluster, cpu, load), open.map(field(_, "unique_identifier")).toSet)
      assertEquals(open.map(field(_, "alert_id").toInt).sorted.reverse, open.map(field(_, "alert_id").toInt))

      val hotId = field(hot, "id")
      assertTrue(server.get(s"/api/v1/alerts/$hotId")._2.contains("90 degrees"))
      assertEquals("sensor-1", field(json(server.get(s"/api/v1/alerts/$hotId/items")).convertTo[Seq[JsObject]].head, "name"))
      // An item the alert doesn't hold: 404, and no note
      assertEquals(404, server.patch(s"/api/v1/alerts/$hotId/items/no-such-item", """{"acked":true}""")._1)
      assertFalse(server.get(s"/api/v1/alerts/$hotId")._2.contains("Item has been marked as archived."))
      assertEquals(JsObject("ERROR" -> JsNumber(4)), json(server.get(s"/api/v1/alerts/statistics?device_ids=$fw1")))
      val patched = server.patch(s"/api/v1/alerts/$hotId", """{"acked":true,"note":"cooling checked"}""")._2
      assertTrue(patched, patched.contains("\"acknowledged\":true") && patched.contains("cooling checked"))
      assertTrue(server.get(s"/api/v1/alerts/metrics/$hotId")._2.contains("\"im.name\":\"sensor-temperature\""))

      val clusterAlert = field(alerts(server, s"rule_unique_id==$cluster").head, "id")
      val issue = json(server.get("/api/v1/aggregated_issues")).convertTo[Seq[JsObject]].head
      assertEquals(JsArray(JsString(clusterAlert)), issue.fields("alerts"))
      assertEquals(issue, json(server.get(s"/api/v1/aggregated_issues/${field(issue, "id")}")))

      val ruleIds = json(server.get("/api/v1/rules?per_page=200")).convertTo[Seq[JsObject]].map(field(_, "id"))
      assertTrue(Seq("sensor_temperature_high", cluster, cpu, load).forall(ruleIds.contains))
      assertEquals("Sensor temperature high", field(json(server.get(sensor)).asJsObject, "name"))
      val configuration = json(server.post(s"$sensor/configuration", """{"name":"hot room"}""")).asJsObject.fields("id")
      assertEquals(204, server.patch(s"$sensor/configuration/$configuration",
        s"""{"parameters":[{"id":"threshold","value":"50"}],"devices":["$fw1"]}""")._1)
      assertTrue(server.get(s"$sensor/configuration/$configuration")._2.contains(fw1))
      // A device the server doesn't hold is the request's mistake, and no device is added with it
      assertEquals(400, server.patch(s"$sensor/configuration/$configuration", s"""{"devices":["$fw2","${java.util.UUID.randomUUID}"]}""")._1)
      assertFalse(server.get(s"$sensor/configuration/$configuration")._2.contains(fw2))
      assertEquals("50", field(json(server.get(s"$sensor/configuration/$configuration/parameter/threshold")).asJsObject, "value"))
      assertEquals(204, server.delete(s"$sensor/configuration/$configuration")._1)
      assertEquals(404, server.get(s"$sensor/configuration/$configuration")._1)
      assertEquals(204, server.patch(s"$sensor/exclusions/1", """{"pattern":"fan-*","devices":[],"labels":[]}""")._1)
      assertTrue(server.get(s"$sensor/exclusions")._2.contains("fan-*"))
      assertEquals(204, server.delete(s"$sensor/exclusions/1")._1)
      assertEquals(404, server.delete(s"$sensor/exclusions/1")._1)
      Seq(true, false).foreach(disabled => assertEquals(JsBoolean(disabled), json(server.patch(s"/api/v1/rules/$load",
        s"""{"disable":{"op":"disable_entire_rule","is_disabled":$disabled}}""")).asJsObject.fields("is_disabled")))
      assertEquals((404, "Rule 'no_such_rule' doesn't exist"), server.get("/api/v1/rules/no_such_rule"))
      assertTrue(server.post("/api/v1/rules/no_such_rule/run", """{"time_offeset":0}""")._2
        .contains("Factory doesn't contain a rule with the name 'no_such_rule'"))
      assertEquals("""{"enabled":true}""", server.get("/api/v1/rule_engine/status")._2)

      // Back to normal: each alert enters its cooldown, then resolves on a later run; the values are posted at each
      // try in the current minute, which the rules see until the next minute starts
      eventually("the alerts resolved") {
        postMetrics(server, fw1, System.currentTimeMillis() / 60000 * 60000, "sensor-temperature" -> 20, "cluster-member-active" -> 1,
          "cpu-usage" -> 5, "load-average-five-minutes" -> 0.5)
        Seq(cluster, cpu, load).foreach(runRule(server, _))
        Some(alerts(server, s"device_id==$fw1;resolved==false")).filter(_.isEmpty)
      }
      assertEquals(JsBoolean(true), json(server.get(s"/api/v1/aggregated_issues/${field(issue, "id")}")).asJsObject.fields("resolved"))
    } finally server.stop()
  }

  @Test
  def aDevicesConfigurationKeepsTheGlobalValuesItDoesNotOverride(): Unit = {
    val server = new ServerProcess("ruleconfig", Map("rules.initial-delay" -> "0s", "time-series.rebuild-frequency" -> 500)).start()
    try {
      hello(server)
      val fw1 = addDevice(server, "fw1")
      val (ruleId, rule) = ("cross_vendor_memory_usage_high_over_time", "/api/v1/rules/cross_vendor_memory_usage_high_over_time")
      val Seq(global) = json(server.get(rule)).asJsObject.fields("configurations").convertTo[Seq[JsObject]].map(field(_, "id"))
      assertEquals(204, server.patch(s"$rule/configuration/$global", """{"parameters":[{"id":"High_Threshold_of_Store_use","value":"50"}]}""")._1)
      // fw1's own configuration overrides only the time frame (3 minutes)
      val specific = field(json(server.post(s"$rule/configuration", """{"name":"short window"}""")), "id")
      assertEquals(204, server.patch(s"$rule/configuration/$specific",
        s"""{"parameters":[{"id":"time_frame_in_minutes","value":"180000"}],"devices":["$fw1"]}""")._1)
      // 60% breaches the global 50% but not the default 90%; the last minutes' values are posted at each try
      val alert = eventually("the alert at the global threshold") {
        val now = System.currentTimeMillis() / 60000 * 60000
        Seq(1, 2, 3).foreach(minutes => postMetrics(server, fw1, now - minutes * 60000, "memory-usage" -> 60))
        assertEquals(204, runRule(server, ruleId))
        alerts(server, s"device_id==$fw1;resolved==false").headOption
      }
      assertEquals(ruleId, field(alert, "unique_identifier"))
    } finally server.stop()
  }

  @Test
  def systemAlertsForADeviceThatStopsReportingAndForTheServer(): Unit = {
    val server = new ServerProcess("systemalerts", Map("idle-device-threshold" -> "3s", "device-monitor-interval" -> "1s",
      "resource-monitor-interval" -> "2s", "resource-monitor-threshold.memory-usage" -> 0,
      "resource-monitor-threshold.cpu-usage" -> -1)).start()
    try {
      hello(server)
      val device = addDevice(server, "fw1")
      postMetrics(server, device, System.currentTimeMillis(), "cpu-usage" -> 5)
      val notResponding = eventually("the heartbeat alert")(alerts(server, s"device_id==$device;resolved==false").headOption)
      assertEquals("Device not responding", field(notResponding, "headline"))
      // Posted at each try: a check that runs over 3 s after the post (a loaded machine) finds the device idle again
      eventually("the heartbeat alert resolved") {
        postMetrics(server, device, System.currentTimeMillis(), "cpu-usage" -> 5)
        alerts(server, s"device_id==$device;resolved==true").headOption
      }
      // A collector may name the device in the message's tags only
      val other = addDevice(server, "fw2")
      eventually("the second device's heartbeat alert")(alerts(server, s"device_id==$other;resolved==false").headOption)
      eventually("the second device's heartbeat alert resolved") {
        assertEquals(202, server.post("/api/v1/collector/c1/metrics", s"""{"metrics":[{"type":"DoubleMetric","tags":{"im.name":"cpu-usage"},
          "value":5,"timestamp":${System.currentTimeMillis()}}],"tags":{"device-id":"$other"}}""")._1)
        alerts(server, s"device_id==$other;resolved==true").headOption
      }

      val serverDevice = field(json(server.get("/api/v1/system/daldatix-server")).asJsObject, "id")
      val memory = eventually("the server's alert")(alerts(server, "rule_unique_id==daldatix_server_memory_usage").headOption)
      assertEquals(serverDevice, field(memory, "device_id"))
      // An exclusion that matches its item resolves it, though a system alert has no configuration set
      json(server.post("/api/v1/rules/daldatix_server_memory_usage/exclusions", s"""{"pattern":"*","devices":["$serverDevice"],"labels":[]}"""))
      eventually("the server's alert resolved")(alerts(server, "rule_unique_id==daldatix_server_memory_usage;resolved==true").headOption)
      val cpu = eventually("the server's CPU alert")(alerts(server, "rule_unique_id==daldatix_server_cpu_usage;resolved==false").headOption)
      assertEquals(serverDevice, field(cpu, "device_id"))
    } finally server.stop()
  }
}

object RuleAlertsTest {
  val SensorRule: String =
    """import com.daldatix.apidata.time.TimeSpan
      |import com.daldatix.server.rules.RuleContext
      |import com.daldatix.server.rules.library.PerDeviceRule
      |import com.daldatix.server.rules.library.templates.NumericThresholdOnDoubleMetricWithItemsTemplateRule
      |
      |class SensorTemperatureRule extends PerDeviceRule {
      |  private val template = new NumericThresholdOnDoubleMetricWithItemsTemplateRule(ruleName = "sensor_temperature_high",
      |    ruleFriendlyName = "Sensor temperature high", ruleDescription = "A sensor is too hot.", metricName = "sensor-temperature",
      |    threshold = 70, applicableMetricTag = "name", alertItemDescriptionFormat = "%.0f degrees",
      |    alertDescription = "Some sensors are too hot.", baseRemediationText = "Check the cooling.", alertItemsHeader = "Sensors")()
      |  override val metadata = template.metadata.copy(executionInterval = Some(TimeSpan.fromSeconds(2)))
      |  override def expressionTree(context: RuleContext) = template.expressionTree(context)
      |}
      |""".stripMargin

  def json(response: (Int, String)): JsValue = {
    assertTrue(response.toString, response._1 / 100 == 2)
    response._2.parseJson
  }

  def field(value: JsValue, name: String): String = value.asJsObject.fields(name) match {
    case JsString(text) => text
    case other => other.toString
  }

  def alerts(server: ServerProcess, query: String): Seq[JsObject] =
    json(server.get(s"/api/v1/alerts?query=$query")).convertTo[Seq[JsObject]]

  def runRule(server: ServerProcess, rule: String): Int = server.post(s"/api/v1/rules/$rule/run", """{"time_offeset":0}""")._1

  def eventually[A](what: String)(find: => Option[A]): A = {
    val deadline = System.currentTimeMillis() + 120000
    var found = find
    while (found.isEmpty) {
      assertTrue(s"no $what", System.currentTimeMillis() < deadline)
      Thread.sleep(1000)
      found = find
    }
    found.get
  }

  /** Collector c1 says hello, once per server. */
  def hello(server: ServerProcess): Unit = assertEquals(202, server.post("/api/v1/collector/hello", """{"id":"c1","counter":1}""")._1)

  /** Adds the device and reports it interrogated by collector c1, as a member of cluster c-1. */
  def addDevice(server: ServerProcess, name: String): String = {
    val id = field(json(server.post("/api/v1/devices", s"""{"name":"$name","ipAddress":"10.0.0.${name.last}"}""")), "id")
    server.post("/api/v1/collector/c1/device", s"""{"deviceInfo":{"deviceId":"$id","name":"$name","ipAddress":"10.0.0.${name.last}",
      "parameters":{},"tags":{"vendor":"Linux","model":"x","os.name":"Linux","os.version":"5","cluster-id":"c-1"}},
      "successful":true,"wasAnyConnectionEstablished":true,"result":[],"monitoringCommands":[]}""")
    id
  }

  def postMetrics(server: ServerProcess, device: String, time: Long, metrics: (String, Double)*): Unit = {
    val posted = metrics.map { case (name, value) =>
      s"""{"type":"DoubleMetric","tags":{"im.name":"$name","device-id":"$device","name":"sensor-1"},"value":$value,"timestamp":$time}"""
    }
    assertEquals(202, server.post("/api/v1/collector/c1/metrics", posted.mkString("""{"metrics":[""", ",", """],"tags":{}}"""))._1)
  }
}
