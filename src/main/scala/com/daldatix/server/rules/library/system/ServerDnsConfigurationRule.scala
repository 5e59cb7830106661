/*
 * Defines a parameterless system rule, at ERROR severity, reporting that the server has no DNS
 * servers configured.
 */
package com.daldatix.server.rules.library.system

import com.daldatix.server.common.AlertNotificationSettings
import com.daldatix.server.rules.RuleMetadata
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

object ServerDnsConfigurationRule {
  /**
   * Held on the companion, so it can be read without an instance; metadata passes it as the
   * builder's first argument.
   */
  val ID = "daldatix_server_dns_server_configuration"
}

case class ServerDnsConfigurationRule() extends SystemRule {
  override def metadata: RuleMetadata = {
    RuleMetadata.builder(ServerDnsConfigurationRule.ID, "DNS server(s) are not configured", "daldatix server DNS server(s) are not configured.", AlertSeverity.ERROR).
      defaultAction(AlertNotificationSettings(AlertNotificationSettings.ALL)).build()
  }
}
