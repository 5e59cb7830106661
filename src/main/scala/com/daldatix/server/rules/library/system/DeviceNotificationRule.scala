/*
 * Defines an INFO-severity system rule for missing privileged credentials, under which some
 * commands are skipped; its metadata defaults to syslog and email.
 */
package com.daldatix.server.rules.library.system

import com.daldatix.server.common.AlertNotificationSettings
import com.daldatix.server.rules.RuleMetadata
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

case class DeviceNotificationRule() extends SystemRule {
  override def metadata: RuleMetadata = RuleMetadata.builder(
    DeviceNotificationRule.ID,
    "Missing Privileged Credentials",
    "Missing privileged-command-level credentials, some commands will not be executed.",
    AlertSeverity.INFO
  ).defaultAction(AlertNotificationSettings(AlertNotificationSettings.SYSLOG | AlertNotificationSettings.EMAIL))
    .build()
}

object DeviceNotificationRule {
  /**
   * This string, not the class name, is the id the metadata carries, and the two differ.
   */
  val ID = "DeviceNotificationAlert"
}
