/*
 * Turns a License into one insight record with the customer id, the license type's name, the two
 * device-count allowances and the expiration time.
 */
package com.daldatix.server.insight

import com.daldatix.license.License
import com.daldatix.server.sensor.Manager
import com.daldatix.utils.common.insight.dto.manager.{InsightLicenseData => DtoInsightLicenseData}

import scala.util.Try

object InsightLicenseData {
  def updated(license: License): DtoInsightLicenseData = {
    DtoInsightLicenseData(
      instanceId = Manager.getCustomerId,
      licenseType = license.getLicenseType.name(),
      totalEnterpriseLicenses = Try(license.getProperty("simpleDeviceCount").toInt).getOrElse(0),
      totalSpecialLicenses = Try(license.getProperty("numberOfSpecialDevices").toInt).getOrElse(0),
      createTimestamp = System.currentTimeMillis(),
      endTimestamp = license.getExpiration.getTime
    )
  }
}
