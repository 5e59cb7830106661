/*
 * Raises an issue for each non-VSX Check Point firewall whose average kernel memory usage over its
 * selected samples reaches a configurable threshold. Devices come from the metadata store, minus
 * those tagged vsx=true. Each device's kernel-memory series is selected with denseOnly = true and
 * averaged before the comparison. The threshold is compared to the average as it stands, with no
 * division by 100, and the message prints both values as whole percentages.
 */
package com.daldatix.server.rules.library.checkpoint

import com.daldatix.server.common.data.conditions.Equals
import com.daldatix.server.params.ParameterDefinition
import com.daldatix.server.params.ParameterDefinition.UIType
import com.daldatix.server.rules.{DeviceCategory, DeviceKey, RuleCategory, RuleContext, RuleMetadata}
import com.daldatix.server.rules.library._
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

import com.daldatix.ruleengine.expressions.conditions.GreaterThanOrEqual
import com.daldatix.ruleengine.expressions.core.StatusTreeExpression
import com.daldatix.ruleengine.expressions.data.{SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.ruleengine.expressions.math.AverageExpression

case class KernelMemoryHighNoVsxRule() extends PerDeviceRule with RuleHelper {

  private[library] val highThresholdParameterName = "High_Threshold_of_Kernel_Memory_usage"
  /**
   * Default 80.0, in the same units as the kernel-memory-usage samples.
   */
  private val highThresholdParameter = new ParameterDefinition(highThresholdParameterName, "", "High Threshold of Kernel Memory Usage", "What is the threshold for the kernel memory usage for which once it is crossed an alert will be issued.", UIType.DOUBLE, 80.0)

  override val metadata = RuleMetadata.builder(
    name = KernelMemoryHighNoVsxRule.NAME,
    friendlyName = "Firewall kernel memory usage high",
    description = "Check Point firewalls have a memory segment dedicated to the kernel. If the kernel memory is nearing its limit, an alert will be issued.",
    defaultSeverity = AlertSeverity.ERROR,
    categories = Set(RuleCategory.HealthChecks),
    deviceCategory = DeviceCategory.CheckPointFirewallsNonVSX).configParameter(highThresholdParameter).build()

  /**
   * Example: samples of 70, 85 and 90 average to about 81.67, which is at least 80.0. So the
   * device fires and the message shows 82% against 80%.
   */
  override def expressionTree(context: RuleContext) = {
    // The average of the series samples is compared, as in the VSX variant.
    val inUseValue = new AverageExpression(new TimeSeriesExpression[Double]("kernel-memory-usage"))

    // Read once and used in both the comparison and the message.
    val thresholdValue = getParameterDouble(highThresholdParameter)

    // Devices tagged vsx=true are left out here; the VSX variant covers them per VS.
    StatusTreeExpression(
      SelectTagsExpression(context.metaDao, Set(DeviceKey), !new Equals("vsx", "true")),
      StatusTreeExpression(
        SelectTimeSeriesExpression[Double](context.tsDao, Set("kernel-memory-usage"), denseOnly = true),
        GreaterThanOrEqual(inUseValue, thresholdValue)
      ).withRootInfo(
        getHeadline(),
        scopableStringFormatExpression("The firewall kernel memory in use is %.0f%% where the threshold is %.0f%%.", inUseValue, thresholdValue),
        ConditionalRemediationSteps("Determine why the firewall kernel memory is high and resolve the issue.")
      ).asCondition()
    ).withoutInfo()
  }
}

object KernelMemoryHighNoVsxRule {
  /**
   * Package-private so other checkpoint code can refer to this rule by name.
   */
  private[checkpoint] val NAME = "chkp_firewall_kernel_memory_no_vsx"
}
