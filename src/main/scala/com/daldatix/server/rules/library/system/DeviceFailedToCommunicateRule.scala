/*
 * Defines a CRITICAL system rule for failed device communication; its metadata takes the id from
 * the companion object and defaults to syslog and email notification.
 */
package com.daldatix.server.rules.library.system

import com.daldatix.server.common.AlertNotificationSettings
import com.daldatix.server.rules.RuleMetadata
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

case class DeviceFailedToCommunicateRule() extends SystemRule {
  override def metadata: RuleMetadata = RuleMetadata.builder(
    DeviceFailedToCommunicateRule.ID,
    "Failed to Communicate",
    "Daldatix was not able to successfully communicate with the device.",
    AlertSeverity.CRITICAL
  ).defaultAction(AlertNotificationSettings(AlertNotificationSettings.SYSLOG | AlertNotificationSettings.EMAIL))
   .build()
}

object DeviceFailedToCommunicateRule {
  /**
   * Shared id constant, so the rule can be named by id without building its metadata.
   */
  val ID = "DeviceFailedToCommunicate"
}
