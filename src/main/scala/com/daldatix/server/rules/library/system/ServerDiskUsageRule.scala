/*
 * Defines a parameterless CRITICAL system rule for disk usage given as a percentage, per its name
 * and ID.
 */
package com.daldatix.server.rules.library.system

import com.daldatix.server.common.AlertNotificationSettings
import com.daldatix.server.rules.RuleMetadata
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

object ServerDiskUsageRule {
  val ID = "daldatix_server_disk_usage_percentage"
}

case class ServerDiskUsageRule() extends SystemRule {
  override def metadata: RuleMetadata = {
    // Shares its description with ServerAvailableDiskRule; the ID and the (Percentage) suffix in
    // the name tell the two apart.
    RuleMetadata.builder(ServerDiskUsageRule.ID, "Daldatix Server high disk usage (Percentage)", "Some disks or file systems are under high usage. Backup and other Daldatix features will be disabled", AlertSeverity.CRITICAL)
      .defaultAction(AlertNotificationSettings(AlertNotificationSettings.ALL)).build()
  }
}
