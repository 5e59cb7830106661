/*
 * Defines a per-device rule that flags a file backlog in the $RTDIR/distrib folder. It builds
 * three nested status trees: devices, then their "path" tags that carry a folder-file-count
 * series, then that series. The innermost condition sets the headline, message and remediation,
 * while the outer levels only pass the condition upward.
 */
package com.daldatix.server.rules.library.core

import com.daldatix.ruleengine.expressions._
import com.daldatix.ruleengine.expressions.conditions.{And, _}
import com.daldatix.ruleengine.expressions.core._
import com.daldatix.ruleengine.expressions.data._
import com.daldatix.ruleengine.expressions.scope.ScopeValueExpression
import com.daldatix.server.common.data.conditions.True
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.rules.{DeviceCategory, RuleCategory, RuleContext, RuleMetadata, DeviceKey => DeviceTagKey}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

import scala.language.reflectiveCalls

case class SmartEventLogHandlingRule() extends PerDeviceRule with RuleHelper {
  override def expressionTree(context: RuleContext): StatusTreeExpression = {
    // The latest folder-file-count sample is used both in the threshold test and in the message,
    // so the reported number is the one tested. For example, a last value of 250.0 passes the
    // 100.0 check and is shown as "250 logs".
    val actualValue = TimeSeriesExpression[Double]("folder-file-count").last
    // The "path" value comes from the enclosing scope as an optional string, so the Equals check
    // can compare it with Some("$RTDIR/distrib").
    val folderPath = ScopeValueExpression("path").visible().asString().noneable

    // Each nesting level narrows the selection of the level outside it: device, then path, then
    // count.
    StatusTreeExpression(
      // Get devices
      SelectTagsExpression(context.metaDao, Set(DeviceTagKey), True),

      StatusTreeExpression(
        // Get current logs path
        SelectTagsExpression(context.tsDao, Set("path"), withTagsCondition("folder-file-count")),

        StatusTreeExpression(
          // Get the log count
          SelectTimeSeriesExpression[Double](context.tsDao, Set("folder-file-count"), denseOnly = false),
          And(
            GreaterThanOrEqual(actualValue, ConstantExpression(Some(100.0))),
            Equals(folderPath, ConstantExpression(Some("$RTDIR/distrib"))))
        ).withRootInfo(
          getHeadline(),
          scopableStringFormatExpression("A look at $RTDIR/distrib shows there are currently %.0f logs being handled and it appears to remain at this level constantly. This may indicate a performance issue.", actualValue),
          ConditionalRemediationSteps("Contact your technical support provider, mention SK92766.")
        ).asCondition()
      // Don't send additional info
      ).withoutInfo().asCondition()

    // Don't send additional info
    ).withoutInfo()
  }

  /**
   * The rule id, title, description, ERROR severity and Check Point device category are fixed
   * here.
   */
  override val metadata: RuleMetadata = RuleMetadata.builder(
    "check_point_smartevent_log_handling_issue",
    "SmartEvent log handling too slow",
    "If SmartEvent can't handle logs fast enough a backlog may occur, or the storage fills up. daldatix will track the log handling by SmartEvent and alert if it's too slow.",
    AlertSeverity.ERROR,
    Set(RuleCategory.VendorBestPractices),
    DeviceCategory.CheckPointDevices).build()
}
