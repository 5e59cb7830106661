/*
 * Defines a parameterless system rule for an expired license; its metadata pairs the companion's
 * ID with a name, a description and CRITICAL severity.
 */
package com.daldatix.server.rules.library.system

import com.daldatix.server.common.AlertNotificationSettings
import com.daldatix.server.rules.RuleMetadata
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

object LicenseExpiredRule {
  val ID = "daldatix_license_expired"
}

case class LicenseExpiredRule() extends SystemRule {
  /**
   * Rebuilt on every call, since it is a def.
   */
  override def metadata: RuleMetadata = {
    RuleMetadata.builder(LicenseExpiredRule.ID, "Daldatix license expired", "The daldatix license has expired", AlertSeverity.CRITICAL)
      .defaultAction(AlertNotificationSettings(AlertNotificationSettings.ALL)).build()
  }
}
