/*
 * Defines a per-device rule that alerts when the latest identity-awareness user count is at or
 * below a configured minimum, but only while the latest "current-datetime" sample lies inside a
 * whitelisted day range. The expression tree nests selections: device tags first, then the two
 * time series, then the device's "timezone" snapshot. Each level narrows the data its inner
 * conditions read. The minimum and the day ranges are read from the two configuration parameters
 * declared in the metadata.
 */
package com.daldatix.server.rules.library.core

import com.daldatix.apidata.time.TimeSpan.TimePeriod
import com.daldatix.ruleengine.expressions.OptionalDoubleExpressionExtensions
import com.daldatix.ruleengine.expressions.casting.date.{DayRangeParseExpression, StartOfTheDayExpression}
import com.daldatix.ruleengine.expressions.conditions.{And, GreaterThanOrEqual, LesserThanOrEqual}
import com.daldatix.ruleengine.expressions.core.{EMPTY_STRING, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data._
import com.daldatix.ruleengine.expressions.math.PlusExpression
import com.daldatix.server.common.data.conditions.True
import com.daldatix.server.params.ParameterDefinition
import com.daldatix.server.params.ParameterDefinition.UIType
import com.daldatix.server.rules._
import com.daldatix.server.rules.config.expressions.DynamicParameterExpression
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

/**
 * Monitor the number of users logged into Identity Awareness
 *
 */
case class NumberOfIdentityAwarenessUsersTooLowRule() extends PerDeviceRule with RuleHelper {
  /**
   * Parameter key for the minimum user count; package-private so other classes in the library
   * package can refer to the same key.
   */
  private[library] val LowThresholdParameterName = "identity_awareness_users_minimum"
  /**
   * Declared default of 0, so without an override only a count of 0 or less meets the threshold.
   */
  private val lowThresholdParameter = new ParameterDefinition(LowThresholdParameterName, "", "Minimum Amount of users Threshold", "How many minimum users are logged in", UIType.INTEGER, 0)

  private val dayRangesParameterName = "day_ranges_whitelist"
  /**
   * Defaults to an empty string; each configured line is one range in the "DAY,HH:MM,HH:MM" form
   * described to the user.
   */
  private val dayRangesParameter = new ParameterDefinition(dayRangesParameterName, "", "Day Ranges (Whitelist)", "Enter the list of dayRanges that should be checked, each one on its own line according to the following format:\n\"DAY,HH:MM,HH:MM\".\nDaldatix will alert if the numbers of users is equal or lower than the threshold only during those times.", UIType.MULTILINE_TEXT, "")

  /**
   * Registering both parameters here is what exposes them for per-rule configuration.
   */
  override val metadata = {
    RuleMetadata.builder(
      name = "number_of_awareness_users_too_low",
      friendlyName = "Low Identity Awareness User Count",
      description = "Daldatix can identify if the current Identity Awareness User Count is below acceptable levels during active hours.",
      defaultSeverity = AlertSeverity.ERROR,
      categories = Set(RuleCategory.VendorBestPractices),
      deviceCategory = DeviceCategory.CheckPointDevices
    ).configParameters(lowThresholdParameter, dayRangesParameter).build()
  }

  override def expressionTree(context: RuleContext): StatusTreeExpression = {
    // Only the most recent sample is compared; older readings in the series are ignored.
    val actualValue = TimeSeriesExpression[Double]("identity-awareness-users-actual").last
    // The datetime series holds epoch values as doubles; they are read as milliseconds so they can
    // be compared with the day-range offsets.
    val date = TimeSeriesExpression[Double]("current-datetime").last.toTimeSpan(TimePeriod.MILLISECOND)

    val threshold = getParameterDouble(lowThresholdParameter)
    val dayRanges = DynamicParameterExpression.withConstantDefault(dayRangesParameterName, Seq[String]())
    // Pulls the "value" field of the newest timezone snapshot, which anchors start-of-day and
    // range parsing to the device's local day.
    val timezone = SingleSnapshotExtractExpression(SnapshotExpression("timezone").asSingle.mostRecent.value, "value")

    // The window test is inclusive on both ends: date >= startOfDay + lower bound and upper bound
    // + startOfDay >= date. For a range "MON,08:00,17:00", a Monday 10:00 local sample gives 08:00
    // <= 10:00 <= 17:00 and passes. Only if that holds and count <= threshold does the inner And
    // fire.
    StatusTreeExpression(
      SelectTagsExpression(context.metaDao, Set(DeviceKey), True),
      StatusTreeExpression(
        SelectTimeSeriesExpression[Double](context.tsDao, Set("identity-awareness-users-actual", "current-datetime"), denseOnly = false),
        And(
          // only alert while the current time falls within one of the configured day ranges
          StatusTreeExpression(
            SelectSnapshotsExpression(context.snapshotsDao, Set("timezone")).single,
            And(
              GreaterThanOrEqual(date, PlusExpression(StartOfTheDayExpression(date, timezone), DayRangeParseExpression(date, timezone, dayRanges, upper = false))),
              GreaterThanOrEqual(PlusExpression(DayRangeParseExpression(date, timezone, dayRanges, upper = true), StartOfTheDayExpression(date, timezone)), date)
            )
          ).withSecondaryInfo(
            scopableStringFormatExpression("Actual value: %.0f, Threshold: %.0f", actualValue, threshold),
            EMPTY_STRING,
            "User Count"
          ).asCondition(),
          LesserThanOrEqual(actualValue, threshold)
        )
      ).withRootInfo(
        getHeadline(),
        scopableStringFormatExpression("The current Identity Awareness User Count is below acceptable levels during active hours. Generally, this indicates that the gateway's ability to communicate with the Active Directory is down and should be investigated."),
        ConditionalRemediationSteps("Please review the following article to determine the root cause behind the low count: http://downloads.checkpoint.com/dc/download.htm?ID=12625. Otherwise, contact your Check Point technical support provider. If the threshold is too sensitive, please request for the Daldatix threshold to be modified as necessary.")
      ).asCondition()
    ).withoutInfo()
  }
}
