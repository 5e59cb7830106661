/*
 * Defines an ERROR-severity system rule for reached license capacity, with a default action set to
 * the ALL notification setting.
 */
package com.daldatix.server.rules.library.system

import com.daldatix.server.common.AlertNotificationSettings
import com.daldatix.server.rules.RuleMetadata
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

/**
 * This rule should be triggered if the daldatix license capacity has been reached.
 */
case class LicenseCapacityExhaustedRule() extends SystemRule {
  /**
   * Builder arguments run id, title, description, severity; defaultAction and build are then
   * chained on the builder.
   */
  override def metadata: RuleMetadata = RuleMetadata.builder(
    LicenseCapacityExhaustedRule.ID,
    "Daldatix License capacity exhausted",
    "The daldatix license capacity has been reached",
    AlertSeverity.ERROR)
    .defaultAction(AlertNotificationSettings(AlertNotificationSettings.ALL))
    .build()
}

object LicenseCapacityExhaustedRule {
  /**
   * Id passed to the builder as the rule's identity.
   */
  val ID = "daldatix_license_count_reached"
}
