package com.daldatix.server.license

import java.util.Date

import org.junit.Assert._
import org.junit.Test

/** The licence's capacity and expiration states, from the counts and the date the licence service gives. */
class LicenseCheckerTest {

  private def checker(devices: Int, special: Int, maxDevices: Int, maxSpecial: Int, expiration: Long = 0) =
    new LicenseChecker(new LicenseService(null, null, null, null, null) {
      override def currentMonitoredDevices: Int = devices
      override def currentSpecialDevices: Int = special
      override def maximumAllowedDevices: Int = maxDevices
      override def maximumAllowedSpecialDevices: Int = maxSpecial
      override def currentLicenseExpirationDate: Date = new Date(expiration)
    })

  @Test
  def capacity(): Unit = {
    // Special devices alone can break the licence; a count equal to the maximum is near, not over.
    assertEquals(OverCapacity(LicenseDevicesCapacityUtilization(1, 3, 10, 2)), checker(1, 3, 10, 2).calculateCapacity())
    assertEquals(NearCapacity(LicenseDevicesCapacityUtilization(10, 0, 10, 2)), checker(10, 0, 10, 2).calculateCapacity())
    assertEquals(UnderCapacity, checker(8, 1, 10, 2).calculateCapacity())
  }

  @Test
  def expiration(): Unit = {
    val days = 24 * 3600 * 1000L
    val expires = 100 * days
    val license = checker(0, 0, 1, 0, expires)
    assertEquals(LicenseExpired(expires), license.calculateExpiration(expires + 1))
    assertEquals(LicenseNearExpiration(expires), license.calculateExpiration(expires))
    assertEquals(LicenseNotExpired, license.calculateExpiration(expires - 57 * days))
  }
}
