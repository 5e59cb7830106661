/*
 * Raises one alert per firewall device when the device is the active member of its cluster and has
 * lost its URL filtering cloud connection. Three conditions are built from the time-series store
 * and joined by a single And under the device-level tree. They are the latest
 * cluster-member-active value, the latest url-cloud-connected value, and the passive-link
 * condition supplied by RuleHelper. No per-item rows are produced, so the alert carries only root
 * info.
 */
package com.daldatix.server.rules.library.paloalto

import com.daldatix.ruleengine.expressions.conditions.{And, Equals}
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.{SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.server.common.data.conditions.True
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.rules.{DeviceCategory, DeviceKey, RuleCategory, RuleContext, RuleMetadata}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

case class UrlCloudNotConnectedRule() extends PerDeviceRule with RuleHelper {
	override val metadata = RuleMetadata.builder("panw_url_cloud_not_connected",
		"URL filtering cloud not connected",
		"If the active member of a cluster is not connected to the URL filtering cloud, Daldatix will alert.",
		AlertSeverity.ERROR, categories = Set(RuleCategory.VendorBestPractices),
		deviceCategory = DeviceCategory.PaloAltoNetworksFirewalls).build()

	/**
	 * The cloud counts as not connected only when the latest "url-cloud-connected" is exactly 0.0.
	 */
	override def expressionTree(context: RuleContext): StatusTreeExpression = {
		// get the active member in a cluster (for devices not in a cluster, this doesn't return anything)
		val activeMemberValue = TimeSeriesExpression[Double]("cluster-member-active").last
		// Only a last value equal to Some(1.0) meets this condition; a last value of 0.0 does not.
		val activeMemberCondition = StatusTreeExpression(
			SelectTimeSeriesExpression[Double](context.tsDao, Set("cluster-member-active"), denseOnly = false),
			Equals(activeMemberValue, ConstantExpression(Some(1.0)))
		).withoutInfo().asCondition()

		// get the state of the connection to the URL cloud on this device
		val connectedValue = TimeSeriesExpression[Double]("url-cloud-connected").last

		// A last value of 1.0 leaves this unmet, so an active member with a live connection raises
		// nothing.
		val urlCloudBody = StatusTreeExpression(
			SelectTimeSeriesExpression[Double](context.tsDao, Set("url-cloud-connected"), denseOnly = false),
			Equals(connectedValue, ConstantExpression(Some(0.0)))
		)

		// All three conjuncts must hold for the same device. Dropping the info of the URL cloud
		// body keeps the alert to the headline, the fixed description and the remediation steps.
		StatusTreeExpression(
			SelectTagsExpression(context.metaDao, Set(DeviceKey), True),

			And(activeMemberCondition, urlCloudBody.withoutInfo().asCondition(), generateDevicePassiveAndPassiveLinkStateCondition(context.tsDao))
		).withRootInfo(getHeadline(),
			ConstantExpression("The firewall is not connected to the URL filtering cloud. URL categories that are not cached locally cannot be resolved."),
			ConditionalRemediationSteps(
				"""Run the command 'show url-cloud status' to review the connection status.
								  |Make sure the firewall can resolve and reach the URL filtering cloud through the service route used for Palo Alto Networks services.""".stripMargin))
	}
}
