package com.daldatix.server.license

import com.daldatix.server.sensor.ServicesController
import com.typesafe.scalalogging.StrictLogging

class LicenseEnforcer(licenseChecker: LicenseChecker, controller: ServicesController, alerter: LicenseAlerter)
    extends StrictLogging {

  /**
    * Enforce the license
    * @param time Time to use to calculate the state of things
    * @param daldatixServerDeviceId The Daldatix server device id
    * @param wasLicenseBroken Was the license broken before it was enforced
    * @return Is the license broken now
    */
  def enforce(time: Long, daldatixServerDeviceId: String, wasLicenseBroken: Option[Boolean]): Boolean = {
    val capacityStatus = licenseChecker.calculateCapacity()
    val expirationStatus = licenseChecker.calculateExpiration(time)
    // Only expiration decides brokenness. Capacity status feeds the logs and alerts only.
    val isLicenseBroken = expirationStatus.isBroken

    // None, meaning no earlier run, counts as not broken, so a license already broken at startup
    // still stops the managers.
    def isNewlyBrokenLicense = {
      isLicenseBroken && !wasLicenseBroken.getOrElse(false)
    }

    // Managers are started for an OK license only on the first call. Later OK-to-OK calls leave
    // them untouched.
    def isOkLicenseOnStartUp = {
      !isLicenseBroken && wasLicenseBroken.isEmpty
    }

    def isLicenseFixed = {
      !isLicenseBroken && wasLicenseBroken.getOrElse(false)
    }

    if (isNewlyBrokenLicense) {
      logger.info(
        "daldatix's license broke. devices capacity status: {}. expiration date status: {}",
        capacityStatus,
        expirationStatus)
      controller.stopManagers()
    } else if (isLicenseFixed) {
      logger.info(
        "daldatix's license fixed after being broken. devices capacity status: {}. expiration date status: {}",
        capacityStatus,
        expirationStatus)
      controller.startManagers()
    } else if (isOkLicenseOnStartUp) {
      controller.startManagers()
    }
    // Alerts are refreshed on every call, whether or not the state changed.
    alerter.handleCapacity(time, daldatixServerDeviceId, capacityStatus)
    alerter.handleExpiration(time, daldatixServerDeviceId, expirationStatus)
    isLicenseBroken
  }
}
