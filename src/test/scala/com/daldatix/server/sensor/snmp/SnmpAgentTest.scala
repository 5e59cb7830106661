package com.daldatix.server.sensor.snmp

import java.io.File

import com.daldatix.server.ServerProcess
import org.junit.Assert._
import org.junit.Test
import org.snmp4j.{ CommunityTarget, PDU, Snmp }
import org.snmp4j.mp.SnmpConstants
import org.snmp4j.smi.{ OID, OctetString, UdpAddress, VariableBinding }
import org.snmp4j.transport.DefaultUdpTransportMapping
import org.snmp4j.util.{ DefaultPDUFactory, TreeUtils }
import spray.json._

import scala.collection.JavaConverters._

/** An SNMP manager reads and sets the daldatix MIB of a running server, under the community of its SNMP channel. */
class SnmpAgentTest {
  private val Mib = "1.3.6.1.4.1.34854.3.1.1"

  @Test
  def managerGetsWalksAndSetsTheDaldatixMib(): Unit = {
    val server = new ServerProcess("snmpagent", Map("feature-flag.disable-insight-upload" -> true, "insight-upload.initial-delay" -> "1s")).start()
    val snmp = new Snmp(new DefaultUdpTransportMapping())
    try {
      assertEquals(201, server.post("/api/v1/integrations", """{"id":null,"name":"nms","type":"SNMP","params":{"host-address":"127.0.0.1","community":"nms"}}""")._1)
      assertEquals(201, server.post("/api/v1/devices", """{"name":"r1","ipAddress":"10.1.0.1"}""")._1)
      // A collector reports an error on one more device, a warning on another and a failure to communicate on a third
      val Seq(e1, w1, c1) = Seq("e1" -> "10.1.0.2", "w1" -> "10.1.0.3", "c1" -> "10.1.0.4").map { case (name, ip) =>
        server.post("/api/v1/devices", s"""{"name":"$name","ipAddress":"$ip"}""")._2.parseJson.asJsObject.fields("id").asInstanceOf[JsString].value }
      Seq(e1 -> "cross_vendor_repeated_failed_login_attempts", w1 -> "panw_av_lag_check", c1 -> "DeviceFailedToCommunicate").foreach { case (id, rule) =>
        assertEquals(200, server.post("/api/v1/collector/col-1/report-issue",
          s"""{"deviceId":"$id","issueId":"$rule","command":"show log","timestamp":${System.currentTimeMillis()}}""")._1) }
      // The trial licence's alert is raised just after the server starts answering
      def alertsNow = server.get("/api/v1/alerts")._2.parseJson.asInstanceOf[JsArray].elements.map(_.asJsObject.fields)
      val deadline = System.currentTimeMillis() + 60000
      while (alertsNow.isEmpty && System.currentTimeMillis() < deadline) Thread.sleep(500)
      val alerts = alertsNow
      assertFalse(alerts.isEmpty)
      // The agent takes its communities, devices and alerts when the server starts.
      server.stop()
      val restarted = System.currentTimeMillis()
      server.start()
      snmp.listen()

      def target(community: String) = {
        val target = new CommunityTarget(new UdpAddress(s"127.0.0.1/${server.snmpPort}"), new OctetString(community))
        target.setVersion(SnmpConstants.version2c)
        target.setTimeout(5000)
        target
      }
      def request(kind: Int, binding: VariableBinding, community: String = "nms") = {
        val pdu = new PDU()
        pdu.setType(kind)
        pdu.add(binding)
        snmp.send(pdu, target(community)).getResponse
      }
      def walk(oid: String) = new TreeUtils(snmp, new DefaultPDUFactory()).getSubtree(target("nms"), new OID(oid)).asScala
        .flatMap { event => assertFalse(event.getErrorMessage, event.isError); event.getVariableBindings }
        .map(binding => binding.getOid.toString -> binding.getVariable.toString).toMap

      val name = new VariableBinding(new OID(s"$Mib.2.0"))
      assertTrue(request(PDU.GET, name).get(0).getVariable.toString.startsWith("daldatix server"))
      assertNull(request(PDU.GET, name, "other"))
      // The system's up time grows, in milliseconds since the agent started
      def upTime = request(PDU.GET, new VariableBinding(new OID(s"$Mib.3.0"))).get(0).getVariable.toLong
      val first = upTime
      Thread.sleep(1000)
      val second = upTime
      assertTrue(s"$first, $second", 0 <= first && first <= second - 1000 && second <= System.currentTimeMillis() - restarted)
      val device = "167837697" // 10.1.0.1 as an integer
      val devices = walk(s"$Mib.4")
      assertEquals(Seq("r1", "10.1.0.1", "All Okay", "0", "1"), (2 to 6).map(column => devices(s"$Mib.4.1.$column.$device")))
      // A device's status follows its open alerts
      assertEquals(Seq("Error - Alerts Require Prompt Resolution", "2", "Warning - Status Not Optimal", "1", "Critical - Resolve Alerts Immediately", "3"),
        Seq("167837698", "167837699", "167837700").flatMap(row => (4 to 5).map(column => devices(s"$Mib.4.1.$column.$row"))))
      val alertRows = walk(s"$Mib.5")
      for (alert <- alerts) assertEquals(alert("headline").asInstanceOf[JsString].value, alertRows(s"$Mib.5.1.2.${alert("alert_id")}"))

      // The device name of a device the server holds can be set; the alert columns are read-only.
      assertEquals(SnmpConstants.SNMP_ERROR_SUCCESS, request(PDU.SET, new VariableBinding(new OID(s"$Mib.4.1.2.$device"), new OctetString("r2"))).getErrorStatus)
      assertEquals(SnmpConstants.SNMP_ERROR_NOT_WRITEABLE,
        request(PDU.SET, new VariableBinding(new OID(s"$Mib.5.1.2.${alerts.head("alert_id")}"), new OctetString("x"))).getErrorStatus)
      // The row of a deleted device leaves the table
      assertEquals(204, server.delete(s"/api/v1/devices/$w1")._1)
      val left = walk(s"$Mib.4")
      assertTrue(left.toString, left.contains(s"$Mib.4.1.2.$device") && !left.keys.exists(_.endsWith(".167837699")))
      // feature-flag.disable-insight-upload leaves the insight upload process out.
      assertFalse(new File(server.home, "insight").exists)
    } finally {
      snmp.close()
      server.stop()
    }
  }
}
