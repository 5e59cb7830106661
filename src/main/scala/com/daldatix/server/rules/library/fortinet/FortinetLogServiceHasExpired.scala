/*
 * Raises an alert for Fortinet devices whose log service expiry time has already passed, but by no
 * more than a configurable window. The window is declared as a timespan parameter (default 30
 * days) and registered through the rule metadata, which also fixes the ERROR severity and the
 * Fortinet device category. expressionTree nests three status trees: devices, then log services
 * grouped by their "name" tag, then the expiry-date series tested against the current time. Each
 * inner tree is turned into a condition for the level above, and the root carries the headline,
 * the summary and the Fortinet remediation steps.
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

case class FortinetLogServiceHasExpired() extends PerDeviceRule with RuleHelper {
	/**
	 * Key of the window parameter, passed as the first argument of its definition below.
	 */
	private val highThresholdParameterName = "effective_duration_threshold"
	/**
	 * Length of time an expired log service keeps alerting after its expiry. It is added to the
	 * expiry time in the condition, so a longer window keeps older expirations reported.
	 */
	private val highThresholdParameter = new ParameterDefinition(
		highThresholdParameterName, "",
		"Effective Duration Threshold",
		"How many days the log service expiration alert should be effective",
		UIType.TIMESPAN,
		TimeSpan.fromDays(30))

	/**
	 * Registering highThresholdParameter here is what makes the window configurable; without
	 * configParameter it could not be looked up in expressionTree.
	 */
	override val metadata = RuleMetadata.builder(
		name = "FortinetLogServiceHasExpired",
		friendlyName = "Log service expired",
		description = "Daldatix will alert when Fortinet log service has expired.",
		defaultSeverity = AlertSeverity.ERROR,
		categories = Set(RuleCategory.OngoingMaintenance),
		deviceCategory = DeviceCategory.FortinetDevices).configParameter(highThresholdParameter).build()

	/**
	 * Only the innermost tree tests the data; the two outer trees scope that test per device and
	 * per named log service.
	 */
	override def expressionTree(context: RuleContext): StatusTreeExpression = {

		// Takes the latest sample and reads it as seconds, so it compares directly with
		// NowExpression as a point in time. Example with a 30-day window: expired 10 days ago
		// gives true; expired 40 days ago gives false because expiry plus 30 days is already past;
		// not yet expired gives false. The same value feeds the "Expired on %s" text.
		val actualValue: OptionalExpression[TimeSpan] = new TimeSeriesExpression[Double]("fortios-log-service-expire-date").last.toTimeSpan(TimeSpan.TimePeriod.SECOND)

		// The device level selects every DeviceKey value (condition True). The middle level uses
		// withoutInfo, so only the per-service rows under "Affected Log Services" and the root
		// text are shown.
		StatusTreeExpression(
			new SelectTagsExpression(context.metaDao, Set(DeviceKey), True),
			StatusTreeExpression(
				new SelectTagsExpression(context.tsDao, Set("name"), withTagsCondition("fortios-log-service-expire-date")),
				StatusTreeExpression(
					new SelectTimeSeriesExpression[Double](context.tsDao, Set("fortios-log-service-expire-date"), denseOnly = false),
					// Expired already, but no longer ago than the effective duration threshold
					new And(
						new LesserThan(actualValue, new NowExpression),
						new GreaterThan(
							new PlusExpression(
								actualValue,
								getParameterTimeSpanForTimeSeries(highThresholdParameter)
							),
							new NowExpression
						))
				).withSecondaryInfo(scopableStringFormatExpression("${scope(\"name\")}"),
										scopableStringFormatExpression("Expired on %s", timeSpanToDateExpression(actualValue)),
										"Affected Log Services").asCondition()
			).withoutInfo().asCondition()
		).
			withRootInfo(getHeadline(),
						 new ConstantExpression[String]("One or more log services have expired. See the list below."),
						 ConditionalRemediationSteps(
							 "Renew any log services that need to be renewed.",
							 RemediationStepCondition.VENDOR_FORTINET ->
								 """
            |1. Login via ssh to the Fortinet firewall and execute the FortiOS "get system fortiguard-service status" and "diag autoupdate versions" commands to list current update package versions and license expiry status.
            |2. Login via https to the Fortinet firewall and go to the menu System > Dashboard > Status to locate the License Information widget. All subscribed services should have a green checkmark, indicating that connections are successful. A gray X indicates that the FortiGate unit cannot connect to the FortiGuard network, or that the FortiGate unit is not registered. A red X indicates that the FortiGate unit was able to connect but that a subscription has expired or has not been activated.
            |3. Login via https to the Fortinet firewall to view the FortiGuard connection status by going to System > Config > FortiGuard menu.
            |4. Purchase additional licenses if needed.
            |5. Consider enabling the alert email setting to the Fortinet firewall in order to receive an alert email prior to FortiGuard license expiration (notification date range: 1 - 100 days). The current alert email status can be provided with the next command: "get alertemail setting". More details can be found at: https://docs.fortinet.com/uploaded/files/2798/fortigate-cli-ref-54.pdf
            |6. For more information about licensing review  the next  online article "Setting up FortiGuard services" : http://cookbook.fortinet.com/setting-fortiguard-services-54/
            |7. If the problem persists, contact Fortinet Technical support at https://support.fortinet.com/ for further assistance.""".stripMargin))
	}
}
