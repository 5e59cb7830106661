/*
 * Defines a per-device rule for Linux-based devices that raises an error when the device reports
 * its hostname missing from /etc/hosts. The outer tree selects devices by device key. The inner
 * tree selects the "hostname-exists-etc-hosts" series and checks whether its last value equals
 * 0.0. It has no info and becomes a condition for the outer tree. The outer tree holds the
 * headline, fixed message and remediation steps. No interval or config parameters are set, so the
 * builder's defaults apply.
 */
package com.daldatix.server.rules.library.core

import com.daldatix.ruleengine.expressions.conditions.Equals
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.{SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.server.common.data.conditions.True
import com.daldatix.server.rules.{DeviceCategory, DeviceKey, RemediationStepCondition, RuleCategory, RuleContext, RuleMetadata}
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

case class HostMissingRule() extends PerDeviceRule with RuleHelper {
  override val metadata: RuleMetadata = RuleMetadata.builder("cross_vendor_host_missing_rule",
    "Host missing from hosts file",
    "In some Linux systems the current host may disappear from the /etc/hosts file. This shouldn't happen, but if it does daldatix will trigger an issue.",
    AlertSeverity.ERROR,
    Set(RuleCategory.VendorBestPractices),
    DeviceCategory.LinuxbasedDevices)
    .build()

  override def expressionTree(context: RuleContext): StatusTreeExpression = {
    // Uses only the latest sample, so a series that goes back to a non-zero value clears the
    // condition.
    val inUseValue = TimeSeriesExpression[Double]("hostname-exists-etc-hosts").last

    // Info is attached at this outer root rather than the inner tree. The first remediation step
    // has no condition, while the second is keyed to RemediationStepCondition.VENDOR_CP.
    StatusTreeExpression(
      SelectTagsExpression(context.metaDao, Set(DeviceKey), True),
      StatusTreeExpression(
        SelectTimeSeriesExpression[Double](context.tsDao, Set("hostname-exists-etc-hosts"), denseOnly = false),
        Equals(inUseValue, ConstantExpression(Some(0.0)))
      )(logger).withoutInfo().asCondition()
    )(logger).withRootInfo(
      getHeadline,
      ConstantExpression("The hostname of this device should appear in the hosts file (/etc/hosts) but is missing."),
      ConditionalRemediationSteps(
        "This may be due to a misconfiguration of the host itself. Review the network and host/domain configuration of this device.",
        RemediationStepCondition.VENDOR_CP -> "Review sk97842: https://supportcenter.checkpoint.com/supportcenter/portal?eventSubmit_doGoviewsolutiondetails=&solutionid=sk97842"
      )
    )
  }
}
