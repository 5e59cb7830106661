package com.daldatix.server.rules.library.crossvendor

import com.daldatix.apidata.time.TimeSpan
import com.daldatix.apidata.time.TimeSpan.TimePeriod
import com.daldatix.ruleengine.expressions.{OptionalDoubleExpressionExtensions, OptionalExpression}
import com.daldatix.ruleengine.expressions.conditions.Condition
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.{SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.server.common.data.conditions.True
import com.daldatix.server.rules._
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}

/**
 * Raises one issue per device that lists each of its items (contracts or certificates, named by
 * the "name" tag) whose "<item>-expiration" time, reported in seconds, meets the rule's condition.
 */
abstract class CrossVendorExpirationRule(item: String) extends PerDeviceRule with RuleHelper {

  /** The condition on an item's expiration time. */
  protected def expirationCondition(expiration: OptionalExpression[TimeSpan]): Condition

  /** The text that dates an item in the alert, with %s for the expiration date. */
  protected def itemDateText: String

  protected def rootDescription: String

  protected def remediation: String

  override def expressionTree(context: RuleContext): StatusTreeExpression = {

    // Expiration time as reported by the device, in seconds
    val actualValue = TimeSeriesExpression[Double](s"$item-expiration").last.toTimeSpan(TimePeriod.SECOND)

    StatusTreeExpression(
      SelectTagsExpression(context.metaDao, Set(DeviceKey), True),
      StatusTreeExpression(
        SelectTagsExpression(context.tsDao, Set("name"), withTagsCondition(s"$item-expiration")),
        StatusTreeExpression(
          SelectTimeSeriesExpression[Double](context.tsDao, Set(s"$item-expiration"), denseOnly = false),
          expirationCondition(actualValue)
        ).withSecondaryInfo(
          scopableStringFormatExpression("${scope(\"name\")}"),
          scopableStringFormatExpression(itemDateText, timeSpanToDateExpression(actualValue)),
          s"Affected ${item.capitalize}s"
        ).asCondition()
      ).withoutInfo().asCondition()
    ).withRootInfo(
      getHeadline(),
      ConstantExpression(rootDescription),
      ConditionalRemediationSteps(remediation)
    )
  }
}
