/*
 * Metadata naming an entity's device, domain and customer, with field-name keys for each and for a
 * sample ID.
 */
package com.daldatix.server.rememberall.base.implicits

import com.daldatix.server.rememberall.DeviceIdWithDomain

case class EntityBaseMeta(deviceId: String, domain: String, customerId: String = "")

object EntityBaseMeta {
  /**
   * These reuse DeviceIdWithDomain's keys, so both types share the same field names.
   */
  val DeviceId = DeviceIdWithDomain.DEVICE_ID
  val Domain = DeviceIdWithDomain.DOMAIN
  val Customer = "customer"
  val SampleId = "sampleId"
}
