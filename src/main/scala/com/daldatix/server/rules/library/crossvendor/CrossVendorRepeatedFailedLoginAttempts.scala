/*
 * Defines a per-device rule that alerts when a device's newest "failed-logins" snapshot holds
 * data. Two status trees are nested: the outer one selects devices by the device tag key with no
 * tag filter, and the inner one selects "failed-logins" snapshots and tests whether the newest
 * value is non-empty. An issue is reported for each entry of that snapshot's dimension, showing
 * the username and its failure count. The root info gives a headline, a fixed explanation and
 * remediation steps, with an extra step for one vendor.
 */
package com.daldatix.server.rules.library.crossvendor

import com.daldatix.ruleengine.InvisibleScopeKey
import com.daldatix.ruleengine.expressions.conditions.True
import com.daldatix.ruleengine.expressions.core._
import com.daldatix.ruleengine.expressions.data.{IterateSnapshotDimensionExpression, SelectSnapshotsExpression, SelectTagsExpression, SnapshotExpression}
import com.daldatix.ruleengine.expressions.utility.IsEmptyExpression._
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.rules.{DeviceCategory, DeviceKey, RemediationStepCondition, RuleCategory, RuleContext, RuleMetadata}
import RemediationStepCondition._
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

case class CrossVendorRepeatedFailedLoginAttempts() extends PerDeviceRule with RuleHelper {
  /**
   * Default severity is ERROR, and the rule applies to every device category.
   */
  override val metadata = RuleMetadata.builder(
    name = "cross_vendor_repeated_failed_login_attempts",
    friendlyName = "Repeated failed login attempts by a user",
    description = "Alert if a user is repeatedly trying to login unsuccessfully during the last hour.",
    defaultSeverity = AlertSeverity.ERROR,
    categories = Set[RuleCategory](RuleCategory.SecurityRisks),
    deviceCategory = DeviceCategory.AllDevices).
    build()

  override def expressionTree(context: RuleContext) = {

    // This is the newest value of the multi-valued snapshot; when it is empty, the inner condition
    // is false and no issues are raised.
    val currentValue = SnapshotExpression("failed-logins").asMulti().mostRecent().value

    // The inner tree has its info removed and is turned into a condition for this outer tree, so
    // only the root info set below is shown. The invisible "username" scope key ties each issue to
    // a user without showing that key.
    StatusTreeExpression(
      SelectTagsExpression(context.metaDao, Set(DeviceKey), com.daldatix.server.common.data.conditions.True),
      StatusTreeExpression(
        SelectSnapshotsExpression(context.snapshotsDao, Set("failed-logins")).multi(),
        currentValue.nonEmpty,
        Set(MultiIssueInformer(
          scopableStringFormatExpression("${scope(\"failed-logins:username\")}"),
          scopableStringFormatExpression("This user has made ${scope(\"failed-logins:failureCount\")} failed logins during the last hour."),
          "Failed Login Attempts",
          Set(InvisibleScopeKey("username", Some("failed-logins")))
        ).iterateOver(IterateSnapshotDimensionExpression("failed-logins"), True))
      )(logger).withoutInfo().asCondition()
    )(logger).withRootInfo(
      getHeadline(),
      ConstantExpression("Daldatix has detected repeated password guessing against the device in the last hour. This may be due to penetration testing, a user attempting many times with an incorrect password or user name, or malicious attempt to log on to the device."),
      ConditionalRemediationSteps("Investigate from where the logins are originating from and take action to block the attempts if necessary.",
        VENDOR_CP -> """Check "/var/log/secure" on the device.""")
    )
  }
}
