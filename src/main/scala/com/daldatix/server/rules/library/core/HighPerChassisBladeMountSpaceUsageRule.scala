/*
 * Raises an alert when the average disk-usage percentage of a mount point on a chassis blade
 * reaches a configurable threshold. expressionTree nests three selections: device metadata
 * filtered by model, then the chassis, blade and file-system tag combinations, then the dense
 * disk-usage-percentage series. Each series is tested against the threshold, with a set of special
 * mount points left out. Failing mount points are reported with per-mount headline and description
 * text under one root message and remediation.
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
import com.daldatix.server.common.data.conditions.{Equals, True}
import com.daldatix.server.params.ParameterDefinition
import com.daldatix.server.params.ParameterDefinition.UIType
import com.daldatix.server.rules._
import com.daldatix.server.rules.config.expressions.DynamicParameterExpression
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

import scala.language.reflectiveCalls

/**
 * Takes no constructor arguments, so each instance holds the same fixed metadata, parameter and
 * remediation text.
 */
case class HighPerChassisBladeMountSpaceUsageRule() extends PerDeviceRule {
  /**
   * Pairs the general advice in baseText with numbered steps that apply only when the matching
   * vendor condition holds.
   */
  private val remediation = ConditionalRemediationSteps(
    baseText = "Review the contents of the mount points to see what can be deleted or moved and attempt to identify whether there's a specific cause for this.",
    (RemediationStepCondition.VENDOR_CISCO,
      """|1. Run the "show system internal flash" NX-OS command to display the file system utilization (the output is similar to df -hT included in the memory alerts log)
         |Note: When reviewing this output, the value of "none" in the Filesystem column means that it is a tmpfs type, so the files exist in RAM only.
         |3. Determine what types of files are filling the partition and where they came from (cores/debugs/etc).
         |4. Delete the files to reduce disk utilization, but you should try to determine what type of files are taking up the space and what process left them in tmpfs.
         |5. Use the next commands to further troubleshoot the issue:
         | a. "show system internal dir <full directory path>" command lists all the files and sizes for the specified path (hidden command)
         | b. "filesys delete <full file path>" command deletes a specific file (hidden command)
         |Note: Use caution when using this command. You cannot recover a deleted file.""".stripMargin),
    (RemediationStepCondition.VENDOR_JUNIPER,
      """|1. Clean all unused files (request system storage disconnect) routinely.
         |2. Remove the debug files after debug is done.
         |3. Configure sending logs to remote log servers.
         |4. Review the following article on Juniper tech support site: <a target="_blank" href="https://www.juniper.net/documentation/en_US/junos/topics/reference/command-summary/show-system-storage-partitions.html">Operational Commands: show system storage partitions (View SRX Series).</a>.
         |5. If the problem persists, contact the Juniper Networks Technical Assistance Center (JTAC).""".stripMargin)
  )
  /**
   * Mount points in this set are never checked, because shouldCheckDisk negates membership.
   */
  private val excludeDisks = Set("/dev", "/mnt/cdrom", "/proc", "/dev/shm", "/dev/shm")

  /**
    * The threshold of the mount space for this rule to be triggered.
    */
  private val highThresholdParameterName = "High_Threshold_of_Space_Usage"
  /**
   * The threshold is a double percentage with a default of 80; expressionTree reads its default
   * through getDefaultValue.
   */
  private val highThresholdParameter = new ParameterDefinition(
    highThresholdParameterName,
    "",
    "High Threshold of Space Usage",
    "What is the threshold for the mount point's disk usage for which once it is crossed an issue will be triggered.",
    UIType.DOUBLE,
    new ParameterValue(80d))

  /**
   * Registers highThresholdParameter as a config parameter, so its name is the key
   * DynamicParameterExpression resolves at evaluation time.
   */
  override val metadata = RuleMetadata.builder(
    "high_per_chassis_blade_mount_space",
    "High Mount Space per Chassis and Blade",
    "Alert when Disk usage is high",
    AlertSeverity.ERROR,
    Set(RuleCategory.VendorBestPractices),
    DeviceCategory.AllDevices).configParameter(highThresholdParameter).build()

  /**
   * Builds the tree in its parts: value, threshold, condition and text.
   */
  override def expressionTree(context: RuleContext): StatusTreeExpression = {
    // Averages the usage series over the evaluated window, so one short spike counts less than
    // sustained usage.
    val usagePercentage = new AverageExpression(TimeSeriesExpression[Double]("disk-usage-percentage"))

    // Resolves the configured threshold under the parameter's name and uses the constant 80 when
    // no value is configured.
    val usagePercentageThreshold = DynamicParameterExpression.withConstantDefault[Double](
      highThresholdParameter.getName, highThresholdParameter.getDefaultValue.asDouble).noneable

    // The comparison is inclusive, so average usage of exactly 80.0 against the default threshold
    // already counts as an issue.
    val isUsagePercentageAboveThreshold = GreaterThanOrEqual(usagePercentage, usagePercentageThreshold)

    // filter disks which are mounted for special purposes
    val shouldCheckDisk = ConditionHelper(ScopeValueExpression("file-system").visible().isIn(excludeDisks)).not

    // A mount is flagged only if its usage is high and it is not in excludeDisks, so a full
    // "/proc" never alerts.
    val isDiskWithIssue = new And(isUsagePercentageAboveThreshold, shouldCheckDisk)

    // Relies on the tag selection to place Chassis, Blade and file-system in scope. For example,
    // average 85.5 and threshold 80 produce "Storage usage (85.50%) above threshold (80.00%) for
    // chassis: ..." with the tag values appended.
    val mountSpaceFailDescription = new ScopableExpression[String] {
      override protected def evalWithScope(time: Long, scope: Scope): String =
        "Storage usage (" + "%.2f".format(usagePercentage.eval(time).get) + "%) above threshold (" +
          "%.2f".format(usagePercentageThreshold.eval(time).get) + "%) " +
          "for chassis: " + scope.getVisible("Chassis").get +
          ", blade: " + scope.getVisible("Blade").get +
          ", mount point: " + scope.getVisible("file-system").get

      // Declares the two expressions it evaluates, so they are evaluated under the same scope as
      // this text.
      override def args: Set[Expression[_]] = Set(usagePercentage, usagePercentageThreshold)
    }

    // Names only the mount's location, with no numbers, so its arguments are empty.
    val mountSpaceFailHeadline = new ScopableExpression[String] {
      override protected def evalWithScope(time: Long, scope: Scope): String =
        "chassis: " + scope.getVisible("Chassis").get +
          ", blade: " + scope.getVisible("Blade").get +
          ", mount point: " + scope.getVisible("file-system").get

      // Reads only scope values and evaluates no sub-expressions.
      override def args: Set[Expression[_]] = Set()
    }

    // for each device, for each mount point, check disk usage. report any problematic mount points
    val highMountSpacePerDevicePerDiskLogic = StatusTreeExpression(
      SelectTagsExpression(context.tsDao, Set("Chassis", "Blade", "file-system"), True),
      StatusTreeExpression(
        SelectTimeSeriesExpression[Double](context.tsDao, Set("disk-usage-percentage"), denseOnly = true),
        isDiskWithIssue).withSecondaryInfo(mountSpaceFailHeadline,
        mountSpaceFailDescription, "Problematic Mount Points").asCondition()).withoutInfo().asCondition()

    // Only devices whose model tag equals the fixed value are inspected. Under each one, every
    // chassis, blade and mount combination gets its own status, and only this outermost level
    // carries the root message and remediation.
    StatusTreeExpression(
      SelectTagsExpression(context.metaDao, Set(DeviceKey), new Equals("model", "CheckPoint61k")),
      highMountSpacePerDevicePerDiskLogic).withRootInfo(new ConstantExpression[String]("High storage usage has been measured"),
      new ConstantExpression[String]("Some mounts/drives have reached a high level of storage use. This may result in system failure in the near future."),
      remediation)
  }
}
