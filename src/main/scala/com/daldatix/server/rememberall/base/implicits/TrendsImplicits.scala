/*
 * Mix-in conversions that turn entity metadata, or a device id string, into a DeviceIdWithDomain.
 */
package com.daldatix.server.rememberall.base.implicits

import com.daldatix.server.rememberall.DeviceIdWithDomain

import scala.language.implicitConversions

trait TrendsImplicits {
  /**
   * Keeps only deviceId and domain from the metadata and drops customerId.
   */
  implicit def measurementMetaToDeviceIdWithDomain(meta: EntityBaseMeta): DeviceIdWithDomain = new DeviceIdWithDomain(meta.deviceId, meta.domain)

  implicit class MergeDeviceIdWithDomain(deviceId: String) {
    def `with`(domain: String) = new DeviceIdWithDomain(deviceId, domain)
  }

}
