/*
 * Raises an issue for each non-VSX Check Point firewall whose latest concurrent connection count
 * has reached a configurable percentage of its latest connection limit. Devices come from the
 * metadata store, minus those tagged vsx=true. Each device's two series come from the time-series
 * store and feed one comparison. The message, headline and remediation sit on the per-device
 * series tree, and the outer device tree is built withoutInfo.
 */
package com.daldatix.server.rules.library.checkpoint

import com.daldatix.server.common.data.conditions.Equals
import com.daldatix.server.params.ParameterDefinition
import com.daldatix.server.params.ParameterDefinition.UIType
import com.daldatix.server.rules.{DeviceCategory, DeviceKey, RuleCategory, RuleContext, RuleMetadata}
import com.daldatix.server.rules.library._
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

import com.daldatix.ruleengine.expressions.conditions.GreaterThanOrEqual
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.{SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.ruleengine.expressions.math.{DivExpression, TimesExpression}

case class ConcurrentConnectionsUsageNoVsxRule() extends PerDeviceRule with RuleHelper {

  /**
   * Same string as the VSX variant's parameter name. It is package-private so other library code
   * can refer to it.
   */
  private[library] val highThresholdParameterName = "High_Threshold_of_Concurrent_Connections_usage"
  /**
   * A percentage of the connections limit: usage >= limit * threshold / 100 alerts.
   */
  private val highThresholdParameter = new ParameterDefinition(highThresholdParameterName, "", "High Threshold of Concurrent Connections Usage", "What is the threshold for the concurrent connections usage, in percent of the limit, for which once it is crossed an alert will be issued.", UIType.DOUBLE, 80.0)

  /**
   * configParameter attaches the threshold definition that the tree reads back through
   * getParameterDouble.
   */
  override val metadata = RuleMetadata.builder(
    name = "chkp_concurrent_connections_usage_no_vsx",
    friendlyName = "Firewall concurrent connections nearing limit",
    description = "Check Point firewalls have a limit on the number of concurrent connections. If the number of concurrent connections is nearing its limit, an alert will be issued.",
    defaultSeverity = AlertSeverity.ERROR,
    categories = Set(RuleCategory.HealthChecks),
    deviceCategory = DeviceCategory.CheckPointFirewallsNonVSX).configParameter(highThresholdParameter).build()

  /**
   * Example: with a limit of 100000 and the default threshold 80.0, DivExpression gives 0.8 and
   * the bound is 80000. So 80000 connections in use fire and 79999 do not.
   */
  override def expressionTree(context: RuleContext) = {
    // Only the most recent sample of each series is compared.
    val inUseValue = TimeSeriesExpression[Double]("concurrent-connections").last
    // The %.0f in the message rounds both values to whole numbers.
    val limitValue = TimeSeriesExpression[Double]("concurrent-connections-limit").last

    // Devices tagged vsx=true are left out here; the VSX variant covers them per VS.
    StatusTreeExpression(
      SelectTagsExpression(context.metaDao, Set(DeviceKey), !new Equals("vsx", "true")),
      StatusTreeExpression(
        SelectTimeSeriesExpression[Double](context.tsDao, Set("concurrent-connections", "concurrent-connections-limit"), denseOnly = false),
        GreaterThanOrEqual(inUseValue, TimesExpression(limitValue, DivExpression(getParameterDouble(highThresholdParameter), ConstantExpression(Some(100.0)))))
      ).withRootInfo(
        getHeadline(),
        scopableStringFormatExpression("There are %.0f concurrent connections in use where the limit is %.0f.", inUseValue, limitValue),
        ConditionalRemediationSteps("Determine why the number of concurrent connections is high, and consider raising the connections limit.")
      ).asCondition()
    ).withoutInfo()
  }
}
