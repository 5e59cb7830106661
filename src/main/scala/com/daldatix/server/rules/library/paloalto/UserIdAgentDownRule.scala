/*
 * Raises one alert per firewall device that is the active member of its cluster and has at least
 * one User-ID agent down, listing each down agent by name. Agents are found through the "name" tag
 * of series carrying userid_agent_state, and each one is checked on its own latest sample. The
 * per-agent rows go under the "User-ID Agents" header. The agent check, the active-member check
 * and the passive-link condition from RuleHelper are joined by one And at the device level.
 */
package com.daldatix.server.rules.library.paloalto

import com.daldatix.ruleengine.expressions.conditions.{And, Equals}
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.{SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.server.common.data.conditions.True
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.rules.{DeviceCategory, DeviceKey, RuleCategory, RuleContext, RuleMetadata}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

case class UserIdAgentDownRule() extends PerDeviceRule with RuleHelper {
	override val metadata = RuleMetadata.builder("panw_userid_agent_down",
		"User-ID agent(s) down",
		"If the active member of a cluster has one or more User-ID agents down, Daldatix will alert.",
		AlertSeverity.ERROR, categories = Set(RuleCategory.VendorBestPractices),
		deviceCategory = DeviceCategory.PaloAltoNetworksFirewalls).build()

	/**
	 * Agents are grouped by their "name" tag; an agent counts as down only when its latest
	 * "userid_agent_state" is exactly 0.0.
	 */
	override def expressionTree(context: RuleContext): StatusTreeExpression = {
		// get the active member in a cluster (for devices not in a cluster, this doesn't return anything)
		val activeMemberValue = TimeSeriesExpression[Double]("cluster-member-active").last
		// Built the same way as in the URL cloud rule: the latest cluster-member-active value must
		// equal Some(1.0).
		val activeMemberCondition = StatusTreeExpression(
			SelectTimeSeriesExpression[Double](context.tsDao, Set("cluster-member-active"), denseOnly = false),
			Equals(activeMemberValue, ConstantExpression(Some(1.0)))
		).withoutInfo().asCondition()

		// get the state of the User-ID agent on this device
		val inUseValue = TimeSeriesExpression[Double]("userid_agent_state").last

		// get all individual User-ID agents
		val userIdAgentBody = StatusTreeExpression(
			SelectTagsExpression(context.tsDao, Set("name"), withTagsCondition("userid_agent_state")),

			StatusTreeExpression(
				SelectTimeSeriesExpression[Double](context.tsDao, Set("userid_agent_state"), denseOnly = false),
				Equals(inUseValue, ConstantExpression(Some(0.0)))
			).withSecondaryInfo(
				scopableStringFormatExpression("${scope(\"name\")}"),
				scopableStringFormatExpression("The User-ID agent is not responsive.", inUseValue),
				"User-ID Agents").asCondition()
		)

		// Example: on an active member with agent A at 0.0 and agent B at 1.0, the agent body
		// finds A, the And can hold, and only A is listed. withoutInfo is applied to the grouping
		// tree, while the rows built by withSecondaryInfo inside it carry the agent names.
		StatusTreeExpression(
			SelectTagsExpression(context.metaDao, Set(DeviceKey), True),

			And(activeMemberCondition, userIdAgentBody.withoutInfo().asCondition(), generateDevicePassiveAndPassiveLinkStateCondition(context.tsDao))
		).withRootInfo(getHeadline(),
			ConstantExpression("One or more User-ID agents are down."),
			ConditionalRemediationSteps(
				"""A User-ID agent being down may cause improper User-ID mappings to your firewall traffic and URL logs. Not having a proper User-ID mapping may even cause failure to access resources because they cannot be identified as a member of a group in a user/group based policy.
								  |Review the connection status of the agents under Device > User Identification > User-ID Agents, and the agent's own logs.""".stripMargin))
	}
}
