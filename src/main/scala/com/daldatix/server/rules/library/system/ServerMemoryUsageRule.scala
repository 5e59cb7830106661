/*
 * Defines a system rule that raises a critical alert when server memory elements near capacity.
 * Its metadata pairs the companion's ID with a name, description and severity, and uses
 * AlertNotificationSettings.ALL as the default action.
 */
package com.daldatix.server.rules.library.system

import com.daldatix.server.common.AlertNotificationSettings
import com.daldatix.server.rules.RuleMetadata
import com.daldatix.server.rules.library.system.ServerMemoryUsageRule.ID
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

case class ServerMemoryUsageRule() extends SystemRule {

	override def metadata: RuleMetadata = {
		// The builder's four arguments give the identifier, display name, description and
		// severity, in that order; build() is called only after the default action is set.
		RuleMetadata.builder(
			ID,
			"Daldatix Server high memory usage",
			"Some memory elements are nearing their maximum capacity.",
			AlertSeverity.CRITICAL
		).
			defaultAction(new AlertNotificationSettings(AlertNotificationSettings.ALL)).
			build()
	}
}

object ServerMemoryUsageRule {
	/**
	 * Held in the companion so the identifier can be read without creating a rule instance.
	 */
	val ID = "daldatix_server_memory_usage"
}
