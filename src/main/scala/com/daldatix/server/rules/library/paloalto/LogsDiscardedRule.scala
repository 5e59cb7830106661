/*
 * Raises a per-device alert when any of three log-discard counters on a Palo Alto Networks
 * firewall has a latest value above zero. The rule's metadata registers it, and `expressionTree`
 * builds its logic as two nested status trees. The outer tree selects devices by tag. The inner
 * tree loads the three counter series and evaluates the comparison, and it is turned into a
 * condition with its own info stripped. The outer tree supplies the headline, description and
 * remediation text shown with the alert.
 */
package com.daldatix.server.rules.library.paloalto

import com.daldatix.ruleengine.expressions.conditions.{ GreaterThan, Or }
import com.daldatix.ruleengine.expressions.core.{ ConstantExpression, StatusTreeExpression }
import com.daldatix.ruleengine.expressions.data.{ SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression }
import com.daldatix.server.common.data.conditions.True
import com.daldatix.server.rules.library.{ ConditionalRemediationSteps, PerDeviceRule, RuleHelper }
import com.daldatix.server.rules.{ DeviceCategory, DeviceKey, RuleCategory, RuleContext, RuleMetadata }
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

/**
 * Rule alerting when logs, or forwarded logs, are being discarded.
 */
case class LogsDiscardedRule() extends PerDeviceRule with RuleHelper {
  // Metadata defining the rule
  override val metadata = {
    // Registers the rule under its identifier with default severity ERROR, in the health-checks
    // category, and limits it to Palo Alto Networks firewall devices.
    RuleMetadata.builder(
      name = "panw_logs_discarded",
      friendlyName = "Logs are being discarded",
      description = "Daldatix will alert if logs, or forwarded logs, are being discarded.",
      defaultSeverity = AlertSeverity.ERROR,
      categories = Set(RuleCategory.HealthChecks),
      deviceCategory = DeviceCategory.PaloAltoNetworksFirewalls).build()
  }

  /**
   * Builds a fresh expression tree on each call, reading metadata through `context.metaDao` and
   * time series through `context.tsDao`.
   */
  override def expressionTree(context: RuleContext): StatusTreeExpression = {
    // `.last` compares only the newest sample of each series. For example, if the latest values
    // are 0, 0 and 3, only the send-error comparison holds, and the Or still fires the alert.
    val logsDiscardedQueueFull = new TimeSeriesExpression[Double]("logs-discarded-queue-full").last
    val logForwardDiscardedQueueFull = new TimeSeriesExpression[Double]("log-forward-discarded-queue-full").last
    val logForwardDiscardedSendError = new TimeSeriesExpression[Double]("log-forward-discarded-send-error").last

    // The outer tree keeps every device carrying `DeviceKey` because the filter is `True`. The
    // inner tree uses `denseOnly = false`, and `stripMargin` removes the `|` margins from the
    // remediation text.
    StatusTreeExpression(

      SelectTagsExpression(context.metaDao, Set(DeviceKey), True),

      StatusTreeExpression(

        SelectTimeSeriesExpression[Double](
          context.tsDao,
          Set("logs-discarded-queue-full",
            "log-forward-discarded-queue-full",
            "log-forward-discarded-send-error"),
          denseOnly = false
        ),

        // Any of the discard counters being above zero raises the issue
        Or(
          GreaterThan(logsDiscardedQueueFull, ConstantExpression(Some(0.0))),
          GreaterThan(logForwardDiscardedQueueFull, ConstantExpression(Some(0.0))),
          GreaterThan(logForwardDiscardedSendError, ConstantExpression(Some(0.0)))
        )
      )(logger).withoutInfo().asCondition()

    )(logger).withRootInfo(
        getHeadline(),
        ConstantExpression("Certain logs are being discarded. This alert is based on tracking the \"discarded\" counters in \"debug log-receiver statistics\"."),
        ConditionalRemediationSteps("Traffic logs are sent from the firewalls to Panorama and other log servers. Sometimes there are issues with the flow of such logs (like https://live.paloaltonetworks.com/t5/Management-Articles/Traffic-Log-is-Not-Generated-and-Not-Displayed-on-the-WebGUI/ta-p/62177). In order to identify such issues promptly, it is important to track the log-forward discards.\n                              |Failure to log may be a violation of compliance or company policy.\n                              |Failure to log traffic can prevent traffic from flowing if this feature is enabled (traffic-stop-on-logdb-full https://live.paloaltonetworks.com/t5/General-Topics/About-traffic-stop-on-logdb-full-feature/m-p/173351#M54577)\n                              |Useful References:\n                              |https://live.paloaltonetworks.com/t5/Configuration-Articles/Palo-Alto-Networks-Firewall-not-Forwarding-Logs-to-Panorama-VM/tac-p/59804#M839".stripMargin)
      )
  }
}
