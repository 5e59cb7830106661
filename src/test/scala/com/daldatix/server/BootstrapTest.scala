package com.daldatix.server

import java.sql.DriverManager

import org.junit.Assert._
import org.junit.Test

import scala.util.Try

/** The server starts from its own main on PostgreSQL, answers, and stops cleanly. */
class BootstrapTest {

  @Test
  def startsAnswersAndStops(): Unit = {
    val server = new ServerProcess("bootstrap").start()
    try {
      val (healthStatus, health) = server.get("/healthcheck")
      assertEquals(200, healthStatus)
      assertTrue(health, health.contains("\"status\":\"UP\""))
      val (instrumentStatus, instrument) = server.get("/instrument")
      assertEquals(200, instrumentStatus)
      assertTrue(instrument, instrument.contains("gauges"))
      assertEquals(200, server.get("/api/v1/devices")._1)

      val log = server.log
      assertTrue(log.contains("SNMP agent started successfully"))
      assertTrue(log.contains("License updated: {licenseType=TRIAL"))

      // The migrations ran and the server registered itself as a device.
      val connection = DriverManager.getConnection(s"${ServerProcess.DbUrl}/${server.database}", "daldatix", "daldatix")
      try {
        val result = connection.createStatement().executeQuery("SELECT count(*) FROM device")
        result.next()
        assertEquals(1, result.getInt(1))
        // On the next start the last migration is due again, and fails on the rows it made
        connection.createStatement().execute("DELETE FROM flyway_schema_history WHERE version = '13.1'")
      } finally connection.close()
    } finally server.stop()
    assertTrue(server.log.contains("Stopping daldatix-server"))
    val restarted = Try(server.start())
    server.stop()
    assertTrue(server.log, restarted.isFailure && server.log.contains("Failed to run migrations"))
  }
}
