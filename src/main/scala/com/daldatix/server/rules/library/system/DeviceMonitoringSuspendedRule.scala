/*
 * Defines an ERROR-severity system rule for a device whose data collection is reduced to CPU and
 * memory under high load, with its id kept in the companion object.
 */
package com.daldatix.server.rules.library.system

import com.daldatix.server.common.AlertNotificationSettings
import com.daldatix.server.rules.RuleMetadata
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

case class DeviceMonitoringSuspendedRule() extends SystemRule {
  /**
   * The default action joins the SYSLOG and EMAIL flags with |, so both channels are set rather
   * than the ALL setting.
   */
  override def metadata: RuleMetadata = RuleMetadata.builder(
    DeviceMonitoringSuspendedRule.ID,
    "Device Temporarily Suspended",
    "A high resource utilization has been measured on the device. Data collection is reduced to CPU and memory only until resource utilization returns to normal levels.",
    AlertSeverity.ERROR
  ).defaultAction(AlertNotificationSettings(AlertNotificationSettings.SYSLOG | AlertNotificationSettings.EMAIL))
    .build()
}

object DeviceMonitoringSuspendedRule {

  val ID = "DeviceMonitoringSuspended"
}
