/*
 * Defines a parameterless system rule for high usage of specific CPU cores, at ERROR severity.
 */
package com.daldatix.server.rules.library.system

import com.daldatix.server.common.AlertNotificationSettings
import com.daldatix.server.rules.RuleMetadata
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

object ServerCpuUsageRule {
  val ID = "daldatix_server_cpu_usage"
}

case class ServerCpuUsageRule() extends SystemRule {
  override def metadata: RuleMetadata = {
    // As in each rule here, defaultAction takes AlertNotificationSettings of its ALL constant
    // before build() finishes the metadata.
    RuleMetadata.builder(ServerCpuUsageRule.ID, "Daldatix Server high CPU usage of specific cores", "CPU cores are under high usage.", AlertSeverity.ERROR).
      defaultAction(AlertNotificationSettings(AlertNotificationSettings.ALL)).build()
  }
}
