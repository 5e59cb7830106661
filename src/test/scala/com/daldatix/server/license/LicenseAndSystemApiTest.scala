/*
 * Checks the licence and system-settings endpoints on a server started with a trial licence of one
 * simple device. The licence test reads the installation's challenge code and counts the devices
 * it adds. It then signs a licence with LicenseGenerator and its own fresh RSA keys, posts it
 * through upload as a hand-built multipart request, and expects a refusal. Finally it restarts the
 * server and polls the alerts until the capacity alert appears. The settings test patches the
 * system config and reads the timezone, monitor and server-device answers.
 */
package com.daldatix.server.license

import java.net.URI
import java.net.http.{ HttpClient, HttpRequest, HttpResponse }
import java.nio.file.Files
import java.security.KeyPairGenerator

import com.daldatix.license.LicenseGenerator
import com.daldatix.server.ServerProcess
import org.junit.Assert._
import org.junit.{ AfterClass, BeforeClass, Test }
import spray.json._
import spray.json.DefaultJsonProtocol._

/** The licence and the system settings through the running server's API, on a trial of one device. */
class LicenseAndSystemApiTest {
  import LicenseAndSystemApiTest._

  @Test
  def trialLicenseRefusedUploadsAndCapacityAlert(): Unit = {
    val (status, body) = server.get(s"$Api/license")
    assertEquals(body, 200, status)
    val info = body.parseJson.asJsObject.fields
    val trial = info("installedLicense").asJsObject.fields
    // Values are compared as JSON text, so the string keeps its quotes and the count and the flag
    // do not.
    assertEquals(Seq("\"Trial\"", "1", "false"), Seq("license_type", "standard_devices_count", "has_expired").map(trial(_).toString))
    assertEquals(Seq("0", "[]"), Seq("currentMonitoredDevices", "devicesSummery").map(info(_).toString))
    // Without the product's public key the challenge code is the installation's uid, as the generator takes it.
    val JsString(challenge) = info("challengeCode")
    // The code must have the standard UUID text form: 8-4-4-4-12 lower-case hex digits.
    assertTrue(challenge, challenge.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"))

    Seq("r1", "r2").foreach(name => server.post(s"$Api/devices", s"""{"name":"$name","ipAddress":"10.9.0.${name.last}"}"""))
    val counted = server.get(s"$Api/license")._2.parseJson.asJsObject.fields
    assertEquals("2", counted("currentMonitoredDevices").toString)
    assertEquals(Set("r1", "r2"), counted("devicesSummery").asInstanceOf[JsArray].elements.map(_.asJsObject.fields("name").convertTo[String]).toSet)

    // A licence the generator signs for this challenge with the user's own keys is refused, as is an empty file.
    val dir = Files.createTempDirectory("license-keys")
    val keys = KeyPairGenerator.getInstance("RSA").generateKeyPair()
    // Each file name is resolved inside the temporary directory.
    val Seq(publicKey, privateKey, licenseFile) = Seq("public.der", "private.der", "daldatix.license").map(dir.resolve)
    // getEncoded writes the RSA public key as X.509 DER and the private key as PKCS#8 DER.
    Files.write(publicKey, keys.getPublic.getEncoded)
    Files.write(privateKey, keys.getPrivate.getEncoded)
    LicenseGenerator.main(Array("-publicKey", publicKey.toString, "-privateKey", privateKey.toString, "-customerName", "ACME",
      "-challenge", challenge, "-devices", "50", "-licenseType", "standard", "-expirationDate", "2099/12/31", licenseFile.toString))
    // Both the signed file and an empty file get the same 500 refusal.
    for (content <- Seq(Files.readAllBytes(licenseFile), Array.emptyByteArray)) {
      val (uploadStatus, refusal) = upload(content)
      assertEquals(refusal, 500, uploadStatus)
      assertEquals("LicenseException: No public key to verify the license with", refusal.parseJson.asJsObject.fields("message").convertTo[String])
    }
    // The refusals leave the installed trial licence unchanged.
    assertEquals(info("installedLicense"), server.get(s"$Api/license")._2.parseJson.asJsObject.fields("installedLicense"))

    // The enforcer checks at start: two monitored devices on a trial of one raise the capacity alert.
    server.stop()
    // Restarting runs the start-time licence check with the two devices added above.
    server.start()
    val deadline = System.currentTimeMillis() + 60000
    // This is a def, so each loop round fetches the alerts again.
    def capacityAlert = server.get(s"$Api/alerts")._2.parseJson.asInstanceOf[JsArray].elements.map(_.asJsObject.fields)
      .find(_("headline") == JsString("Daldatix License capacity exhausted"))
    // The server is polled every 500 ms for up to 60 s.
    while (capacityAlert.isEmpty && System.currentTimeMillis() < deadline) Thread.sleep(500)
    val alert = capacityAlert.getOrElse(throw new AssertionError("no capacity alert"))
    assertEquals(JsBoolean(false), alert("resolved"))
    // The subheadline starts with the monitored count over the licensed count: 2 / 1.
    assertTrue(alert("subheadline").toString, alert("subheadline").convertTo[String].startsWith("2 / 1 "))
  }

  @Test
  def systemSettings(): Unit = {
    val (status, config) = server.get(s"$Api/system/config")
    assertEquals(config, 200, status)
    assertTrue(config, config.contains("\"eulaAccepted\":false") && config.contains("\"earlySymptomThresholdMinutes\":0"))
    // The patch answers with both settings in that key order.
    assertEquals((200, """{"earlySymptomThresholdMinutes":12,"eulaAccepted":true}"""),
      server.patch(s"$Api/system/config", """{"eulaAccepted":true,"earlySymptomThresholdMinutes":12}"""))
    val patched = server.get(s"$Api/system/config")._2
    assertTrue(patched, patched.contains("\"eulaAccepted\":true") && patched.contains("\"earlySymptomThresholdMinutes\":12"))
    // A string where the boolean belongs is refused with 400.
    assertEquals(400, server.patch(s"$Api/system/config", """{"eulaAccepted":"yes"}""")._1)

    val timezone = server.get(s"$Api/system/timezone")._2.parseJson.asJsObject.fields
    // The timezone answer has exactly these three keys.
    assertEquals(Set("serverTime", "offset", "region"), timezone.keySet)
    val monitor = server.get(s"$Api/system/monitor")._2.parseJson.asJsObject.fields
    assertTrue(monitor.toString, monitor("memory_usage_percent").isInstanceOf[JsNumber] && monitor.contains("is_ntp_configured"))
    val device = server.get(s"$Api/system/daldatix-server")._2.parseJson.asJsObject.fields
    // The server's own device is named 'daldatix Server' and carries one tag, whose value is the
    // string "true".
    assertEquals(Seq("\"daldatix Server\"", """{"daldatix-server":"true"}"""), Seq("name", "tags").map(device(_).toString))
  }
}

object LicenseAndSystemApiTest {
  val Api = "/api/v1"
  var server: ServerProcess = _

  /**
   * The trial is set to one simple device, so two devices are enough to go over it.
   */
  @BeforeClass def startServer(): Unit = server = new ServerProcess("license", Map("trial-license.simple-devices" -> 1)).start()

  @AfterClass def stopServer(): Unit = server.stop()

  /** Posts a licence file as the web client does: a multipart form with the field license_file. */
  def upload(content: Array[Byte]): (Int, String) = {
    // The part header uses b as its boundary and the file name the web client sends.
    val head = "--b\r\nContent-Disposition: form-data; name=\"license_file\"; filename=\"daldatix.license\"\r\n\r\n"
    val request = HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:${server.port}$Api/license"))
      .header("Content-Type", "multipart/form-data; boundary=b")
      .POST(HttpRequest.BodyPublishers.ofByteArray(head.getBytes("UTF-8") ++ content ++ "\r\n--b--\r\n".getBytes("UTF-8"))).build()
    // A new HttpClient is built for each upload; the answer is read as a string.
    val response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString())
    (response.statusCode(), response.body())
  }
}
