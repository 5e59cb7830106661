package com.daldatix.server.metrics

import java.io.File
import java.net.URLEncoder

import com.daldatix.server.ServerProcess
import org.junit.Assert._
import org.junit.{ AfterClass, BeforeClass, Test }
import spray.json._

/** Metrics posted by a collector come back from the metrics, live-configuration and trend routes. */
class MetricsApiTest {
  import MetricsApiTest._

  @Test
  def metricsQuerySuggestionsAndMalformedFilter(): Unit = {
    val (status, cpu) = eventually(server.get("/api/v1/metrics?query=" + enc("device-id==dev1;im.name==cpu-usage")))(_._2.contains("14.0"))
    assertEquals(200, status)
    assertTrue(cpu, cpu.contains("10.0,11.0,12.0,13.0,14.0") && cpu.contains("\"cpu-id\":\"0\"") && !cpu.contains("arp-total-entries"))
    assertEquals((200, "[\"cpu-id\"]"), server.get("/api/v1/metrics/metadata/key-suggest?key=cpu"))
    // hostname is in the complex store, whose index is rebuilt on a timer of its own
    val names = (200, "[\"arp-total-entries\",\"cpu-usage\",\"hostname\",\"interface-speed\",\"memory-total\",\"network-interface-rx-bits\"]")
    assertEquals(names, eventually(server.get("/api/v1/metrics/metadata/tag-value-suggest?key=im.name&filter=" + enc("{\"device-id\":\"dev1\"}")))(_ == names))
    assertEquals((500, "Failed to get metrics for query device-id==(dev1"), server.get("/api/v1/metrics?query=" + enc("device-id==(dev1")))
    // A window longer than the in-memory history (two hours here) is refused
    val threeHoursAgo = System.currentTimeMillis() - 3 * 3600000
    assertEquals((400, "Requested history is too long, Max length is 2 hours."),
      server.get("/api/v1/metrics?query=" + enc("device-id==dev1") + s"&start=$threeHoursAgo"))
  }

  @Test
  def liveConfiguration(): Unit = {
    val config = eventually(server.get("/api/v1/liveConfig/dev1"))(r => Seq("Hostname", "Total Memory", "Interface Speed").forall(r._2.contains))._2.parseJson
    assertEquals(Set(
      """{"name":"Total Memory","type":"simple","value":"2048.0"}""",
      """{"name":"Hostname","type":"simple","value":"fw1"}""",
      """{"name":"Interface Speed","sub-values":[{"name":"name-eth0","type":"simple","value":"1000.0"}],"type":"hierarchical"}"""
    ).map(_.parseJson), config.asInstanceOf[JsArray].elements.toSet)
  }

  @Test
  def trendsWrittenAndReadBack(): Unit = {
    val trends = new File(server.home, "db/trends/dev1/OS")
    assertEquals(Set("CpuUsage", "NetworkInterfaceRxBits", "TotalArpEntries"), eventually(Option(trends.list()).map(_.toSet))(_.exists(_.size == 3)).get)
    assertEquals((200, "[\"OS\"]"), server.get("/api/v1/metrics/devices/dev1/domains"))
    assertEquals((200, "[\"Bits Received/sec\",\"CPU\",\"Total ARP Entries\"]"), server.get("/api/v1/metrics/devices/dev1/domains/OS/metrics"))
    def points(metric: String, device: String = "dev1") = server.get(s"/api/v1/metrics/devices/$device/domains/OS/metrics/" + enc(metric).replace("+", "%20"))._2
      .parseJson.asInstanceOf[JsArray].elements.head.asJsObject.fields("points").asInstanceOf[JsArray].elements.map(_.asJsObject)
    def values(metric: String) = points(metric).map(_.fields("value"))
    // The files exist after the first post; the later posts may still be on their way to them.
    val arp = (0 to 4).map(i => JsNumber(100 + i))
    assertEquals(arp, eventually(values("Total ARP Entries"))(_ == arp))
    // The interface counter rose by 6000 bits a minute, a rate of 100/s.
    val rates = values("Bits Received/sec")
    assertTrue(rates.toString, rates.nonEmpty && rates.forall(_ == JsNumber(100)))

    // Polls one step apart are each stored at their own minute; a poll's window is written when the next poll opens another
    val minute = System.currentTimeMillis() / 60000 * 60000
    val polls = (0 to 5).map(i => (minute - (5 - i) * 60000, 20 + 3 * i))
    polls.foreach { case (time, value) => assertEquals(202, server.post("/api/v1/collector/c1/metrics",
      s"""{"tags":{},"metrics":[${metric("cpu-usage", value, time, ""","cpu-id":"0","im.dstype":"gauge"""", "dev2")}]}""")._1) }
    eventually(new File(server.home, "db/trends/dev2/OS/CpuUsage").exists)(identity)
    val cpu = polls.init.map { case (time, value) => Seq(JsNumber(time), JsNumber(value)) }
    assertEquals(cpu, eventually(points("CPU", "dev2").map(p => Seq(p.fields("timestamp"), p.fields("value"))))(_ == cpu))
  }
}

object MetricsApiTest {
  var server: ServerProcess = _

  def enc(value: String): String = URLEncoder.encode(value, "UTF-8")

  /** The result of f once it satisfies done, tried for up to a number of seconds. */
  def eventually[A](f: => A, seconds: Int = 60)(done: A => Boolean): A = {
    val deadline = System.currentTimeMillis() + seconds * 1000
    var result = f
    while (!done(result) && System.currentTimeMillis() < deadline) { Thread.sleep(1000); result = f }
    result
  }

  def metric(name: String, value: Double, time: Long, tags: String = "", device: String = "dev1"): String =
    s"""{"type":"DoubleMetric","tags":{"device-id":"$device","im.name":"$name"$tags},"value":$value,"timestamp":$time}"""

  @BeforeClass
  def start(): Unit = {
    // The in-memory store indexes new series at each rebuild, every 5 s here.
    server = new ServerProcess("metricsapi", Map("time-series.rebuild-frequency" -> 5000)).start()
    assertEquals(202, server.post("/api/v1/collector/hello", """{"id":"c1","counter":1}""")._1)
    // Five polls a minute apart, as a collector sends them.
    val lastMinute = System.currentTimeMillis() / 60000 * 60000
    for (i <- 0 to 4) {
      val time = lastMinute - (4 - i) * 60000
      val metrics = Seq(
        metric("cpu-usage", 10 + i, time, ""","cpu-id":"0","im.dstype":"gauge""""),
        metric("network-interface-rx-bits", 6000 * i, time, ""","name":"eth0","im.dstype":"counter""""),
        metric("arp-total-entries", 100 + i, time),
        metric("memory-total", 2048, time, ""","live-config":"true","display-name":"Total Memory""""),
        metric("interface-speed", 1000, time, ""","live-config":"true","display-name":"Interface Speed","im.identity-tags":"name","name":"eth0""""),
        s"""{"type":"ComplexMetric","tags":{"device-id":"dev1","im.name":"hostname","live-config":"true","display-name":"Hostname"},"value":{"value":"fw1"},"timestamp":$time}"""
      )
      assertEquals(202, server.post("/api/v1/collector/c1/metrics", metrics.mkString("""{"tags":{},"metrics":[""", ",", "]}"))._1)
    }
  }

  @AfterClass
  def stop(): Unit = server.stop()
}
