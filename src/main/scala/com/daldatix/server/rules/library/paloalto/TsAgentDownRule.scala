/*
 * Defines a per-device rule that raises an error-severity alert when a cluster member marked
 * active reports at least one terminal services agent whose latest state is 0. The expression tree
 * is evaluated once per device key from the metadata store. It combines three conditions: the
 * active-member check, a per-agent check grouped by the "name" tag, and a helper-built
 * passive/link-state condition.
 */
package com.daldatix.server.rules.library.paloalto

import com.daldatix.ruleengine.expressions.conditions.{And, Equals}
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.{SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.server.common.data.conditions.True
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.rules.{DeviceCategory, DeviceKey, RuleCategory, RuleContext, RuleMetadata}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

case class TsAgentDownRule() extends PerDeviceRule with RuleHelper {
	/**
	 * The identifier "panw_ts_agent_down" and the device category tie this rule to firewall
	 * devices; the description text is what users see for the rule.
	 */
	override val metadata = RuleMetadata.builder("panw_ts_agent_down",
		"Terminal services agent(s) down",
		"If the active member of a cluster has one or more terminal services agents down, Daldatix will alert.",
		AlertSeverity.ERROR, categories = Set(RuleCategory.VendorBestPractices),
		deviceCategory = DeviceCategory.PaloAltoNetworksFirewalls).build()

	override def expressionTree(context: RuleContext): StatusTreeExpression = {
		// get the active member in a cluster (for devices not in a cluster, this doesn't return anything)
		val activeMemberValue = TimeSeriesExpression[Double]("cluster-member-active").last
		// Matches only when the last "cluster-member-active" sample equals exactly 1.0. It uses
		// withoutInfo, so it gates the alert but adds no rows to it.
		val activeMemberCondition = StatusTreeExpression(
			SelectTimeSeriesExpression[Double](context.tsDao, Set("cluster-member-active"), denseOnly = false),
			Equals(activeMemberValue, ConstantExpression(Some(1.0)))
		).withoutInfo().asCondition()

		// get the state of the TS agent on this device
		val inUseValue = TimeSeriesExpression[Double]("ts_agent_state").last

		// get all individual ts agents
		val tsAgentBody = StatusTreeExpression(
			SelectTagsExpression(context.tsDao, Set("name"), withTagsCondition("ts_agent_state")),

			StatusTreeExpression(
				SelectTimeSeriesExpression[Double](context.tsDao, Set("ts_agent_state"), denseOnly = false),
				Equals(inUseValue, ConstantExpression(Some(0.0)))
			).withSecondaryInfo(
				scopableStringFormatExpression("${scope(\"name\")}"),
				scopableStringFormatExpression("The Terminal Services agent is not responsive.", inUseValue),
				"Terminal Services Agents").asCondition()
		)

		// Each agent whose last "ts_agent_state" is 0.0 yields a secondary-info row keyed by its
		// name tag. For example, an agent named ts1 with state 0.0 appears under "Terminal
		// Services Agents". The root info then adds the headline and the remediation text.
		StatusTreeExpression(
			SelectTagsExpression(context.metaDao, Set(DeviceKey), True),

			And(activeMemberCondition, tsAgentBody.withoutInfo().asCondition(), generateDevicePassiveAndPassiveLinkStateCondition(context.tsDao))
		).withRootInfo(getHeadline(),
			ConstantExpression("One or more Terminal Services agents are down."),
			ConditionalRemediationSteps(
				"""A Terminal Server Agent being down may cause improper User-ID mappings to your firewall traffic and URL logs for example. Not having a proper User-ID mapping may even cause failure to access resources because they cannot be identified as a member of a group in a user/group based policy.
								  |How to Troubleshoot Terminal Server Agent Problems: https://live.paloaltonetworks.com/t5/Configuration-Articles/How-to-Troubleshoot-Terminal-Server-Agent-Problems/ta-p/57247""".stripMargin))
	}
}
