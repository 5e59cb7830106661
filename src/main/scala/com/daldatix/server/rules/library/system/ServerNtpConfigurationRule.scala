/*
 * Defines a system rule that reports, at ERROR severity, that the server has no NTP servers
 * configured. It builds its metadata the same way as the memory rule, with
 * AlertNotificationSettings.ALL as the default action.
 */
package com.daldatix.server.rules.library.system

import com.daldatix.server.common.AlertNotificationSettings
import com.daldatix.server.rules.RuleMetadata
import com.daldatix.server.rules.library.system.ServerNtpConfigurationRule.ID
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

case class ServerNtpConfigurationRule() extends SystemRule {

	override def metadata: RuleMetadata = {
		// The severity here is ERROR, one level set apart from the memory rule's CRITICAL; the
		// remaining builder steps are the same.
		RuleMetadata.builder(
			ID,
			"NTP server(s) are not configured",
			"daldatix server NTP server(s) are not configured.",
			AlertSeverity.ERROR
		).
			defaultAction(new AlertNotificationSettings(AlertNotificationSettings.ALL)).
			build()
	}
}

object ServerNtpConfigurationRule {
	/**
	 * The metadata block imports this identifier to key the rule.
	 */
	val ID = "daldatix_server_ntp_server_configuration"
}
