/*
 * Defines a CRITICAL system rule about a canceled command execution, whose metadata carries its
 * id, title, text and a default action set to the ALL notification setting.
 */
package com.daldatix.server.rules.library.system

import com.daldatix.server.common.AlertNotificationSettings
import com.daldatix.server.rules.RuleMetadata
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

final case class CommandRemotesCanceledRule() extends SystemRule {
  /**
   * Being a def, metadata builds a new RuleMetadata on each call; the id here is an inline string
   * with no companion constant.
   */
  override def metadata: RuleMetadata = RuleMetadata.builder(
    "command-remote-canceled",
    "Daldatix command execution canceled",
    "Daldatix commands can yield an extensive dynamic execution tree depends on device's configuration, Daldatix canceled a single execution to avoid high pressure on xdevice.",
    AlertSeverity.CRITICAL
  ).defaultAction(AlertNotificationSettings(AlertNotificationSettings.ALL))
    .build()
}
