/*
 * Defines a parameterless CRITICAL system rule for high disk usage, keyed by its available_disk_gb
 * ID.
 */
package com.daldatix.server.rules.library.system

import com.daldatix.server.common.AlertNotificationSettings
import com.daldatix.server.rules.RuleMetadata
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

object ServerAvailableDiskRule {
  val ID = "daldatix_server_available_disk_gb"
}

case class ServerAvailableDiskRule() extends SystemRule {
  override def metadata: RuleMetadata = {
    // Its description matches ServerDiskUsageRule word for word, so only the ID and the name tell
    // the two apart.
    RuleMetadata.builder(ServerAvailableDiskRule.ID, "Daldatix Server high disk usage", "Some disks or file systems are under high usage. Backup and other Daldatix features will be disabled", AlertSeverity.CRITICAL)
      .defaultAction(AlertNotificationSettings(AlertNotificationSettings.ALL)).build()
  }
}
