/*
 * Raises one device-level issue listing each VS whose latest concurrent connection count has
 * reached a configurable percentage of that VS's latest limit. The tree nests three selections:
 * devices from the metadata store with no tag filter, each VS by its vs.id and vs.name tags, and
 * the VS's two series, where the comparison runs. Per-VS lines under Affected VS's show the name,
 * id and rounded counts. The headline, explanation and remediation are on the root.
 */
package com.daldatix.server.rules.library.checkpoint

import com.daldatix.server.common.data.conditions.True
import com.daldatix.server.params.ParameterDefinition
import com.daldatix.server.params.ParameterDefinition.UIType
import com.daldatix.server.rules.{DeviceCategory, DeviceKey, RuleCategory, RuleContext, RuleMetadata}
import com.daldatix.server.rules.library._
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

import com.daldatix.ruleengine.expressions.conditions.GreaterThanOrEqual
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.{SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.ruleengine.expressions.math.{DivExpression, TimesExpression}

case class ConcurrentConnectionsUsageVsxRule() extends PerDeviceRule with RuleHelper {

  /**
   * Same name string as in the non-VSX rule.
   */
  private[library] val highThresholdParameterName = "High_Threshold_of_Concurrent_Connections_usage"
  /**
   * A percentage of the connections limit: usage >= limit * threshold / 100 alerts.
   */
  private val highThresholdParameter = new ParameterDefinition(highThresholdParameterName, "", "High Threshold of Concurrent Connections Usage", "What is the threshold for the concurrent connections usage, in percent of the limit, for which once it is crossed an alert will be issued.", UIType.DOUBLE, 80.0)

  /**
   * Attaches the threshold parameter that the tree reads back through getParameterDouble.
   */
  override val metadata = RuleMetadata.builder(
    name = "chkp_concurrent_connections_usage_vsx",
    friendlyName = "VSX Firewall concurrent connections nearing limit",
    description = "Each VS of a Check Point firewall has a limit on the number of concurrent connections. If the number of concurrent connections of a VS is nearing its limit, an alert will be issued.",
    defaultSeverity = AlertSeverity.ERROR,
    categories = Set(RuleCategory.HealthChecks),
    deviceCategory = DeviceCategory.CheckPointFirewallsVSX).configParameter(highThresholdParameter).build()

  /**
   * Unlike the non-VSX variant, devices are not filtered on the vsx tag here. The root info is on
   * the device tree rather than on the series tree.
   */
  override def expressionTree(context: RuleContext) = {
    // Only the most recent sample of each series is compared.
    val inUseValue = TimeSeriesExpression[Double]("concurrent-connections").last
    // Example: a VS limit of 15000 with threshold 80.0 gives a bound of 12000. With 12500 in use
    // the VS fires and is listed as "vs1 (1)" with "12500 concurrent connections in use vs a limit
    // of 15000."
    val limitValue = TimeSeriesExpression[Double]("concurrent-connections-limit").last

    // Three levels: each device, then each VS, then that VS's connections and limit series.
    StatusTreeExpression(
      SelectTagsExpression(context.metaDao, Set(DeviceKey), True),
      StatusTreeExpression(
        SelectTagsExpression(context.tsDao, Set("vs.id", "vs.name"), True),
        StatusTreeExpression(
          SelectTimeSeriesExpression[Double](context.tsDao, Set("concurrent-connections", "concurrent-connections-limit"), denseOnly = false),
          GreaterThanOrEqual(inUseValue, TimesExpression(limitValue, DivExpression(getParameterDouble(highThresholdParameter), ConstantExpression(Some(100.0)))))
        ).withSecondaryInfo(
          scopableStringFormatExpression("${scope(\"vs.name\")} (${scope(\"vs.id\")})"),
          scopableStringFormatExpression("%.0f concurrent connections in use vs a limit of %.0f.", inUseValue, limitValue),
          "Affected VS's"
        ).asCondition()
      ).withoutInfo().asCondition()
    ).withRootInfo(
      getHeadline(),
      ConstantExpression("The number of concurrent connections is nearing the limit for some VS's. See the list below."),
      ConditionalRemediationSteps("Determine why the number of concurrent connections is high, and consider raising the connections limit of the affected VS's."))
  }
}
