/*
 * Builds a status tree for each firewall device that lists the HA interfaces whose received-packet
 * counter has stopped moving. The outer level selects devices from the metadata store. The middle
 * level walks the "name" tag of every series carrying network-interface-rx-packets, and the
 * innermost level checks a 30-minute history of that counter. An interface is listed only when its
 * name matches haInterfaceName and its series ends in a repetition. The matching names are
 * gathered under one root alert per device.
 */
package com.daldatix.server.rules.library.paloalto

import com.daldatix.apidata.time.TimeSpan
import com.daldatix.ruleengine.expressions.conditions.{And, EndsWithAnyRepetition, ResultsFound}
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, EMPTY_STRING, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.{SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.ruleengine.expressions.regex.RegexExpression
import com.daldatix.ruleengine.expressions.scope.ScopeValueExpression
import com.daldatix.server.common.data.conditions.True
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.rules.{DeviceCategory, DeviceKey, RuleCategory, RuleContext, RuleMetadata}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

/**
 * One tree per device; every HA interface whose received packets counter stopped growing is
 * listed by name.
 */
case class NoRxOnHAInterfaceRule() extends PerDeviceRule with RuleHelper {
	override val metadata = RuleMetadata.builder("panw_no_rx_on_ha_interface",
		"No traffic received on HA interface",
		"The HA interfaces carry the heartbeats and the session synchronization between the cluster members. If no packets are received on an HA interface, Daldatix will alert.",
		AlertSeverity.ERROR, categories = Set(RuleCategory.HighAvailability),
		deviceCategory = DeviceCategory.PaloAltoNetworksFirewalls).build()

	/**
	 * HA interfaces are the ones named ha1, ha2 and so on (including their backup links).
	 */
	private val haInterfaceName = "^ha\\d".r

	override def expressionTree(context: RuleContext): StatusTreeExpression = {
		// The received packets counter is unchanged over its last two samples: nothing was received
		// in between.
		val rxPackets = TimeSeriesExpression[Double]("network-interface-rx-packets")

		// Both parts of the And must hold. The regex must find a match in the visible name: "ha1"
		// or "ha2-backup" qualify, while "ethernet1/1" or "mgmt-ha1" do not, because the pattern
		// is anchored at the start and needs a digit after "ha". The inner counter tree drops its
		// own info, so each listed row is only the interface name with an empty description.
		StatusTreeExpression(
			SelectTagsExpression(context.metaDao, Set(DeviceKey), True),
			StatusTreeExpression(
				SelectTagsExpression(context.tsDao, Set("name"), withTagsCondition("network-interface-rx-packets")),
				And(
					ResultsFound(RegexExpression(ScopeValueExpression("name").visible.asString, haInterfaceName)),
					StatusTreeExpression(
						SelectTimeSeriesExpression[Double](context.tsDao, Set("network-interface-rx-packets"),
							historyLength = ConstantExpression(TimeSpan.fromMinutes(30)), denseOnly = false),
						EndsWithAnyRepetition(rxPackets, 2)
					).withoutInfo().asCondition())
			).withSecondaryInfo(
				scopableStringFormatExpression("${scope(\"name\")}"),
				EMPTY_STRING,
				"HA Interfaces Affected").asCondition()
		).withRootInfo(getHeadline(),
			ConstantExpression("One or more HA interfaces have not received any packets recently."),
			ConditionalRemediationSteps(
				"""Review the HA interfaces' cabling and configuration on both cluster members.
								  |Run 'show high-availability state' and 'show high-availability link-monitoring' to review the HA links' state.""".stripMargin))
	}
}
