/*
 * Defines a parameterless system rule warning that the license nears its capacity limit, at WARN
 * severity.
 */
package com.daldatix.server.rules.library.system

import com.daldatix.server.common.AlertNotificationSettings
import com.daldatix.server.rules.RuleMetadata
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

object LicenseNearCapacityRule {
  /**
   * Kept on the companion, so it can be read without an instance; metadata passes it as the
   * builder's first argument.
   */
  val ID = "daldatix_license_count_near_limit"
}

case class LicenseNearCapacityRule() extends SystemRule {
  override def metadata = {
    RuleMetadata.builder(LicenseNearCapacityRule.ID, "Daldatix License near capacity limit",
      "The daldatix license is near capacity limit", AlertSeverity.WARN).defaultAction(AlertNotificationSettings(AlertNotificationSettings.ALL)).build()
  }
}
