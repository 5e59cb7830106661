/*
 * Package-wide tag keys and an implicit TimeInterval value shared by rules code.
 */
package com.daldatix.server

import com.daldatix.apidata.metrics.GlobalTags

package object rules {
  implicit def timeIntervalNumeric = com.daldatix.apidata.time.TimeInterval
  val DeviceKey = GlobalTags.DeviceId
  val Vendor = "vendor"
  val OsKey = "os.name"
}
