/*
 * Declares a per-device health-check rule that reports logs gathered in the "interesting-logs"
 * snapshot. Its expression tree nests three status levels: devices selected by tag, each device's
 * interesting-logs snapshots, and each entry iterated within those snapshots. The root level
 * carries the headline, description and remediation text, and the middle level adds no info of its
 * own.
 */
package com.daldatix.server.rules.library.core

import com.daldatix.ruleengine.expressions.conditions.{True => LogicTrue}
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.{SelectTagsExpression, _}
import com.daldatix.ruleengine.InvisibleScopeKey
import com.daldatix.server.common.data.conditions.{True => DataTrue}
import com.daldatix.server.rules.library._
import com.daldatix.server.rules.{DeviceCategory, DeviceKey, RuleCategory, RuleMetadata}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

case class InterestingLogsRule() extends PerDeviceRule with RuleHelper {
  /**
   * Issues default to ERROR severity, and the rule targets DeviceCategory.AllDevices under the
   * HealthChecks category.
   */
  override val metadata = {
    RuleMetadata.builder(
      name = "cross_vendor_interesting_logs",
      friendlyName = "Interesting logs found",
      description = """For each supported device, daldatix will look for logs that are deemed "interesting" and trigger an issue when these are found.""",
      defaultSeverity = AlertSeverity.ERROR,
      categories = Set(RuleCategory.HealthChecks),
      deviceCategory = DeviceCategory.AllDevices
    ).build
  }

  
  override def expressionTree(context: com.daldatix.server.rules.RuleContext): StatusTreeExpression = {
    {
      // Selects tags keyed by DeviceKey under the DataTrue condition, so no further data filter
      // narrows the devices.
      val expression = SelectTagsExpression(context.metaDao, Set(DeviceKey), DataTrue);
      StatusTreeExpression(expression, {
        // The snapshot id must match the dimension iterated below and the prefix of both scope
        // keys.
        val interestingLogs = SelectSnapshotsExpression(context.snapshotsDao, Set("interesting-logs")).multi;
        StatusTreeExpression(interestingLogs, {
          // Each entry passes unconditionally through LogicTrue; its primary and secondary text
          // are read from the scoped "line" and "info" values, which are also declared as
          // invisible scope keys.
          StatusTreeExpression(IterateSnapshotDimensionExpression("interesting-logs"),
          LogicTrue)(logger).withSecondaryInfo(
          scopableStringFormatExpression("${scope(\"interesting-logs:line\")}"),
          scopableStringFormatExpression("${scope(\"interesting-logs:info\")}"),
          "Interesting Logs",
          Set(InvisibleScopeKey("line", Some("interesting-logs")), InvisibleScopeKey("info", Some("interesting-logs"))))
      .asCondition()
        })(logger).withoutInfo.asCondition()
      })(logger).withRootInfo(
      getHeadline(),
      ConstantExpression("Interesting logs have been found on this device. Review the list below for which logs were found and what action should be taken."),
      ConditionalRemediationSteps("For each line, extended information is included with specific remediation steps.")
    )
    }
  }
}
