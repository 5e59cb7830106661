/*
 * Raises an issue for each device whose installed application package is older than the acceptable
 * lag the device reports. All devices come from the metadata store. For each one, the release
 * date, current time and lag series come from the time-series store, and their latest samples are
 * turned into time spans. The issue fires when the lag is less than the current time minus the
 * release date. The message shows the release date formatted as a date.
 */
package com.daldatix.server.rules.library.core

import com.daldatix.apidata.time.TimeSpan.TimePeriod
import com.daldatix.ruleengine.expressions.OptionalDoubleExpressionExtensions
import com.daldatix.ruleengine.expressions.conditions.LesserThan
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.{SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.ruleengine.expressions.math.MinusExpression
import com.daldatix.server.common.data.conditions.True
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.rules.{DeviceCategory, DeviceKey, RuleCategory, RuleContext, RuleMetadata, timeIntervalNumeric}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

/**
 * The vendor-neutral form of [[PanwAppPackageNotUpdatedRule]]: a device raises an issue when its
 * installed application package is older than the acceptable lag the device reports.
 */
case class AppPackageNotUpdatedRule() extends PerDeviceRule with RuleHelper {
	override val metadata: RuleMetadata = RuleMetadata.builder(
		name = "cross_vendor_app_lag_check",
		friendlyName = "Application package not up to date",
		description = "daldatix will trigger an issue if the application package has not been updated according to schedule.",
		defaultSeverity = AlertSeverity.WARN,
		categories = Set(RuleCategory.VendorBestPractices),
		deviceCategory = DeviceCategory.AllDevices).
		build()

	/**
	 * Example: a current time of 1000000 s and a release date of 900000 s give an age of 100000 s.
	 * A lag of 86400000 ms (86400 s) is less than that, so the device fires.
	 */
	override def expressionTree(context: RuleContext): StatusTreeExpression = {
		// Current time and release date are read as seconds, the acceptable lag as milliseconds.
		val currentTime = new TimeSeriesExpression[Double]("current-datetime").last.toTimeSpan(TimePeriod.SECOND)
		// The lag is the one series read in milliseconds; reading it in seconds would make it 1000
		// times as long.
		val acceptableLag = new TimeSeriesExpression[Double]("app-update-acceptable-lag").last.toTimeSpan(TimePeriod.MILLISECOND)
		val installedPackageDate = new TimeSeriesExpression[Double]("installed-app-release-date").last.toTimeSpan(TimePeriod.SECOND)

		// The comparison is strict, so an age exactly equal to the lag raises nothing.
		StatusTreeExpression(
			new SelectTagsExpression(context.metaDao, Set(DeviceKey), True),
			StatusTreeExpression(
				new SelectTimeSeriesExpression[Double](context.tsDao, Set("installed-app-release-date", "current-datetime", "app-update-acceptable-lag"), denseOnly = false),
				LesserThan(acceptableLag, MinusExpression(currentTime, installedPackageDate))
			).withRootInfo(
				getHeadline(),
				scopableStringFormatExpression("The current app update package's release date is %s. This indicates the update schedule is not operating correctly.", timeSpanToDateExpression(installedPackageDate)),
				ConditionalRemediationSteps("Review the dynamic update schedule of the device and possible causes for the update package not being updated (connectivity to the update servers, DNS resolution, failed installations).")
			).asCondition()
		).withoutInfo()
	}
}
