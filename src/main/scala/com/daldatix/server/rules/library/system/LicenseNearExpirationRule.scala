/*
 * Defines a parameterless system rule warning that license expiration is near, at WARN like the
 * capacity rule and below the CRITICAL expired rule.
 */
package com.daldatix.server.rules.library.system

import com.daldatix.server.common.AlertNotificationSettings
import com.daldatix.server.rules.RuleMetadata
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

object LicenseNearExpirationRule {
  val ID = "daldatix_license_near_expiration"
}

case class LicenseNearExpirationRule() extends SystemRule {
  /**
   * No return type is declared, so Scala infers it from what build() returns.
   */
  override def metadata = {
    RuleMetadata.builder(LicenseNearExpirationRule.ID, "Daldatix License near expiration",
      "The daldatix license expiration is near", AlertSeverity.WARN).defaultAction(AlertNotificationSettings(AlertNotificationSettings.ALL)).build()
  }
}
