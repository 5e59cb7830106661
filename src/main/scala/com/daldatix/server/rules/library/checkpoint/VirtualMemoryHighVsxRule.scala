/*
 * Defines an alert rule for Check Point VSX firewalls that flags each virtual system whose
 * averaged "virtual-memory-usage" series reaches a configurable percentage threshold. The
 * expression tree nests three selections: devices by DeviceKey from metadata, then vs.id/vs.name
 * tag pairs from time series, then the dense usage series tested against the threshold. Matches
 * are listed under one root headline with remediation text.
 */
package com.daldatix.server.rules.library.checkpoint

import com.daldatix.ruleengine.expressions.conditions.GreaterThanOrEqual
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.{SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.ruleengine.expressions.math.AverageExpression
import com.daldatix.server.common.data.conditions.True
import com.daldatix.server.params.ParameterDefinition
import com.daldatix.server.params.ParameterDefinition.UIType
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.rules.{DeviceCategory, DeviceKey, RuleCategory, RuleContext, RuleMetadata}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

case class VirtualMemoryHighVsxRule() extends PerDeviceRule with RuleHelper {
  private[library] val highThresholdParameterName = "High_Threshold_of_Virtual_Memory_usage"

  /**
   * Default 80.0; because the test is GreaterThanOrEqual, an average of exactly 80 already alerts.
   */
  private val highThresholdParameter = new ParameterDefinition(
    highThresholdParameterName,
    "",
    "High Threshold of Virtual Memory Usage",
    "What is the threshold for the virtual memory usage for which once it is crossed an alert will be issued.",
    UIType.DOUBLE,
    80.0d)

  override val metadata = RuleMetadata.builder(
    name = VirtualMemoryHighVsxRule.NAME,
    friendlyName = "Firewall virtual memory usage high",
    description = "Check Point firewalls running VSX have a memory segment called \"virtual\". If the virtual memory is nearing its limit, an alert will be issued.",
    defaultSeverity = AlertSeverity.ERROR,
    categories = Set(RuleCategory.HealthChecks),
    deviceCategory = DeviceCategory.CheckPointFirewallsVSX).configParameter(highThresholdParameter).build()

  override def expressionTree(context: RuleContext) = {
    // The same expression feeds both the comparison and the description, so the reported
    // percentage is the value that was tested.
    val inUseValue = new AverageExpression(new TimeSeriesExpression[Double]("virtual-memory-usage"))

    val thresholdValue = getParameterDouble(highThresholdParameter)

    // Innermost level, evaluated per VS scope; the headline reads vs.name and vs.id from that
    // scope, and with an average of 85.4 against 80 the description prints "85% where the
    // threshold is 80%", since %.0f rounds.
    val condition =
      StatusTreeExpression(
        new SelectTimeSeriesExpression[Double](context.tsDao, Set("virtual-memory-usage"), denseOnly = true),
        GreaterThanOrEqual(inUseValue, thresholdValue))
        .withSecondaryInfo(
          headline = scopableStringFormatExpression("${scope(\"vs.name\")} (${scope(\"vs.id\")})"),
          description = scopableStringFormatExpression(
            "The firewall virtual memory in use is %.0f%% where the threshold is %.0f%%.",
            inUseValue, thresholdValue),
          title = "Affected VS's")

    // The middle level drops its own info via withoutInfo, so only per-VS entries appear under the
    // root headline.
    StatusTreeExpression(
      new SelectTagsExpression(context.metaDao, Set(DeviceKey), True),
      StatusTreeExpression(
        new SelectTagsExpression(context.tsDao, Set("vs.id", "vs.name"), True),
        condition.asCondition()).withoutInfo().asCondition())
      .withRootInfo(
        getHeadline,
        ConstantExpression("The firewall virtual memory is high for some VS's. See the list below."),
        ConditionalRemediationSteps("Determine why the firewall virtual memory is high and resolve the issue."))
  }
}

object VirtualMemoryHighVsxRule {
  /**
   * Package-visible so it can be referenced as the rule's metadata name.
   */
  private[checkpoint] val NAME = "chkp_firewall_virtual_memory_vsx"
}
