/*
 * Defines a per-device rule for Check Point firewalls that checks whether the latest value of the
 * "corexl-core-assigned-workers-and-nics" series equals 1.0. The metadata supplies the rule's
 * texts, ERROR severity and category. expressionTree builds a two-level status tree: device tags
 * from the metadata store on the outside, and the time-series comparison as an inner condition.
 */
package com.daldatix.server.rules.library.core

import com.daldatix.ruleengine.expressions.conditions._
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data._
import com.daldatix.server.common.data.conditions.True
import com.daldatix.server.rules._
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

case class ChkpWorkerAndSNDMixedRule()
  extends PerDeviceRule
    with RuleHelper {

  /**
   * The first string is the rule's identifier, which is separate from the metric name queried in
   * expressionTree.
   */
  override val metadata = RuleMetadata.builder(
    "chkp_worker_and_SND_mixed",
    "In CoreXL a single core shouldn't handle both interface interrupts and fw worker",
    "Best practices for CoreXL dictate that a single core should not be assigned to an interface AND an " +
      "FW worker. daldatix will trigger an issue if this is the case.",
    AlertSeverity.ERROR,
    Set(RuleCategory.VendorBestPractices),
    DeviceCategory.CheckPointFirewalls)

    .build()

  /**
   * Produces the rule's expression tree using the given context
   */
  override def expressionTree(context: RuleContext): StatusTreeExpression = {
    // Only the most recent sample is compared, so earlier samples don't affect the result.
    val inUseValue = new TimeSeriesExpression[Double]("corexl-core-assigned-workers-and-nics").last

    // The True condition applies no tag filter beyond selecting DeviceKey.
    val expression = new SelectTagsExpression(context.metaDao, Set(DeviceKey), True)

    // This metric name must match the one in inUseValue, or the comparison reads a different
    // series.
    val timeSeries = new SelectTimeSeriesExpression[Double](context.tsDao, Set("corexl-core-assigned-workers-and-nics"), denseOnly = false)

    // The inner tree drops its own info, so only the root reports the headline, explanation and
    // remediation steps.
    StatusTreeExpression(
      expression,
      StatusTreeExpression(
        timeSeries,
        new Equals(inUseValue, new ConstantExpression(Some(1.0)))
      )(logger).withoutInfo().asCondition()
    )(logger).withRootInfo(getHeadline, new ConstantExpression("The output of \"fw ctl affinity -l\" shows that at least one CPU is assigned to both interfaces and fw workers. This is contrary to Check Point's best practices."),
        ConditionalRemediationSteps("Ensure that each CPU (such as CPU 0, CPU 1) only appears in lines which start with an interface name OR only appears in lines which start with \"fw_\"."))
  }
}
