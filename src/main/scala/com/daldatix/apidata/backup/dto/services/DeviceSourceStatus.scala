/*
 * Pairs a device's info with whether that device is suspended as a backup source.
 */
package com.daldatix.apidata.backup.dto.services

import com.daldatix.apidata.device.DeviceInfo

final case class DeviceSourceStatus(deviceInfo: DeviceInfo, isSuspended: Boolean)
