/*
 * Flags a Palo Alto Networks firewall whose anti-virus package has fallen behind schedule. It
 * builds one status tree per device, keyed by the device tag, that fires if either of two branches
 * holds. One branch holds when the external service reports an error. The other holds when the
 * installed package is older than the acceptable lag and the device's update-state snapshot reads
 * "false". Each branch adds its own secondary message under "Issues", and the root adds the
 * headline and the remediation text.
 */
package com.daldatix.server.rules.library.core

import com.daldatix.apidata.time.TimeSpan.TimePeriod
import com.daldatix.ruleengine.expressions._
import com.daldatix.ruleengine.expressions.conditions.{And, Equals, LesserThan, Or}
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, EMPTY_STRING, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data._
import com.daldatix.ruleengine.expressions.math.MinusExpression
import com.daldatix.server.common.data.conditions.True
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.rules.{DeviceCategory, DeviceKey, RuleCategory, RuleContext, RuleMetadata, timeIntervalNumeric}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

case class PanwAVPackageNotUpdatedRule() extends PerDeviceRule with RuleHelper {
	/**
	 * Default severity is WARN. The deviceCategory setting limits the rule to Palo Alto Networks
	 * firewalls.
	 */
	override val metadata = RuleMetadata.builder(
		name = "panw_av_lag_check",
		friendlyName = "Anti-virus package not up to date",
		description =
			"""Acme will trigger an issue if the application package has not been updated according to schedule.""",
		defaultSeverity = AlertSeverity.WARN,
		categories = Set(RuleCategory.CenterForInternetSecurity),
		deviceCategory = DeviceCategory.PaloAltoNetworksFirewalls).build

	override def expressionTree(context: RuleContext): StatusTreeExpression = {
		val currentTime = TimeSeriesExpression[Double]("current-datetime").last.toTimeSpan(TimePeriod.SECOND)
		// Current time and release date are read in seconds, but the lag is read in milliseconds.
		// Converting each to a time span lets them be compared in one unit. For example, now
		// 1,000,000 s minus release 900,000 s gives 100,000 s, which exceeds a lag of 86,400,000
		// ms (86,400 s).
		val acceptableLag = TimeSeriesExpression[Double]("av-update-acceptable-lag").last.toTimeSpan(TimePeriod.MILLISECOND)
		val installedPackageDate = TimeSeriesExpression[Double]("panw-installed-av-release-date").last.toTimeSpan(TimePeriod.SECOND)
		// Only the exact value 1.0 counts as an error in the first branch.
		val externalServiceError = TimeSeriesExpression[Double]("external-service-error").last
		// Holds the latest value of the single antivirus-update-state snapshot. The age branch
		// compares it with the string "false".
		val contentUpdateState = SnapshotExpression("antivirus-update-state").asSingle().mostRecent().value.noneable

		// Each branch selects its own series with denseOnly = false and then tests only its latest
		// values. The age test alone does not fire: the nested snapshot condition must also hold.
		// The snapshot condition uses withoutInfo, so only the outer message is reported.
		StatusTreeExpression(
			SelectTagsExpression(context.metaDao, Set(DeviceKey), True),
			Or(
				StatusTreeExpression(
					SelectTimeSeriesExpression[Double](context.tsDao, Set("external-service-error"), denseOnly = false),
					externalServiceError.is(1.0) // error
				).withSecondaryInfo(ConstantExpression("Error retrieving version number in cloud"), EMPTY_STRING, "Issues").asCondition(),
				StatusTreeExpression(
					SelectTimeSeriesExpression[Double](context.tsDao, Set("panw-installed-av-release-date", "current-datetime", "av-update-acceptable-lag"), denseOnly = false),
					And(
						// time since the installed package's release exceeds the acceptable lag
						LesserThan(acceptableLag, MinusExpression(currentTime, installedPackageDate)),
						StatusTreeExpression(
							SelectSnapshotsExpression(context.snapshotsDao, Set("antivirus-update-state")).single(),
							Equals(RuleHelper.createComplexStringConstantExpression("false"), contentUpdateState)
						).withoutInfo().asCondition()
					)
				).withSecondaryInfo(
					ConstantExpression("Antivirus package not up to date"),
					scopableStringFormatExpression("The current antivirus update package's release date is %s. This indicates the update schedule is not operating correctly.",
							timeSpanToDateExpression(installedPackageDate)),
					"Issues"
				).asCondition()
			)
		).withRootInfo(getHeadline(), scopableStringFormatExpression("Antivirus package not up to date"),
			ConditionalRemediationSteps(
				"""|Run the command 'request anti-virus upgrade check’.
					|
					|If you do not receive an error you may request an upgrade manually by running ‘request anti-virus upgrade install version latest’.
					|
					|Review possible causes for the update package not being checked successfully.
					|1. Try to ping from the firewall "ping host updates.paloaltonetworks.com". If fails DNS resolution check configured DNS servers.
					|2. Check the source interface for Palo Alto Networks Services and routes for that interface to the Internet.
					|
					|Review possible root causes for the update package not being updated successfully. Some things that can occur:
					|1. Error communicating with the cloud.
					|2. Failed to install after download.
					|3. Corrupt av database that needs repair.
					|4. Less mp-log ms.log on the firewall CLI to look for error messages
					|
					|Check the Acme Crowd https://community.acme.example and https://live.paloaltonetworks.com for possible reasons of dynamic update failures (content or anti-virus).
        """.stripMargin)
		)
	}
}
