/*
 * Defines device notifications as numbered, named values; code 0 marks missing privileged
 * credentials.
 */
package com.daldatix.apidata.collector

object DeviceNotifications {
  type DeviceNotification = DeviceNotificationValue

  final case class DeviceNotificationValue(value: Int, name: String)

  val MissingPrivilegedCredentials : DeviceNotification = DeviceNotificationValue(0, "Missing privileged credentials")
}
