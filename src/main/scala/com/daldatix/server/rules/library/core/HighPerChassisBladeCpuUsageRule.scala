/*
 * Builds a health-check rule that flags devices whose selected CPUs stay at or above a usage
 * threshold for a whole time window. Devices are chosen from metadata by a fixed model tag. For
 * each device, every Blade/Chassis/cpu-id tag combination is visited, and its dense cpu-usage
 * series over the reviewed timeframe is loaded. A CPU fails when the minimum of that series
 * reaches the threshold. The three configurable parameters (threshold, CPU count, timeframe) are
 * registered in the metadata and read back in the expression tree, each falling back to its
 * declared default.
 */
package com.daldatix.server.rules.library.core

import com.daldatix.apidata.time.TimeSpan
import com.daldatix.ruleengine.ScopeKey
import com.daldatix.ruleengine.Scope.ScopeValueHelper
import com.daldatix.server.common.ParameterValue
import com.daldatix.server.common.data.conditions.{ Equals, True }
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
 * Each call to expressionTree builds a fresh tree, but it reuses the parameter definitions
 * declared once per instance.
 */
case class HighPerChassisBladeCpuUsageRule() extends PerDeviceRule {
  private val highThresholdParameterName = "High_Threshold_of_CPU_Usage"
  /**
   * Default 70.0 is used when no value is configured. It is compared against the window minimum,
   * so every sample must reach it.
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
   * This integer default of 1 is passed to the CPU loop's asCondition, so a single failing CPU is
   * enough under defaults.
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
   * Defaults to ten minutes and sets how much history the time-series query fetches per CPU.
   */
  private val reviewedTimeframeParameter = new ParameterDefinition(
    reviewedTimeframeParameterName,
    "",
    "Reviewed Timeframe",
    s"""The CPU usage must be above the value set in "${highThresholdParameter.getFriendlyName}" for this amount of time before a issue is triggered.""",
    UIType.TIMESPAN,
    TimeSpan.fromMinutes(10))

  /**
   * The configParameters list is what exposes the three definitions above to configuration, and
   * their names are what the dynamic expressions below look up.
   */
  override val metadata = RuleMetadata.builder(
    name = "high_per_chassis_blade_cpu_usage",
    friendlyName = "High CPU Usage per Chassis and Blade",
    description = "daldatix will trigger an issue when CPU usage per chassis and blade is high.",
    defaultSeverity = AlertSeverity.ERROR,
    categories = Set(RuleCategory.HealthChecks),
    deviceCategory = DeviceCategory.AllDevices)
    .configParameters(highThresholdParameter, numOfCpusParameter, reviewedTimeframeParameter)
    .build()

  override def expressionTree(context: RuleContext): StatusTreeExpression = {
    // This is the usage series as seen inside the per-CPU time-series scope supplied by tsQuery
    // below.
    val usageHistory = TimeSeriesExpression[Double]("cpu-usage")

    // Taking the minimum makes "above the threshold for the whole window" a single comparison. For
    // example, samples 85, 72 and 90 give 72, which passes 70; one dip to 65 makes the minimum 65
    // and the CPU does not fail.
    val minimumUsage = MinExpression(usageHistory)

    // Reads the configured threshold, falling back to the definition's default. noneable wraps it
    // so it matches the optional value of the minimum, which is unwrapped with get when the text
    // is built.
    val usageThreshold = DynamicParameterExpression.withConstantDefault[Double](
      parameterName = highThresholdParameter.getName,
      defaultValue = highThresholdParameter.getDefaultValue.asDouble()).noneable

    val isUsageAboveThreshold = GreaterThanOrEqual(minimumUsage, usageThreshold)

    // Both values are evaluated again at the same time so the message matches the check. The
    // minimum is rounded and the threshold is not, so 72.6 against 70.0 reads "73%" and "70.0%".
    val cpuFailDescription = new ScopableExpression[String] {
      override def evalWithScope(time: Long, scope: Map[ScopeKey, Any]): String = {
        s"Cpu usage (${minimumUsage.eval(time).get.round}%) above threshold (${usageThreshold.eval(time).get}%) of ${scope.getVisible("cpu-id").get} of chassis ${scope.getVisible("Chassis").get}, blade ${scope.getVisible("Blade").get}"
      }

      // Declares the two expressions the text reads from, unlike the headline, which depends only
      // on scope.
      override def args: Set[Expression[_]] = Set(minimumUsage, usageThreshold)
    }

    val cpuFailHeadline = new ScopableExpression[String] {
      // The Chassis, Blade and cpu-id values come from the enclosing tag query over those three
      // keys, so this must stay nested under cpusQuery.
      override def evalWithScope(time: Long, scope: Map[ScopeKey, Any]): String = {
        s"chassis ${scope.getVisible("Chassis").get}, blade ${scope.getVisible("Blade").get}, cpu ${scope.getVisible("cpu-id").get}"
      }

      override def args: Set[Expression[_]] = Set()
    }

    val historyLength = DynamicParameterExpression.withConstantDefault(
      parameterName = reviewedTimeframeParameter.getName,
      defaultValue = reviewedTimeframeParameter.getDefaultValue.asTimeSpan())

    // denseOnly and the configurable history length define which samples feed the minimum.
    val tsQuery = SelectTimeSeriesExpression[Double](context.tsDao, Set("cpu-usage"), historyLength = historyLength, denseOnly = true)

    // Pairs each CPU's series with the threshold test and attaches the per-CPU headline and
    // description under the given group title.
    val forTsCondition = StatusTreeExpression(tsQuery, isUsageAboveThreshold)
      .withSecondaryInfo(cpuFailHeadline, cpuFailDescription, "Blades with High CPU Usage")
      .asCondition()

    // True selects every combination of the three tags, giving one iteration per CPU.
    val cpusQuery = SelectTagsExpression(context.tsDao, Set("Blade", "Chassis", "cpu-id"), True)

    val minimumCpusWithIssue = DynamicParameterExpression.withConstantDefault[Int](
      parameterName = numOfCpusParameter.getName,
      defaultValue = numOfCpusParameter.getDefaultValue.asInteger())
    // withoutInfo means this level adds no text of its own. The count argument turns the per-CPU
    // results into a condition gated by the configured number of CPUs.
    val loopOnCpus = StatusTreeExpression(cpusQuery, forTsCondition)
      .withoutInfo()
      .asCondition(minimumCpusWithIssue)

    // The root iterates devices matching the model filter and evaluates the CPU loop for each. The
    // remediation text varies by vendor condition, with a generic step shared by all.
    StatusTreeExpression(
      collection = SelectTagsExpression(context.metaDao, Set(DeviceKey), Equals("model", "CheckPoint61k")),
      condition = loopOnCpus)
      .withRootInfo(
        headline = ConstantExpression[String]("High CPU usage of specific blade CPUs"),
        description = ConstantExpression[String]("Some CPUs are under high usage."),
        remediationInfo = ConditionalRemediationSteps(
          "Determine the cause for the high CPU usage of the listed CPUs.",
          RemediationStepCondition.VENDOR_CISCO ->
            """1. Run the "show processes cpu" NX-OS command in order to show the CPU usage at the process level
          |2. Use the "show processes cpu history" command  to display the CPU usage for the last 60 seconds, 60 minutes, and 72 hours. Be sure to check the average CPU usage (#) and the spikes (*).
          |3. A quick way to determine the cause of high CPU usage is to use the "show system internal processes cpu" NX-OS command. This command was added in Release 6.2 and displays the CPU usage information for all threads that belong to a specific PID. Mostly likely, high CPU usage triggered by traffic would cause Netstack, as well as other features and processes such as Address Resolution Protocol (ARP) and Internet Group Management Protocol (IGMP), to run high.
          |4. Review the logs for relevant findings.
          |5. For more information please review: <a target="_blank" href="https://www.cisco.com/c/en/us/support/docs/interfaces-modules/nexus-7000-series-supervisor-1-module/116137-trouble-nexus7000-highcpu-00.html#anc5">High CPU Troubleshooting Guide</a>.""".stripMargin,
          RemediationStepCondition.VENDOR_JUNIPER ->
            """|A Juniper SRX device may start dropping packets if CPU utilization reaches 100%. In order to determine the root cause of high CPU usage:
           |1. Check the CPU status in the routing engine by running "show chassis routing-engine" in the command line interface (CLI).
           |2. Identify the top running processes which hold most of CPU cycles by running the "show system processes extensive" command.
           |3. Consider restarting or ending processes if too many events are being handled (e.g. sampling, traceoptions, syslog, snmp).
           |4. Check CPU utilization in the forwarding engine by running "show chassis forwarding".  High CPU usage may indicate that the device is reaching the capacity limit.
           |5. Review the following article on Juniper tech support site: <a target="_blank" href="https://kb.juniper.net/InfoCenter/index?page=content&id=KB20989">[SRX/J-series] g_down process is going high; CPU utilization is going high; idle CPU down to 0%</a>.
           |6. If the problem persists, contact the Juniper Networks Technical Assistance Center (JTAC).""".stripMargin))
  }
}
