/*
 * Pairs a device ID with its domain, and defines their field-name keys.
 */
package com.daldatix.server.rememberall

case class DeviceIdWithDomain(deviceId: String, domain: String)
object DeviceIdWithDomain {
  val DEVICE_ID = "deviceId"
  val DOMAIN = "domain"
}
