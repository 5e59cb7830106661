/*
 * Defines a per-device health check for Linux-based devices that raises an ERROR issue when the
 * latest five-minute load average reaches a configurable threshold. The metadata registers the
 * threshold parameter and a ten-minute run interval. expressionTree nests a per-series comparison
 * inside a per-device scope, and attaches the headline, formatted text and remediation to the
 * inner tree.
 */
package com.daldatix.server.rules.library.core

import com.daldatix.apidata.time.TimeSpan
import com.daldatix.ruleengine.expressions.conditions.GreaterThanOrEqual
import com.daldatix.ruleengine.expressions.core.StatusTreeExpression
import com.daldatix.ruleengine.expressions.data.{SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.server.common.data.conditions.True
import com.daldatix.server.params.ParameterDefinition
import com.daldatix.server.params.ParameterDefinition.UIType
import com.daldatix.server.rules.DeviceCategory.LinuxbasedDevices
import com.daldatix.server.rules.RuleCategory.HealthChecks
import com.daldatix.server.rules.library.core.HighLoadAverageRule.NAME
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.rules.{DeviceKey, RuleContext, RuleMetadata}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity.ERROR

case class HighLoadAverageRule() extends PerDeviceRule with RuleHelper {
	private[library] val highThresholdParameterName = "High_Threshold_of_Load_Average"
	/**
	 * Declared as a DOUBLE with a default of 1.5, which is the value used unless a configuration
	 * supplies another.
	 */
	private val highThresholdParameter = new ParameterDefinition(
		highThresholdParameterName,
		"",
		"High Threshold of Five Minute Load Average",
		"What is the threshold for the five-minute load average for which once it is crossed an issue will be triggered.",
		UIType.DOUBLE,
		1.5d
	)
	override val metadata = RuleMetadata.builder(
		name = NAME,
		friendlyName = "High load average",
		description = "daldatix will trigger an issue when the load average on a given device seems high.",
		defaultSeverity = ERROR,
		categories = Set(HealthChecks),
		deviceCategory = LinuxbasedDevices
	).interval(TimeSpan.fromMinutes(10)).configParameter(highThresholdParameter).build()

	/**
		* Implement in order to define the logical flow of the rule.
		* Speak - "When this rule runs, it is going to be comprised of the following building blocks...".
		*/
	override def expressionTree(context: RuleContext): StatusTreeExpression = {
		// The comparison and the description share this one expression, so the printed load is
		// always the sample that was compared.
		val actualValue = TimeSeriesExpression[Double]("load-average-five-minutes").last
		// The check is inclusive: a load of exactly 1.5 against the default 1.5 raises the issue.
		// The description prints both values with %.2f, so that threshold prints as 1.50.
		val threshold = getParameterDouble(highThresholdParameter)

		// For example, a last sample of 2.3 against the default 1.5 passes the check and renders
		// "The five-minute load average is 2.30, above the threshold of 1.50." The inner tree
		// carries all the issue text and is turned into a condition with asCondition. The outer
		// tree, per device, is built with withoutInfo.
		StatusTreeExpression(
			// One scope per device
			collection = SelectTagsExpression(
				dao = context.metaDao,
				keys = Set(DeviceKey),
				condition = True
			), condition = StatusTreeExpression(
				collection = SelectTimeSeriesExpression[Double](
					dao = context.tsDao,
					timeSeriesNames = Set("load-average-five-minutes"),
					denseOnly = false
				), condition = GreaterThanOrEqual(
					first = actualValue,
					second = threshold
				)
			)(logger).withRootInfo(
				headline = getHeadline(),
				description = scopableStringFormatExpression(
					"The five-minute load average is %.2f, above the threshold of %.2f.",
					actualValue,
					threshold
				),
				remediationInfo = ConditionalRemediationSteps(
					"Review the current activity on the device to determine if there is a specific cause for this."
				)
			).asCondition()
		)(logger).withoutInfo()
	}
}

object HighLoadAverageRule {
	/**
	 * Lives in the companion object so the class can import it for its metadata name.
	 */
	private[library] val NAME = "linux_high_load_average"
}
