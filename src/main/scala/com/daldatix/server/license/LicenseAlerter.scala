/*
 * Maps license capacity and expiration statuses for one server device onto system alerts. In each
 * tier, the alert of the other tier in the same pair is resolved before the matching one is
 * opened, so a status change does not leave the stale alert open.
 */
package com.daldatix.server.license

import com.daldatix.server.alerts.SystemAlertService

class LicenseAlerter(systemAlertService: SystemAlertService) {

  def handleCapacity(time: Long, daldatixServerDeviceId: String, status: LicenseCapacityStatus): Unit = {
    status match {
      // For example, moving from near to over capacity resolves the near-capacity alert and opens
      // the exhausted alert with the current utilization.
      case OverCapacity(utilization) =>
        systemAlertService.resolveLicenceNearCapacityAlert(daldatixServerDeviceId, time)
        systemAlertService.openLicenceCapacityExhaustedAlert(daldatixServerDeviceId, utilization, time)
      case NearCapacity(utilization) =>
        systemAlertService.resolveLicenceCapacityExhaustedAlert(daldatixServerDeviceId, time)
        systemAlertService.openLicenceNearCapacityAlert(daldatixServerDeviceId, utilization, time)
      // Back under capacity, both capacity alerts are resolved and none is opened.
      case UnderCapacity =>
        systemAlertService.resolveLicenceNearCapacityAlert(daldatixServerDeviceId, time)
        systemAlertService.resolveLicenceCapacityExhaustedAlert(daldatixServerDeviceId, time)
    }
  }

  def handleExpiration(time: Long, daldatixServerDeviceId: String, status: LicenseExpirationStatus): Unit = {
    status match {
      case LicenseExpired(expirationTime) =>
        systemAlertService.resolveLicenceNearExpirationAlert(daldatixServerDeviceId, time)
        // Unlike the resolve calls, the open-expiration calls take time as their first argument.
        systemAlertService.openLicenseExpiredAlert(time, daldatixServerDeviceId, expirationTime)
      case LicenseNearExpiration(expirationTime) =>
        systemAlertService.resolveLicenceExpiredAlert(daldatixServerDeviceId, time)
        systemAlertService.openLicenseNearExpirationAlert(time, daldatixServerDeviceId, expirationTime)
      // A valid license resolves both expiration alerts.
      case LicenseNotExpired =>
        systemAlertService.resolveLicenceExpiredAlert(daldatixServerDeviceId, time)
        systemAlertService.resolveLicenceNearExpirationAlert(daldatixServerDeviceId, time)
    }
  }
}
