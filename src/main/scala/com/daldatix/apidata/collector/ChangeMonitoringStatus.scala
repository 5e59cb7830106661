/*
 * Models events that turn a device's monitoring off or on; each case carries its device id and a
 * fixed action word, and suspension also carries sets of high readings and failed metric
 * collections.
 */
package com.daldatix.apidata.collector

import com.daldatix.apidata.InputValidator

import scala.concurrent.duration.FiniteDuration

/**
 * Sealed, so a match over these events needs to cover only the two cases declared here.
 */
sealed trait ChangeMonitoringStatus extends InputValidator {
  def action: String
  val deviceId: String
}

case class DeviceInMonitoringSuspended(deviceId: String, overutilization: Set[HighResourceUtilization],
                                       failures: Set[ResourceMetricCollectionFailure]) extends ChangeMonitoringStatus {
  override def action: String = "suspend"
}

case class DeviceMonitoringResumed(deviceId: String) extends ChangeMonitoringStatus {
  override def action: String = "resume"
}

case class HighResourceUtilization(name: String, value: Double, threshold: Double)

case class ResourceMetricCollectionFailure(name: String, sampleWindow: FiniteDuration)
