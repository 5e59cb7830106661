/*
 * Raises a warning for a device when its reported geolocation database version timestamp is older
 * than a configurable age. The metadata registers one timespan parameter, defaulting to 90 days.
 * expressionTree builds a nested status tree over devices, then each database tag, then the
 * version time series, and compares the series against now minus that parameter. Databases that
 * match are listed as secondary info under a fixed headline, description and remediation text.
 */
package com.daldatix.server.rules.library.core

import com.daldatix.apidata.time.TimeSpan
import com.daldatix.ruleengine.expressions.conditions.LesserThan
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.{SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.ruleengine.expressions.math.MinusExpression
import com.daldatix.ruleengine.expressions.utility.NowExpression
import com.daldatix.ruleengine.expressions.OptionalDoubleExpressionExtensions
import com.daldatix.server.common.data.conditions.True
import com.daldatix.server.params.ParameterDefinition
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.rules.{DeviceCategory, DeviceKey, RuleCategory, RuleContext, RuleMetadata, timeIntervalNumeric}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

case class GeoIPDatabaseTooOldRule() extends PerDeviceRule with RuleHelper {

  /**
   * Passed as the first argument of the parameter definition below, so this string identifies the
   * age threshold parameter.
   */
  private[library] val highThresholdParameterName = "Ahead_Alerting_Threshold"

  /**
   * A timespan parameter with a 90-day default; expressionTree reads it through
   * getParameterTimeSpanForTimeSeries.
   */
  private val highThresholdParameter = new ParameterDefinition(
    highThresholdParameterName,
    "",
    "Age Threshold",
    "How long since the last IP geolocation database's update should daldatix trigger an issue.",
    ParameterDefinition.UIType.TIMESPAN,
    TimeSpan.fromDays(90))

  /**
   * configParameter attaches the threshold to the metadata, so the age limit is configurable per
   * rule while severity defaults to WARN.
   */
  override val metadata = RuleMetadata.builder(
    name = "f5_geo_ip_database_stale",
    friendlyName = "IP geolocation database not up to date",
    description = "daldatix will trigger an issue when the IP geolocation database hasn't been updated in a while.",
    defaultSeverity = AlertSeverity.WARN,
    categories = Set(RuleCategory.VendorBestPractices),
    deviceCategory = DeviceCategory.F5Devices).configParameter(highThresholdParameter).build()

  /**
   * For example, with the default 90 days and now at day 200 since the epoch, a last version of
   * day 100 gives 100 < 110 and is reported, while day 120 is not.
   */
  override def expressionTree(context: RuleContext): StatusTreeExpression = {
    // The database version is reported as a timestamp in seconds
    val actualValue = TimeSeriesExpression[Double]("geoip-database-version").last.toTimeSpan(TimeSpan.TimePeriod.SECOND)

    // Devices are scoped from metaDao and databases from tsDao; the middle level uses withoutInfo
    // so only the innermost node lists the affected databases.
    StatusTreeExpression(
      SelectTagsExpression(context.metaDao, Set(DeviceKey), True),

      // Per database: issue when its last update is older than now minus the threshold
      StatusTreeExpression(
        SelectTagsExpression(context.tsDao, Set("database"), True),

        StatusTreeExpression(
          SelectTimeSeriesExpression[Double](context.tsDao, Set("geoip-database-version"), denseOnly = false),
          LesserThan(actualValue, MinusExpression[TimeSpan](new NowExpression(), getParameterTimeSpanForTimeSeries(highThresholdParameter)))
        ).withSecondaryInfo(
          scopableStringFormatExpression("${scope(\"database\")}"),
          scopableStringFormatExpression("Hasn't been updated since %s", timeSpanToDateExpression(actualValue)),
          title = "Affected Databases"
        ).asCondition()
      ).withoutInfo().asCondition()
    ).withRootInfo(getHeadline(),
      ConstantExpression("One or more IP geolocation databases haven't been updated in a while. This may result in service disruption if these databases are relied upon."),
      ConditionalRemediationSteps(
        "This data is not automatically updated and requires manual updates using packages from download.f5.com. Follow https://support.f5.com/csp/#/article/K11176"
      ))
  }
}
