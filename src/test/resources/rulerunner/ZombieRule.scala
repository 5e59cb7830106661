/*
 * Defines a per-device warning rule that fires when the last value of a device's tasks-zombies
 * series is 5 or more. The outer status tree selects tags under DeviceKey with the True condition.
 * The inner tree selects the tasks-zombies series, compares its last value with the constant 5,
 * and carries the headline, a formatted message and a remediation hint.
 */
package rules

import com.daldatix.ruleengine.expressions.conditions.GreaterThanOrEqual
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.{SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.server.common.data.conditions.True
import com.daldatix.server.rules.{DeviceCategory, DeviceKey, RuleCategory, RuleContext, RuleMetadata}
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

class ZombieRule extends PerDeviceRule with RuleHelper {
  override val metadata: RuleMetadata = RuleMetadata.builder("my_zombie_rule", "Too many zombies",
    "Issue when a device has 5 or more zombie processes.", AlertSeverity.WARN,
    Set(RuleCategory.HealthChecks), DeviceCategory.AllDevices).build()

  override def expressionTree(context: RuleContext): StatusTreeExpression = {
    // Used both in the comparison and in the message: a last value of 7.0 prints as "7 zombie
    // processes.".
    val zombies = TimeSeriesExpression[Double]("tasks-zombies").last
    // Only the inner tree's result carries info; withoutInfo strips it from the outer tree.
    StatusTreeExpression(
      SelectTagsExpression(context.metaDao, Set(DeviceKey), True),
      StatusTreeExpression(
        SelectTimeSeriesExpression[Double](context.tsDao, Set("tasks-zombies"), denseOnly = false),
        GreaterThanOrEqual(zombies, ConstantExpression(Some(5d))))(logger)
        .withRootInfo(getHeadline, scopableStringFormatExpression("%.0f zombie processes.", zombies),
          ConditionalRemediationSteps("Find the parent process: ps -ef | grep defunct"))
        .asCondition())(logger).withoutInfo()
  }
}
