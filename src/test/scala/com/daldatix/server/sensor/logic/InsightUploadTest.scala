/*
 * Checks the scheduled insight upload end to end. The server starts with its insight-analytics
 * port set to a free port where nothing listens yet, so the first upload fails and its report
 * stays in the insight directory. Only then does the stub start on that port. The test waits for
 * the report file to disappear and matches the recorded events against it.
 */
package com.daldatix.server.sensor.logic

import java.io.File

import com.daldatix.server.ServerProcess
import org.junit.Assert._
import org.junit.Test
import spray.json._
import stubs.InsightServerStub

/** The scheduled insight upload of a running server writes its analytics report and sends it to the insight server. */
class InsightUploadTest {

  @Test
  def analyticsReportIsWrittenAndSent(): Unit = {
    val insightPort = ServerProcess.freePort()
    val server = new ServerProcess("insightupload", Map("insight-analytics.port" -> insightPort,
      "insight-upload.initial-delay" -> "1s", "insight-upload.interval" -> "3s")).start()
    val insight = new File(server.home, "insight")
    val stub = new InsightServerStub()
    try {
      // While the insight server is away the report waits in the insight directory.
      waitFor(Some(server.log).filter(_.contains("Failed to send the analytics report")))
      val report = insight.listFiles().minBy(_.getName)
      stub.start(insightPort)
      waitFor(Some(report).filterNot(_.exists))
      // The file name carries the collection time as a number: for example,
      // analytics-report-123.json gives 123, which some version_build event must hold as
      // Create_DateTime.
      val collected = JsNumber(report.getName.stripPrefix("analytics-report-").stripSuffix(".json").toLong)
      assertTrue(stub.events("version_build").exists(_.fields("Create_DateTime") == collected))
      val license = stub.events("license").head.fields
      assertEquals(Seq(JsString("TRIAL"), JsNumber(5)), Seq(license("License_Type"), license("Total_Enterprise_Licenses")))
      assertEquals(JsNumber(0), stub.events("credential_set_count").head.fields("Credential_Set_Count"))
    } finally {
      stub.stop()
      server.stop()
    }
  }

  /**
   * Re-evaluates the by-name value every 100 ms until it is defined or 60 s pass, then fails with
   * an AssertionError.
   */
  private def waitFor[A](value: => Option[A]): A = {
    val deadline = System.currentTimeMillis() + 60000
    var result = value
    while (result.isEmpty && System.currentTimeMillis() < deadline) {
      Thread.sleep(100)
      result = value
    }
    result.getOrElse(throw new AssertionError("timed out"))
  }
}
