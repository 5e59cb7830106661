package com.daldatix.server.license

import java.util.concurrent.TimeUnit

import scala.concurrent.duration.FiniteDuration

class LicenseChecker(licenseService: LicenseService) {
  def calculateCapacity(): LicenseCapacityStatus = {
    val currentMonitoredDevices = licenseService.currentMonitoredDevices
    val currentSpecialDevices = licenseService.currentSpecialDevices
    val maximumAllowedDevices = licenseService.maximumAllowedDevices
    val maximumAllowedSpecialDevices = licenseService.maximumAllowedSpecialDevices

    // Over must be tested before near, since any over-capacity count also exceeds the near ratio.
    // Either device kind alone decides, and a count equal to its maximum is not over.
    if (currentMonitoredDevices > maximumAllowedDevices || currentSpecialDevices > maximumAllowedSpecialDevices) {
      OverCapacity(LicenseDevicesCapacityUtilization(currentMonitoredDevices, currentSpecialDevices, maximumAllowedDevices, maximumAllowedSpecialDevices))
    } else if (currentMonitoredDevices > maximumAllowedDevices * LicenseChecker.NEAR_CAPACITY_RATIO || currentSpecialDevices > maximumAllowedSpecialDevices * LicenseChecker.NEAR_CAPACITY_RATIO) {
      NearCapacity(LicenseDevicesCapacityUtilization(currentMonitoredDevices, currentSpecialDevices, maximumAllowedDevices, maximumAllowedSpecialDevices))
    } else UnderCapacity
  }

  def calculateExpiration(time: Long): LicenseExpirationStatus = {
    val licenseExpirationTime = licenseService.currentLicenseExpirationDate.getTime
    // time must be epoch milliseconds, like Date.getTime. The exact expiration instant itself
    // still counts as not expired.
    if (time > licenseExpirationTime) LicenseExpired(licenseExpirationTime)
    else if (time > licenseExpirationTime - LicenseChecker.EXPIRATION_NEAR) LicenseNearExpiration(licenseExpirationTime)
    else LicenseNotExpired
  }
}

object LicenseChecker {
  /**
   * The ratio is applied to an Int maximum as a Double. For a maximum of 100, counts 81 to 100 are
   * near; for a maximum of 7 the threshold is 5.6, so 6 is near.
   */
  private[license] val NEAR_CAPACITY_RATIO = 0.8
  /**
   * 56 days is 4,838,400,000 ms, so this must stay a Long.
   */
  private[license] val EXPIRATION_NEAR = FiniteDuration(56, TimeUnit.DAYS).toMillis
}

sealed trait LicenseStatus {
  /**
   * Only the over-capacity and expired states are broken; the near states are warnings only.
   */
  def isBroken: Boolean
}

sealed trait LicenseCapacityStatus extends LicenseStatus

/**
  * Indicates the capacity usage of the license.
  *
  * @param currentMonitoredDevices    Number of currently monitored devices
  * @param currentSpecialDevices      Number of currently monitored special devices
  * @param maximumAllowedDevices      Maximum number of monitored devices allowed by the active license
  * @param maximumAllowedSpecialDevices Maximum number of monitored special devices allowed by the active license
  */
case class LicenseDevicesCapacityUtilization(currentMonitoredDevices: Int, currentSpecialDevices: Int, maximumAllowedDevices: Int, maximumAllowedSpecialDevices: Int)

/**
  * Indicates the license is not capable of monitoring the existing number of devices
  */
case class OverCapacity(utilization: LicenseDevicesCapacityUtilization) extends LicenseCapacityStatus {
  override val isBroken: Boolean = true
}

/**
  * Indicates that the current number of devices is close to the maximum number allowed by the license.
  */
case class NearCapacity(utilization: LicenseDevicesCapacityUtilization) extends LicenseCapacityStatus {
  override val isBroken: Boolean = false
}

/**
  * Indicates the license is capable of monitoring the current number of devices.
  */
object UnderCapacity extends LicenseCapacityStatus {
  override val isBroken: Boolean = false
}

sealed trait LicenseExpirationStatus extends LicenseStatus

/**
  * Indicates the license is expired
  */
case class LicenseExpired(expirationTime: Long) extends LicenseExpirationStatus {
  override val isBroken: Boolean = true
}

/**
  * Indicates the license expiration date is close.
  */
case class LicenseNearExpiration(expirationTime: Long) extends LicenseExpirationStatus {
  override val isBroken: Boolean = false
}

/**
  * Indicates the license expiration date is far.
  */
object LicenseNotExpired extends LicenseExpirationStatus {
  override val isBroken: Boolean = false
}
