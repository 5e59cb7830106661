/*
 * Checks each CPU core of a device against a usage threshold held over a configurable window. For
 * every device, the tree iterates the cpu-id tags that have a cpu-usage series. For each core, it
 * loads that series over the reviewed timeframe and fails the core when the minimum sample reaches
 * the threshold. Failing cores are listed under "CPUs with High Usage". The device-level condition
 * passes the configured core count to asCondition, so how many failing cores are needed is set by
 * a parameter.
 */
package com.daldatix.server.rules.library.core

import com.daldatix.apidata.time.TimeSpan
import com.daldatix.ruleengine.ScopeKey
import com.daldatix.ruleengine.Scope.ScopeValueHelper
import com.daldatix.server.common.ParameterValue
import com.daldatix.server.common.data.conditions.True
import com.daldatix.server.rules.config.expressions.DynamicParameterExpression
import com.daldatix.server.rules._
import com.daldatix.server.rules.library._
import com.daldatix.ruleengine.expressions._
import com.daldatix.ruleengine.expressions.conditions.GreaterThanOrEqual
import com.daldatix.ruleengine.expressions.data.{ SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression }
import com.daldatix.ruleengine.expressions.core.{ ConstantExpression, StatusTreeExpression }
import com.daldatix.ruleengine.expressions.math.MinExpression
import com.daldatix.ruleengine.expressions.scope.ScopableExpression
import com.daldatix.server.params.ParameterDefinition
import com.daldatix.server.params.ParameterDefinition.UIType
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

/**
 * Raises one device-level issue when enough CPU cores stay at or above the usage threshold for the
 * whole reviewed timeframe.
 */
