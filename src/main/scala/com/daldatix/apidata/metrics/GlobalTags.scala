package com.daldatix.apidata.metrics

import com.daldatix.apidata.device.Device

/**
 * Tags known to the whole system.
 */
object GlobalTags {
  val DeviceId = "device-id"
  val MetricNameTag = "im.name"
  /**
   * How a time series' values are read: gauge, counter or rate.
   */
  val TsDataTypeTag = "im.dstype"

  /**
   * A device counts as interrogated only when its tags hold all of these.
   */
  val requiredTagsToInterrogationSuccess: Set[String] = Set(Device.VendorTag, Device.ModelTag, Device.OsNameTag, Device.OsVersionTag)
}
