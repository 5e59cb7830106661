/*
 * Builds a per-device alerting rule that flags DNS servers whose average response time over the
 * last hour reaches a configurable threshold. The expression tree nests three status levels:
 * devices selected from the metadata store, then each "dns-server" tag from the time-series store,
 * then that server's "dns-response-time" series. Only the innermost level tests the condition and
 * reports each affected server with its averaged value. The root attaches the headline,
 * explanation and remediation text.
 */
package com.daldatix.server.rules.library.core

import com.daldatix.ruleengine.expressions.conditions.GreaterThanOrEqual
import com.daldatix.ruleengine.expressions.core.{ ConstantExpression, StatusTreeExpression }
import com.daldatix.ruleengine.expressions.data.{ SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression }
import com.daldatix.ruleengine.expressions.math.AverageExpression
import com.daldatix.server.common.data.conditions.True
import com.daldatix.server.params.ParameterDefinition
import ParameterDefinition.UIType
import com.daldatix.server.rules.{ DeviceCategory, DeviceKey, RuleCategory, RuleContext, RuleMetadata }
import com.daldatix.apidata.time.TimeSpan
import com.daldatix.server.rules.library.{ ConditionalRemediationSteps, PerDeviceRule, RuleHelper }
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

case class DnsServerTooSlowRule() extends PerDeviceRule with RuleHelper {
  /**
   * Visible to the library package so other code can refer to this parameter by its key.
   */
  private[library] val highThresholdParameterName = "Ahead_Alerting_Threshold"

  /**
   * Defaults to 150 ms and is read back as a double by getParameterDouble when the tree is built.
   */
  private val highThresholdParameter = new ParameterDefinition(
    highThresholdParameterName,
    "",
    "Response Time Threshold (ms)",
    "If a DNS server's response time is higher than this, an issue will be triggered.",
    UIType.DOUBLE,
    150)

  override val metadata = RuleMetadata.builder(
    name = "cross_vendor_dns_server_response_time",
    friendlyName = "DNS server response time slow",
    description = "daldatix will trigger an issue when a DNS server takes too long to respond.",
    defaultSeverity = AlertSeverity.WARN,
    categories = Set(RuleCategory.HealthChecks),
    deviceCategory = DeviceCategory.AllDevices)
    .configParameter(highThresholdParameter)
    .build()

  override def expressionTree(context: RuleContext) = {
    // One instance feeds both the comparison and the message, so the reported value is exactly the
    // averaged one that was tested.
    val actualValue = AverageExpression(TimeSeriesExpression[Double]("dns-response-time"))
    StatusTreeExpression(
      SelectTagsExpression(context.metaDao, Set(DeviceKey), True),
      StatusTreeExpression(
        SelectTagsExpression(context.tsDao, Set("dns-server"), True),
        StatusTreeExpression(
          SelectTimeSeriesExpression[Double](context.tsDao, Set("dns-response-time"), ConstantExpression(TimeSpan.fromMinutes(60)), denseOnly = false),
          GreaterThanOrEqual(actualValue, getParameterDouble(highThresholdParameter)))(
          logger).withSecondaryInfo(
          scopableStringFormatExpression("${scope(\"dns-server\")}"),
          scopableStringFormatExpression(
            "This server's response time is: %.0f ms",
            actualValue),
          "Affected Servers").asCondition())(
        logger).withoutInfo.asCondition())(
      logger)
      .withRootInfo(
        getHeadline,
        ConstantExpression("One or more DNS servers have a high response time. This may slow down critical system processes."),
        ConditionalRemediationSteps("Identify any network and server issues which may be causing this."))
  }
}
