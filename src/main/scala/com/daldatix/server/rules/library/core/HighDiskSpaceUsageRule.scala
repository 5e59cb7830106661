/*
 * Checks each mount point of a Linux-based device for high disk usage. The tree nests three
 * levels: devices from the metadata tags, then each file-system tag that has a
 * disk-usage-percentage series, then that series itself. A mount fails when its averaged usage
 * reaches the configurable threshold and it is not one of the excluded special mounts. Each
 * failing mount is listed under "Problematic Mount Points" with its name and a
 * usage-versus-threshold line. The device-level issue carries the shared headline, description and
 * remediation.
 */
package com.daldatix.server.rules.library.core

import com.daldatix.ruleengine.Scope.{Scope, ScopeValueHelper}
import com.daldatix.ruleengine.expressions.{Expression, ExpressionHelper}
import com.daldatix.ruleengine.expressions.conditions.{And, ConditionHelper, GreaterThanOrEqual}
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data._
import com.daldatix.ruleengine.expressions.math.AverageExpression
import com.daldatix.ruleengine.expressions.scope.{ScopableExpression, ScopeValueExpression}
import com.daldatix.server.common.ParameterValue
import com.daldatix.server.common.data.conditions.True
import com.daldatix.server.params.ParameterDefinition
import com.daldatix.server.params.ParameterDefinition.UIType
import com.daldatix.server.rules._
import com.daldatix.server.rules.config.expressions.DynamicParameterExpression
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

import scala.language.reflectiveCalls

case class HighDiskSpaceUsageRule() extends PerDeviceRule with RuleHelper {
  /**
   * Only base text is given, so the same advice is shown whatever the device vendor.
   */
  private val remediation = ConditionalRemediationSteps(
    baseText = "Review the contents of the mount points to see what can be deleted or moved and attempt to identify whether there's a specific cause for this.")

  /**
   * Matched exactly against the file-system tag; mounts used for special purposes are skipped.
   */
  private val excludeDisks = Set("/dev", "/mnt/cdrom", "/proc", "/dev/shm")

  /**
   * Key under which the configured threshold is looked up in expressionTree, through getName.
   */
  private val highThresholdParameterName = "High_Threshold_of_Space_Usage"
  /**
   * A double-valued parameter defaulting to 80, meaning percent of the mount's capacity.
   */
  private val highThresholdParameter = new ParameterDefinition(
    highThresholdParameterName,
    "",
    "High Threshold of Space Usage",
    "What is the threshold for the mount point's disk usage for which once it is crossed an issue will be triggered.",
    UIType.DOUBLE,
    new ParameterValue(80d))

  /**
   * Error-level health check limited to Linux-based devices; it registers the threshold parameter
   * so it can be configured.
   */
  override val metadata = RuleMetadata.builder(
    "linux_high_disk_space_usage",
    "High disk space usage",
    "daldatix will trigger an issue when the disk usage of a mount point is high.",
    AlertSeverity.ERROR,
    Set(RuleCategory.HealthChecks),
    DeviceCategory.LinuxbasedDevices).configParameter(highThresholdParameter).build()

  override def expressionTree(context: RuleContext): StatusTreeExpression = {
    // Averages the disk-usage-percentage samples in the evaluation window, so one spike alone need
    // not trigger.
    val usagePercentage = new AverageExpression(TimeSeriesExpression[Double]("disk-usage-percentage"))

    // When no value is configured, this falls back to the definition's default of 80.
    val usagePercentageThreshold = DynamicParameterExpression.withConstantDefault[Double](
      highThresholdParameter.getName, highThresholdParameter.getDefaultValue.asDouble).noneable

    // The comparison is inclusive. For example, samples 70, 90 and 85 average 81.67, which is at
    // least 80, so the mount fails; an average of exactly 80.0 also fails.
    val isUsagePercentageAboveThreshold = GreaterThanOrEqual(usagePercentage, usagePercentageThreshold)

    // filter disks which are mounted for special purposes
    val shouldCheckDisk = ConditionHelper(ScopeValueExpression("file-system").visible().isIn(excludeDisks)).not

    // Both sides must hold, so a "/proc" mount at 95% is still not reported.
    val isDiskWithIssue = new And(isUsagePercentageAboveThreshold, shouldCheckDisk)

    // Builds the per-mount description at the same evaluation time as the condition, with two
    // decimals. For example, 81.666 against 80 gives "Storage usage (81.67%) above threshold
    // (80.00%)".
    val mountSpaceFailDescription = new ScopableExpression[String] {
      override protected def evalWithScope(time: Long, scope: Scope): String =
        "Storage usage (" + "%.2f".format(usagePercentage.eval(time).get) + "%) above threshold (" +
          "%.2f".format(usagePercentageThreshold.eval(time).get) + "%)"

      // Declares the two expressions this text evaluates, so the engine knows what it depends on.
      override def args: Set[Expression[_]] = Set(usagePercentage, usagePercentageThreshold)
    }

    // for each device, for each mount point, check disk usage. report any problematic mount points
    StatusTreeExpression(
      SelectTagsExpression(context.metaDao, Set(DeviceKey), True),
      StatusTreeExpression(
        SelectTagsExpression(context.tsDao, Set("file-system"), withTagsCondition("disk-usage-percentage")),
        StatusTreeExpression(
          SelectTimeSeriesExpression[Double](context.tsDao, Set("disk-usage-percentage"), denseOnly = true),
          isDiskWithIssue).withSecondaryInfo(scopableStringFormatExpression("${scope(\"file-system\")}"),
          mountSpaceFailDescription, "Problematic Mount Points").asCondition()).withoutInfo().asCondition()
    ).withRootInfo(getHeadline(),
      new ConstantExpression[String]("Some mounts/drives have reached a high level of storage use. This may result in system failure in the near future."),
      remediation)
  }
}
