/*
 * Warns ahead of time about log services nearing their expiration date. For every device from the
 * metadata tags, the tree iterates each "name" tag that has a fortios-log-service-expire-date
 * series. It takes the last sample, read as seconds, as the expiry. A service is listed under
 * "Affected Log Services" with a "Will expire on" date while it falls inside the upcoming window.
 * The root adds the headline, a fixed description and remediation with vendor-specific steps.
 */
package com.daldatix.server.rules.library.fortinet

import com.daldatix.apidata.time.TimeSpan
import com.daldatix.ruleengine.expressions.{OptionalDoubleExpressionExtensions, OptionalExpression}
import com.daldatix.ruleengine.expressions.conditions.{And, GreaterThan, LesserThan}
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.{SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.ruleengine.expressions.math.PlusExpression
import com.daldatix.ruleengine.expressions.utility.NowExpression
import com.daldatix.server.common.data.conditions.True
import com.daldatix.server.params.ParameterDefinition
import com.daldatix.server.params.ParameterDefinition.UIType
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.rules.{DeviceCategory, DeviceKey, RemediationStepCondition, RuleCategory, RuleContext, RuleMetadata, timeIntervalNumeric}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

case class FortinetLogServiceWillExpire() extends PerDeviceRule with RuleHelper {
	/**
	 * Key by which the look-ahead length is read when the tree is built.
	 */
	private val highThresholdParameterName = "Ahead_Alerting_Threshold"
	/**
	 * Defaults to 30 days: how long before expiry the log service starts alerting.
	 */
	private val highThresholdParameter = new ParameterDefinition(
		highThresholdParameterName, "",
		"Expiration Threshold",
		"How long before the log service expiration should Daldatix notify.",
		UIType.TIMESPAN,
		TimeSpan.fromDays(30))

	/**
	 * The rule name matches the class name; the rule is warning-level and limited to one vendor's
	 * device category.
	 */
	override val metadata = RuleMetadata.builder(
		name = "FortinetLogServiceWillExpire",
		friendlyName = "Log service expiration nearing",
		description = "Daldatix will alert when Fortinet log service is about to expire.",
		defaultSeverity = AlertSeverity.WARN,
		categories = Set(RuleCategory.OngoingMaintenance),
		deviceCategory = DeviceCategory.FortinetDevices).configParameter(highThresholdParameter).build()

	/**
	 * A service alerts only while now < expiry < now + threshold.
	 */
	override def expressionTree(context: RuleContext): StatusTreeExpression = {

		// The last sample is converted once and reused by both comparisons and by the date text,
		// so all three see the same expiry.
		val actualValue: OptionalExpression[TimeSpan] = new TimeSeriesExpression[Double]("fortios-log-service-expire-date").last.toTimeSpan(TimeSpan.TimePeriod.SECOND)

		// Both comparisons are strict. With 30 days, a service expiring in 20 days is listed,
		// while one expiring in 35 days, or one already expired, is not. The vendor remediation
		// string uses stripMargin to drop the leading "|" margins, and it starts with a line
		// break.
		StatusTreeExpression(
			new SelectTagsExpression(context.metaDao, Set(DeviceKey), True),
			StatusTreeExpression(
				new SelectTagsExpression(context.tsDao, Set("name"), withTagsCondition("fortios-log-service-expire-date")),
				StatusTreeExpression(
					new SelectTimeSeriesExpression[Double](context.tsDao, Set("fortios-log-service-expire-date"), denseOnly = false),
					// Not yet expired, but expiring within the threshold
					new And(
						new GreaterThan(actualValue, new NowExpression),
						new LesserThan(
							actualValue,
							new PlusExpression(
								new NowExpression,
								getParameterTimeSpanForTimeSeries(highThresholdParameter)
							)
						))
				).withSecondaryInfo(scopableStringFormatExpression("${scope(\"name\")}"),
										scopableStringFormatExpression("Will expire on %s", timeSpanToDateExpression(actualValue)),
										"Affected Log Services").asCondition()
			).withoutInfo().asCondition()
		).
			withRootInfo(getHeadline(),
						 new ConstantExpression[String]("One or more log services are about to expire. See the list below."),
						 ConditionalRemediationSteps(
							 "Renew any log services that are about to expire.",
							 RemediationStepCondition.VENDOR_FORTINET ->
								 """
            |1. Login via ssh to the Fortinet firewall and execute the FortiOS "get system fortiguard-service status" command to list the license expiry status.
            |2. Purchase additional licenses if needed.
            |3. If the problem persists, contact Fortinet Technical support at https://support.fortinet.com/ for further assistance.""".stripMargin))
	}
}
