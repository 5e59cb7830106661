package com.daldatix.server.channels

import java.net.{ DatagramPacket, DatagramSocket, InetAddress }
import java.util.concurrent.ConcurrentLinkedQueue
import javax.mail.internet.{ MimeMessage, MimeMultipart }

import com.daldatix.server.ServerProcess
import com.daldatix.server.sensor.snmp.server.DaldatixMibConstants._
import com.icegreen.greenmail.util.{ GreenMail, ServerSetup }
import org.junit.Assert._
import org.junit.{ AfterClass, BeforeClass, Test }
import org.snmp4j.{ CommandResponder, CommandResponderEvent, PDU, Snmp }
import org.snmp4j.smi.{ OID, UdpAddress }
import org.snmp4j.transport.DefaultUdpTransportMapping
import spray.json._
import spray.json.DefaultJsonProtocol._
import stubs.CognitoStub

import scala.collection.JavaConverters._
import scala.util.Random

/**
 * An alert a collector reports reaches an e-mail, a syslog and an SNMP trap receiver on this machine through the
 * channels made over /api/v1/integrations. Syslog and traps go to the fixed ports 514 and 162, so their receivers
 * take a loopback address of their own (binding them needs root).
 */
class AlertChannelsTest {
  import AlertChannelsTest._

