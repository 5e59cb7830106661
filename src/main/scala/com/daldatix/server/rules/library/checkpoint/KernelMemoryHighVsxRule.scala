/*
 * Raises a per-device alert for Check Point VSX firewalls when the average kernel memory usage of
 * a virtual system reaches a configurable threshold. The expression tree is nested in three
 * levels: devices selected by device key from the metadata store, then virtual systems grouped by
 * their vs.id and vs.name tags in the time-series store, then each system's dense
 * kernel-memory-usage series. The innermost comparison is turned into a condition for each
 * enclosing level, and the root attaches a headline, summary and remediation text.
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
import com.daldatix.ruleengine.expressions.math.AverageExpression

case class KernelMemoryHighVsxRule() extends PerDeviceRule with RuleHelper {

  private[library] val highThresholdParameterName = "High_Threshold_of_Kernel_Memory_usage"
  /**
   * The default of 80.0 is read as a double, and the comparison is greater-or-equal, so an average
   * of exactly 80 already alerts.
   */
  private val highThresholdParameter = new ParameterDefinition(highThresholdParameterName, "", "High Threshold of Kernel Memory Usage", "What is the threshold for the kernel memory usage for which once it is crossed an alert will be issued.", UIType.DOUBLE, 80.0)

  override val metadata = RuleMetadata.builder(
    name = KernelMemoryHighVsxRule.NAME,
    friendlyName = "VSX Firewall kernel memory usage high",
    description = "Check Point firewalls have a memory segment dedicated to the kernel. If the kernel memory is nearing its limit, an alert will be issued.",
    defaultSeverity = AlertSeverity.ERROR,
    categories = Set(RuleCategory.HealthChecks),
    deviceCategory = DeviceCategory.CheckPointFirewallsVSX).configParameter(highThresholdParameter).build()

  override def expressionTree(context: RuleContext) = {
    // The same average expression feeds both the comparison and the detail message, so the text
    // shows the exact value that was tested.
    val inUseValue = new AverageExpression(new TimeSeriesExpression[Double]("kernel-memory-usage"))

    val thresholdValue = getParameterDouble(highThresholdParameter)

    StatusTreeExpression(
      SelectTagsExpression(context.metaDao, Set(DeviceKey), True),
      StatusTreeExpression(
        SelectTagsExpression(context.tsDao, Set("vs.id", "vs.name"), True),
        StatusTreeExpression(
          SelectTimeSeriesExpression[Double](context.tsDao, Set("kernel-memory-usage"), denseOnly = true),
          GreaterThanOrEqual(inUseValue, thresholdValue)
        ).withSecondaryInfo(
          scopableStringFormatExpression("${scope(\"vs.name\")} (${scope(\"vs.id\")})"),
          scopableStringFormatExpression("The firewall kernel memory in use is %.0f%% where the threshold is %.0f%%.", inUseValue, thresholdValue),
          "Affected VS's"
        ).asCondition()
      ).withoutInfo().asCondition()
    ).withRootInfo(
        getHeadline(),
        ConstantExpression("The firewall kernel memory is high for some VS's. See the list below."),
        ConditionalRemediationSteps("Determine why the firewall kernel memory is high and resolve the issue."))
  }
}

object KernelMemoryHighVsxRule {
  /**
   * Serves as the rule's metadata name and is visible only within the checkpoint package.
   */
  private[checkpoint] val NAME = "chkp_firewall_kernel_memory_vsx"
}
