/*
 * Defines a per-device health-check rule for Linux-based devices that raises a warning when the
 * latest zombie-process count reaches a configurable threshold. The outer status tree selects
 * devices by device key. For each device, the inner tree selects the "tasks-zombies" series and
 * compares its last value with the threshold. The inner tree carries the headline, message and
 * remediation text and is turned into a condition for the outer tree. The metadata asks for
 * evaluation every ten minutes.
 */
package com.daldatix.server.rules.library.core

import com.daldatix.apidata.time.TimeSpan
import com.daldatix.ruleengine.expressions.conditions.GreaterThanOrEqual
import com.daldatix.ruleengine.expressions.core.StatusTreeExpression
import com.daldatix.ruleengine.expressions.data.{SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.server.common.data.conditions.True
import com.daldatix.server.params.ParameterDefinition
import com.daldatix.server.params.ParameterDefinition.UIType
import com.daldatix.server.rules.{DeviceCategory, DeviceKey, RuleCategory, RuleContext, RuleMetadata}
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

case class HighZombieCountRule() extends PerDeviceRule with RuleHelper {
  /**
   * Package-private so other library code can refer to this parameter by the same name.
   */
  private[library] val highThresholdParameterName = "High_Threshold_of_Zombie_Count"

  private val highThresholdParameter = new ParameterDefinition(highThresholdParameterName, "",
    "High Threshold of Zombie Process Count",
    "The threshold for the number of zombie processes, which once it is crossed an issue will be triggered.",
    UIType.DOUBLE, 20.0)

  override val metadata: RuleMetadata = RuleMetadata.builder(HighZombieCountRule.NAME,
    "High number of zombie processes",
    "daldatix will trigger an issue when there are too many zombie processes.",
    AlertSeverity.WARN,
    Set(RuleCategory.HealthChecks),
    DeviceCategory.LinuxbasedDevices)
    .interval(TimeSpan.fromMinutes(10))
    .configParameter(highThresholdParameter)
    .build()

  override def expressionTree(context: RuleContext): StatusTreeExpression = {
    // Takes the most recent sample; the same expression feeds both the comparison and the message,
    // so the reported number is the one that was tested.
    val actualValue = TimeSeriesExpression[Double]("tasks-zombies").last
    val threshold = getParameterDouble(highThresholdParameter)

    // The outer tree carries no info of its own; the headline and text live on the inner
    // per-series tree.
    StatusTreeExpression(
      SelectTagsExpression(context.metaDao, Set(DeviceKey), True),
      StatusTreeExpression(
        SelectTimeSeriesExpression[Double](context.tsDao, Set("tasks-zombies"), denseOnly = false),
        GreaterThanOrEqual(actualValue, threshold)
      )(logger).withRootInfo(
        getHeadline,
        scopableStringFormatExpression("The number of zombie processes is %.0f, above the threshold of %.0f.", actualValue, threshold),
        ConditionalRemediationSteps(
          "Review the list of processes on the device to determine the possible root cause. " +
            "To identify what zombie processes are running, you may run the following command: ps -ef | grep defunct\n" +
            "If a parent process on your system keeps creating zombies, you may need to file a support ticket with the associated software vendor."
        )
      ).asCondition()
    )(logger).withoutInfo()
  }
}

object HighZombieCountRule {
  /**
   * Kept in the companion so the metadata and other library code share one rule name.
   */
  private[library] val NAME = "high_zombie_tasks_count"
}