  @Test
  def smtpChannelMailsTheAlert(): Unit = {
    create("SMTP", s""""host-address":"127.0.0.1","port":"${mail.getSmtp.getPort}","use-authentication":"false",
      "use-encryption":"false","from-address":"daldatix@example.com","to-address":"noc@example.com"""")
    // A channel without a host is stored; sending through it fails with the code's error, the other channel still sends
    val noHost = create("SMTP", """"port":"25","from-address":"daldatix@example.com"""")
    val device = addDevice("edge-1", "10.0.0.1")
    // The first alert after the start is mailed, though its recipients' look-up is the sign-in client's first
    def mails(email: String) = inbox(email).filter(_.getSubject.contains("edge-1"))
    reportIssue(device, "show routes")
    val message = await(mails("noc@example.com").headOption).getOrElse(throw new AssertionError(server.log))
    assertEquals("daldatix: CRITICAL: edge-1 - Daldatix command execution canceled", message.getSubject)
    assertEquals("daldatix@example.com", message.getFrom.head.toString)
    val html = message.getContent.asInstanceOf[MimeMultipart].getBodyPart(0).getContent.toString
    assertTrue(html, html.contains("Device: edge-1") && html.contains("<h3>Description</h3>") && !html.contains("${"))
    // The sign-in service's users subscribed to the alert's severity get it too
    assertTrue(cognito.lookups.contains(Set("CRITICAL")) && await(mails("ops@example.com").headOption).isDefined && mails("info@example.com").isEmpty)
    assertTrue(await(Some(server.log).filter(_.contains(s"Error while sending email with Some($noHost)"))).isDefined)
  }

  @Test
  def syslogChannelLogsTheAlert(): Unit = {
    val id = create("SYSLOG", s""""host-address":"$receiverHost","facility":"USER","log-alerts":"true"""")
    val channel = s"""{"id":"$id","name":"local syslog","type":"SYSLOG","params":{"host-address":"$receiverHost","facility":"LOCAL0","log-alerts":"true"}}"""
    // The path names the channel, whatever the body's id
    assertEquals(200, server.patch(s"$Api/$id", channel.replace(s""""id":"$id"""", """"id":null"""))._1)
    assertEquals(channel.parseJson, server.get(s"$Api/$id")._2.parseJson)
    // A channel with log-alerts off (LOCAL3, priority 154) gets nothing
    create("SYSLOG", s""""host-address":"$receiverHost","facility":"LOCAL3","log-alerts":"false"""")
    val device = addDevice("edge-2", "10.0.0.2")
    reportIssue(device, "show routes")
    val line = await(syslog.asScala.find(_.contains("edge-2"))).get
    Thread.sleep(1000)
    assertFalse(syslog.asScala.exists(_.startsWith("<154>")))
    // LOCAL0 (16) and critical (2) give priority 130
    assertTrue(line, line.matches("<130>1 \\S+ \\S+ daldatix \\d+ ALERT CREATED - command-remote-canceled - Alert ID: \\d+, " +
      "Associated Device: edge-2, IP Address: 10.0.0.2, Alert Headline: Daldatix command execution canceled"))
  }

  @Test
  def snmpChannelSendsATrap(): Unit = {
    // A channel without a host, or with a v3 password under 8 characters, fails the channel's check; nothing is stored
    Seq("\"community\":\"public\"", s""""host-address":"$receiverHost","security-name":"ops","auth-algorithm":"SHA",
      "auth-password":"short","priv-algorithm":"AES128","priv-password":"long enough"""").foreach(params => assertEquals(
      (400, "requirement failed: Channel validation failed! Please check channel input."),
      server.post(Api, s"""{"id":null,"name":"wrong","type":"SNMP","params":{$params}}""")))
    val temporary = create("SNMP", s""""host-address":"$receiverHost","community":"other"""")
    assertEquals(200, server.delete(s"$Api/$temporary")._1)
    assertEquals(404, server.get(s"$Api/$temporary")._1)
    create("SNMP", s""""host-address":"$receiverHost","community":"public"""")
    assertFalse(server.get(Api)._2.contains("\"wrong\""))
    val device = addDevice("edge-3", "10.0.0.3")
    reportIssue(device, "show routes")
    def value(pdu: PDU, oid: OID, position: Int) = pdu.getVariable(new OID(oid).append(position)).toString
    val trap = await(traps.asScala.find(e => value(e.getPDU, oidDaldatixDeviceIp, 10) == "10.0.0.3")).get
    // sysUpTime.0 counts hundredths of a second since the start
    val upTime = trap.getPDU.getVariable(new OID("1.3.6.1.2.1.1.3.0")).toLong
    assertTrue(s"$upTime", upTime > 0 && upTime * 10 <= System.currentTimeMillis() - started)
    assertEquals("public", new String(trap.getSecurityName))
    assertEquals(oidDaldatixNewAlertTrap.toString, value(trap.getPDU, new OID("1.3.6.1.6.3.1.1.4.1"), 0))
    assertEquals(Seq("4", "Daldatix command execution canceled", "edge-3()"),
      Seq(oidDaldatixAlertSeverity -> 2, oidDaldatixAlertHeadLine -> 3, oidDaldatixDeviceName -> 9).map((value(trap.getPDU, _, _)).tupled))
    // The deleted channel's community gets none
    assertFalse(traps.asScala.exists(e => new String(e.getSecurityName) == "other"))
  }
}

object AlertChannelsTest {
  val Api = "/api/v1/integrations"
  val receiverHost = s"127.${Random.nextInt(200) + 20}.${Random.nextInt(250) + 1}.${Random.nextInt(250) + 1}"
  val mail = new GreenMail(new ServerSetup(ServerProcess.freePort(), "127.0.0.1", "smtp"))
  val cognito = new CognitoStub(Map("ops@example.com" -> Set("ERROR", "CRITICAL"), "info@example.com" -> Set("INFO")))
  val syslog = new ConcurrentLinkedQueue[String]()
  val traps = new ConcurrentLinkedQueue[CommandResponderEvent]()
  private val syslogSocket = new DatagramSocket(514, InetAddress.getByName(receiverHost))
  private val trapReceiver = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(s"$receiverHost/162")))
  private val cognitoPort = ServerProcess.freePort()
  var server: ServerProcess = _
  val started: Long = System.currentTimeMillis()

  @BeforeClass def start(): Unit = {
    mail.start()
    cognito.start(cognitoPort)
    new Thread(() => while (!syslogSocket.isClosed) {
      val packet = new DatagramPacket(new Array[Byte](65536), 65536)
      try { syslogSocket.receive(packet); syslog.add(new String(packet.getData, 0, packet.getLength, "UTF-8")) } catch { case _: java.io.IOException => }
    }).start()
    trapReceiver.addCommandResponder(new CommandResponder { def processPdu(event: CommandResponderEvent): Unit = traps.add(event) })
    trapReceiver.listen()
    server = new ServerProcess("channels", Map("cognito.port" -> cognitoPort, "integration.port" -> ServerProcess.freePort())).start()
  }

  @AfterClass def stop(): Unit = {
    server.stop()
    Seq(() => mail.stop(), () => cognito.stop(), () => syslogSocket.close(), () => trapReceiver.close()).foreach(_())
  }

  /** Makes a channel of the type through the API; its id. */
  def create(channelType: String, params: String): String = {
    val created = server.exchange("POST", Api, Some(s"""{"id":null,"name":"${channelType.toLowerCase}","type":"$channelType","params":{$params}}"""))
    assertEquals(created.body(), 201, created.statusCode())
    val id = created.body().parseJson.asJsObject.fields("id").convertTo[String]
    assertTrue(created.headers().firstValue("Location").get().endsWith(s"$Api/$id"))
    assertTrue(server.get(Api)._2.contains(id))
    id
  }

  def addDevice(name: String, ip: String): String =
    server.post("/api/v1/devices", s"""{"name":"$name","ipAddress":"$ip"}""")._2.parseJson.asJsObject.fields("id").convertTo[String]

  /** The collector reports that it canceled a command on the device, which raises a critical alert. */
  def reportIssue(deviceId: String, command: String): Unit = assertEquals(200, server.post("/api/v1/collector/col-1/report-issue",
    s"""{"deviceId":"$deviceId","issueId":"command-remote-canceled","command":"$command","timestamp":${System.currentTimeMillis()}}""")._1)

  def inbox(email: String): Seq[MimeMessage] = Option(mail.getManagers.getUserManager.getUserByEmail(email)).toSeq
    .flatMap(user => mail.getManagers.getImapHostManager.getInbox(user).getMessages.asScala.map(_.getMimeMessage))

  def await[T](found: => Option[T]): Option[T] = {
    val deadline = System.currentTimeMillis() + 30000
    var result = found
    while (result.isEmpty && System.currentTimeMillis() < deadline) { Thread.sleep(200); result = found }
    result
  }
}
