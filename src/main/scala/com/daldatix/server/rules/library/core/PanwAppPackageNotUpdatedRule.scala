package com.daldatix.server.rules.library.core

import com.daldatix.server.rules.DeviceCategory.PaloAltoNetworksFirewalls
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.rules.{RuleContext, RuleMetadata}
import com.daldatix.ruleengine.expressions.core.StatusTreeExpression
import com.daldatix.ruleengine.expressions.data.SelectTagsExpression
import com.daldatix.ruleengine.expressions.data.SelectTimeSeriesExpression
import com.daldatix.ruleengine.expressions.conditions.And
import com.daldatix.ruleengine.expressions.conditions.Equals
import com.daldatix.ruleengine.expressions.data.SelectSnapshotsExpression
import com.daldatix.ruleengine.expressions.math.MinusExpression
import com.daldatix.ruleengine.expressions.conditions.LesserThan
import com.daldatix.ruleengine.expressions.conditions.Or
import com.daldatix.ruleengine.expressions.conditions.StatusTreeCondition
import com.daldatix.ruleengine.expressions.data.SnapshotExpression
import com.daldatix.ruleengine.expressions.data.TimeSeriesExpression
import com.daldatix.ruleengine.expressions.{ExpressionHelper, OptionalDoubleExpressionExtensions, OptionalExpressionHelper}
import com.daldatix.server.common.data.conditions.True
import com.daldatix.server.rules.RuleCategory
import com.daldatix.server.rules.DeviceKey
import com.daldatix.server.rules.timeIntervalNumeric
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity
import com.daldatix.apidata.time.TimeSpan.TimePeriod
import com.daldatix.ruleengine.expressions.core.EMPTY_STRING
import com.daldatix.ruleengine.expressions.core.ConstantExpression

import scala.language.reflectiveCalls

case class PanwAppPackageNotUpdatedRule() extends PerDeviceRule with RuleHelper {
	override val metadata: RuleMetadata = RuleMetadata.builder(
		name = "panw_app_lag_check",
		friendlyName = "Application package not up to date",
		description = "daldatix will trigger an issue if the application package has not been updated according to schedule.",
		defaultSeverity = AlertSeverity.WARN,
		categories = Set(RuleCategory.VendorBestPractices),
		deviceCategory = PaloAltoNetworksFirewalls).
		build()

	/**
	 * A device raises an issue when either the external-service-error condition or the
	 * outdated-package condition matches, and each match adds its own headline under the "Issues"
	 * title.
	 */
	override def expressionTree(context: RuleContext): StatusTreeExpression = {
		// Current time and release date are read as seconds, but the acceptable lag is read as
		// milliseconds. toTimeSpan puts all three into the same kind of time span, so the
		// subtraction and comparison below use one unit.
		val currentTime = new TimeSeriesExpression[Double]("current-datetime").last.toTimeSpan(TimePeriod.SECOND)
		// For example, a stored lag of 604800000 ms is 7 days. A package released 8 days before
		// current-datetime exceeds it and can match, while one released 6 days before cannot.
		val acceptableLag = new TimeSeriesExpression[Double]("app-update-acceptable-lag").last.toTimeSpan(TimePeriod.MILLISECOND)
		// This date also fills the issue description through timeSpanToDateExpression, so it must
		// stay a seconds-based time span.
		val installedPackageDate = new TimeSeriesExpression[Double]("panw-installed-app-release-date").last.toTimeSpan(TimePeriod.SECOND)

		// Only the exact value 1 counts as an external service error. Any other value leaves this
		// condition unmatched.
		val externalServiceError = new TimeSeriesExpression[Double]("external-service-error").last
		// The snapshot is compared as a string, and only the value "false" lets the
		// outdated-package condition match. Being late on the lag alone is not enough.
		val contentUpdateState = new SnapshotExpression("content-update-state").asSingle().mostRecent.value.noneable

		// Create a status tree condition that matches devices that have an external service error.
		// If a device has such an error we display a different issue to the user.
		val condition: StatusTreeCondition = StatusTreeExpression(
			new SelectTimeSeriesExpression[Double](context.tsDao, Set("external-service-error"), denseOnly = false),
			externalServiceError is 1d).
			withSecondaryInfo(
				headline = new ConstantExpression("Error retrieving version number in cloud"),
				description = EMPTY_STRING,
				title = "Issues").
			asCondition()

		// Create a condition that evaluates whether or not a device's application package should have been updated,
		// based on the current time, acceptable time lag, and the release date of the installed package.
		// Also requires the content-update-state snapshot to equal "false".
		val failedUpdateCondition = And(
			LesserThan(acceptableLag, MinusExpression(currentTime, installedPackageDate)),
			StatusTreeExpression(
				SelectSnapshotsExpression(context.snapshotsDao, Set("content-update-state")).single(),
				Equals(RuleHelper.createComplexStringConstantExpression("false"), contentUpdateState)
			).withoutInfo().asCondition()
		)

		// Create a status tree condition that matches devices that have an outdated application package.
		val outdatedApplicationCondition = StatusTreeExpression(
			new SelectTimeSeriesExpression[Double](context.tsDao, Set("panw-installed-app-release-date", "current-datetime", "app-update-acceptable-lag"), denseOnly = false),
			failedUpdateCondition).
			// Create remedial info for devices with outdated application packages.
			withSecondaryInfo(
				headline = new ConstantExpression("Application package not up to date"),
				description = scopableStringFormatExpression("The current app update package's release date is %s. This indicates the update schedule is not operating correctly.", timeSpanToDateExpression(installedPackageDate)),
				title = "Issues").
			asCondition()

		// Create a condition that matches devices with either outdated application packages or an external service error.
		val finalDeviceCondition = Or(condition, outdatedApplicationCondition)

		// stripMargin removes everything up to and including each leading '|'. The closing line
		// has no '|', so its spaces stay at the end of the text.
		val description = """|Run the command 'request content upgrade check’.
           |
           |If you do not receive an error you may request an upgrade manually by running ‘request content upgrade install version latest’.
           |
           |Review possible causes for the update package not being checked successfully.
           |1. Try to ping from the firewall "ping host updates.paloaltonetworks.com". If fails DNS resolution check configured DNS servers.
           |2. Check the source interface for Palo Alto Networks Services and routes for that interface to the Internet.
           |
           |Review possible root causes for the update package not being updated successfully. Some things that can occur:
           |1. Error communicating with the cloud.
           |2. Failed to install after download.
           |3. Corrupt content database that needs repair.
           |4. Less mp-log ms.log on the firewall CLI to look for error messages
           |
           |Check the Daldatix Crowd https://community.example and https://live.paloaltonetworks.com for possible reasons of dynamic update failures (content or anti-virus).
        """.stripMargin

		// Create the root of the status tree over all devices.
		StatusTreeExpression(
			new SelectTagsExpression(context.metaDao, Set(DeviceKey), True),
			finalDeviceCondition).
		withRootInfo(
			getHeadline(),
			scopableStringFormatExpression("Application package not up to date"),
			ConditionalRemediationSteps(description))
	}
}
