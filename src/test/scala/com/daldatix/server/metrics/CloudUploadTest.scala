package com.daldatix.server.metrics

import java.io.File
import java.nio.file.{ Files, Path }
import java.util.zip.GZIPInputStream

import com.daldatix.server.ServerProcess
import com.daldatix.server.metrics.MetricsApiTest.{ eventually, metric }
import org.junit.Assert._
import org.junit.Test
import stubs.CloudGatewayStub

import scala.collection.JavaConverters._
import scala.util.Try

/** Posted metrics are written to files and uploaded to the cloud gateway; while it is down they wait for the next start. */
class CloudUploadTest {

  @Test
  def uploadsMetricFilesAndSendsTheLeftOnesLater(): Unit = {
    val gatewayPort = ServerProcess.freePort()
    val directory = Files.createTempDirectory("cloud-gateway")
    var gateway = new CloudGatewayStub(directory).start(gatewayPort)
    val server = new ServerProcess("cloudupload", Map("cloud-gateway.port" -> gatewayPort, "metrics-upload.local.file-rotation-interval" -> "5 seconds")).start()
    def post(value: Double) = server.post("/api/v1/collector/c1/metrics", s"""{"tags":{},"metrics":[${metric("arp-total-entries", value, System.currentTimeMillis())}]}""")
    // A file may be moved or deleted while it is read (an upload in progress); it is read again on the next try
    def uploaded = Try(Files.walk(directory).iterator().asScala.filter(_.toString.endsWith("_simple.csv.gz")).map(unzip).mkString).getOrElse("")
    val pending = new File(server.home, "metrics-upload/simple")
    def left = Try(pending.listFiles().map(file => unzip(file.toPath)).mkString).getOrElse("")
    try {
      // The server asks the gateway whether it is online a minute after it starts; files are written from then on.
      assertTrue(eventually({ post(42); uploaded }, 150)(_.contains("dev1,arp-total-entries,42.0,")).contains("42.0"))

      gateway.stop()
      assertTrue(eventually({ post(43); left }, 60)(_.contains("dev1,arp-total-entries,43.0,")).contains("43.0"))
      gateway = new CloudGatewayStub(directory).start(gatewayPort)
      server.stop()
      server.start()
      assertEquals(Seq(), eventually(pending.list().toSeq)(_.isEmpty))
      assertTrue(uploaded.contains("dev1,arp-total-entries,43.0,"))
    } finally {
      server.stop()
      gateway.stop()
    }
  }

  private def unzip(path: Path): String = {
    val in = new GZIPInputStream(Files.newInputStream(path))
    try new String(in.readAllBytes(), "UTF-8") finally in.close()
  }
}
