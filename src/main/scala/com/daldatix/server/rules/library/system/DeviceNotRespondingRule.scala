package com.daldatix.server.rules.library.system

import com.daldatix.server.common.AlertNotificationSettings
import com.daldatix.server.rules.RuleMetadata
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

/**
  * A system level rule that should be triggered if no data is being received from the device.
  */
case class DeviceNotRespondingRule() extends SystemRule {
  /**
   * Because this is a def, each call runs the builder again. ALL notifies every channel by
   * default.
   */
  override def metadata: RuleMetadata = RuleMetadata.builder(
    DeviceNotRespondingRule.ID,
    "Device not responding",
    "No data has been retrieved from the device. This may be due to a communication issue. For assistance, please contact Daldatix technical support.",
    AlertSeverity.CRITICAL
  ).defaultAction(AlertNotificationSettings(AlertNotificationSettings.ALL))
    .build()
}

/**
  * Companion object for the DeviceNotRespondingRule class.
  */
object DeviceNotRespondingRule {
  /**
   * The builder receives this exact string as the rule id.
   */
  val ID = "device_heartbeat_monitor"
}
