/*
 * Defines a per-device rule that flags DNS servers whose response time stands out from that of
 * other DNS servers. Two configurable thresholds, an absolute one and a relative one, are read
 * when the expression tree is built and passed to an odd-one-out comparison over the dense
 * "dns-response-time" series. The inner result, labelled per server, becomes the condition of an
 * outer tree keyed by device, which carries the headline, description and remediation text.
 */
package com.daldatix.server.rules.library.core

import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.params.ParameterDefinition.UIType
import com.daldatix.server.rules.{DeviceCategory, RuleCategory, RuleMetadata}
import com.daldatix.server.common.data.conditions.True
import com.daldatix.server.params.ParameterDefinition
import com.daldatix.server.rules.DeviceKey
import com.daldatix.server.rules.RuleContext
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.{SelectTagsExpression, SelectTimeSeriesExpression}
import com.daldatix.ruleengine.expressions.tools.OddOneOutExpression
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

case class OddDnsResponseTimeRule() extends PerDeviceRule with RuleHelper {
	/**
	 * Kept package-visible so other code in the library package can refer to this parameter by its
	 * key.
	 */
	private[library] val percentageDistanceParameterName = "Relative_Distance_Threshold"
	private val percentageDistanceParameter = new ParameterDefinition(
		percentageDistanceParameterName,
		"",
		"Relative Distance (%)",
		"""If the DNS server response time Relative Distance to the baseline in percentage is bigger than the Relative Distance, and the DNS server response time absolute distance to baseline is bigger than the value set in Absolute Distance (ms), an issue will be triggered..""",
		UIType.DOUBLE,
		0.9
	)

	private[library] val absoluteDistanceParameterName = "Absolute_Distance_Threshold"
	/**
	 * This description reads the friendly name of percentageDistanceParameter, so that field must
	 * stay declared above this one; otherwise Scala's in-order initialisation would see it as
	 * null.
	 */
	private val absoluteDistanceParameter = new ParameterDefinition(
		absoluteDistanceParameterName,
		"",
		"Absolute Distance (ms)",
		"""If the DNS server response time Absolute Distance from the baseline and the DNS server response time Relative Distance in percentage is bigger than the value set in """"+percentageDistanceParameter.getFriendlyName+"""", an issue will be triggered..""",
		UIType.DOUBLE,
		100
	)

	/**
	 * The configuration parameters are registered with the absolute threshold first and the
	 * relative one second.
	 */
	override val metadata = RuleMetadata.builder(
		name = "cross_vendor_odd_dns_server_response_time",
		friendlyName="DNS server response time is slow compared to other DNS servers",
		description="daldatix will trigger an issue when a DNS server takes longer to respond than other DNS servers.",
		defaultSeverity = AlertSeverity.WARN,
		categories = Set(RuleCategory.VendorBestPractices),
		deviceCategory = DeviceCategory.AllDevices)
		.configParameters(absoluteDistanceParameter, percentageDistanceParameter)
		.build()

	/**
	 * Both thresholds are read each time the tree is built, so a changed setting applies from the
	 * next build onward.
	 */
	override def expressionTree(context: RuleContext): StatusTreeExpression = {
		// extract the parameters
		val absoluteDistance = getParameterDouble(absoluteDistanceParameter)
		val percentageDistance = getParameterDouble(percentageDistanceParameter)

		// The outer tree selects tags by DeviceKey with an always-true filter. The inner
		// odd-one-out tree, turned into a condition by asCondition, names each affected server by
		// scoping the series to its "dns-server" tag.
		StatusTreeExpression(
			new SelectTagsExpression(context.metaDao, Set(DeviceKey), True),
			StatusTreeExpression(
				new OddOneOutExpression(
					absoluteDistance,
					percentageDistance,
					false,
					new SelectTimeSeriesExpression[Double](context.tsDao, Set("dns-response-time"), denseOnly = true)
				),
				OddOneOutExpression.isTimeSeriesOdd("dns-response-time")
			)(logger).withSecondaryInfo(
				scopableStringFormatExpression("""${scope("TS:dns-response-time>dns-server")}"""),
			scopableStringFormatExpression("This server's response time is above normal"),
				"Affected Servers"
				)
				.asCondition()
		)(logger).withRootInfo(
			headline = getHeadline,
			description = new ConstantExpression("""One or more DNS servers have a high response time compared to other DNS servers. This may slow down critical system processes."""),
			remediationInfo = ConditionalRemediationSteps(
				"Identify any network and server issues which may be causing this."
			)
		)
	}
}