case class HighPerCoreCpuUsageRule() extends PerDeviceRule with RuleHelper {
  private val highThresholdParameterName = "High_Threshold_of_CPU_Usage"
  /**
   * A double parameter with a default of 70.0, read back in expressionTree by its name.
   */
  private val highThresholdParameter = new ParameterDefinition(
    highThresholdParameterName,
    "",
    "High Threshold of CPU Usage",
    "What is the threshold for the CPU usage for which once it is crossed an issue will be triggered." +
      " The CPU usage must be above this threshold constantly for a certain time frame in order for a issue to be triggered.",
    UIType.DOUBLE,
    new ParameterValue(70.0))

  private val numOfCpusParameterName = "higher_than_threshold_cpues"
  /**
   * An integer parameter with a default of 1; its description embeds the threshold's friendly name
   * so the two labels stay in step.
   */
  private val numOfCpusParameter = new ParameterDefinition(
    numOfCpusParameterName,
    "",
    "Number of CPUs",
    s"""The number of CPUs with usage above the value set in "${highThresholdParameter.getFriendlyName}" before a issue is triggered.""",
    UIType.INTEGER,
    new ParameterValue(1))

  private val reviewedTimeframeParameterName = "reviewed_timeframe"
  /**
   * A timespan parameter with a default of 10 minutes; it sets how much cpu-usage history each
   * core's query loads.
   */
  private val reviewedTimeframeParameter = new ParameterDefinition(
    reviewedTimeframeParameterName,
    "",
    "Reviewed Timeframe",
    s"""The CPU usage must be above the value set in "${highThresholdParameter.getFriendlyName}" for this amount of time before a issue is triggered.""",
    UIType.TIMESPAN,
    TimeSpan.fromMinutes(10))

  /**
   * Error-level health check open to all device categories, registering all three parameters.
   */
  override val metadata = RuleMetadata.builder(
    name = "cross_vendor_high_per_core_cpu_usage",
    friendlyName = "High CPU Usage per Core",
    description = "daldatix will trigger an issue when the usage of specific CPU cores is high.",
    defaultSeverity = AlertSeverity.ERROR,
    categories = Set(RuleCategory.HealthChecks),
    deviceCategory = DeviceCategory.AllDevices)
    .configParameters(highThresholdParameter, numOfCpusParameter, reviewedTimeframeParameter)
    .build()

  override def expressionTree(context: RuleContext): StatusTreeExpression = {
    // Refers to the cpu-usage series that the per-core query loads within each core's scope.
    val usageHistory = TimeSeriesExpression[Double]("cpu-usage")

    // The minimum means every sample in the window must reach the threshold.
    val minimumUsage = MinExpression(usageHistory)

    // When no value is configured, this falls back to 70.0.
    val usageThreshold = DynamicParameterExpression.withConstantDefault[Double](
      parameterName = highThresholdParameter.getName,
      defaultValue = highThresholdParameter.getDefaultValue.asDouble()).noneable

    // This is inclusive. Samples of 72, 95 and 70 give a minimum of 70, which fails the core
    // against 70; a single 69 in the window clears it.
    val isUsageAboveThreshold = GreaterThanOrEqual(minimumUsage, usageThreshold)

    // The usage is rounded to a whole number, while the threshold prints as a double. For example,
    // a minimum of 92.6 against 70 gives "Cpu usage (93%) above threshold (70.0%)", followed by
    // the core's visible cpu-id.
    val cpuFailDescription = new ScopableExpression[String] {
      override def evalWithScope(time: Long, scope: Map[ScopeKey, Any]): String = {
        s"Cpu usage (${minimumUsage.eval(time).get.round}%) above threshold (${usageThreshold.eval(time).get}%) of ${scope.getVisible("cpu-id").get}"
      }

      override def args: Set[Expression[_]] = Set(minimumUsage, usageThreshold)
    }

    // Item title showing the core's visible cpu-id.
    val cpuFailHeadline = new ScopableExpression[String] {
      override def evalWithScope(time: Long, scope: Map[ScopeKey, Any]): String = {
        s"cpu ${scope.getVisible("cpu-id").get}"
      }

      // No expression arguments are declared, because only the scope is read.
      override def args: Set[Expression[_]] = Set()
    }

    // The reviewed timeframe parameter, defaulting to 10 minutes, becomes the history length of
    // the per-core query.
    val historyLength = DynamicParameterExpression.withConstantDefault(
      parameterName = reviewedTimeframeParameter.getName,
      defaultValue = reviewedTimeframeParameter.getDefaultValue.asTimeSpan())

    val tsQuery = SelectTimeSeriesExpression[Double](context.tsDao, Set("cpu-usage"), historyLength = historyLength, denseOnly = true)

    // This is the per-core check, and its secondary info names the failing core.
    val forTsCondition = StatusTreeExpression(tsQuery, isUsageAboveThreshold)
      .withSecondaryInfo(cpuFailHeadline, cpuFailDescription, "CPUs with High Usage")
      .asCondition()

    // Only cpu-id values that carry a cpu-usage series are iterated.
    val cpusQuery = SelectTagsExpression(context.tsDao, Set("cpu-id"), withTagsCondition("cpu-usage"))

    // With the default of 1, one hot core raises the issue; set to 2, a single hot core stays
    // silent.
    val minimumCpusWithIssue = DynamicParameterExpression.withConstantDefault[Int](
      parameterName = numOfCpusParameter.getName,
      defaultValue = numOfCpusParameter.getDefaultValue.asInteger())
    // The device fails only when the number of failing cores meets the configured count.
    val loopOnCpus = StatusTreeExpression(cpusQuery, forTsCondition)
      .withoutInfo()
      .asCondition(minimumCpusWithIssue)

    // Root over every device selected from the metadata tags, carrying the headline, description
    // and remediation.
    StatusTreeExpression(
      collection = SelectTagsExpression(context.metaDao, Set(DeviceKey), True),
      condition = loopOnCpus)
      .withRootInfo(
        headline = getHeadline(),
        description = ConstantExpression[String]("Some CPU cores are under high usage."),
        remediationInfo = ConditionalRemediationSteps("Determine the cause for the high CPU usage of the listed CPU cores."))
  }
}
