/*
 * Builds a per-device status tree that raises an issue when the "bgp-received-routes" time series
 * shows a downward change. The tree is nested in three levels: it scopes first by device key from
 * the metadata store, then by the series' "name" tag, then by the dense series itself. A
 * configurable confidence level, read from the rule's parameter at build time, is fed into the
 * change detection. The same detection expression supplies both the trigger condition and the
 * numbers shown in the issue text.
 */
package com.daldatix.server.rules.library.core

import com.daldatix.ruleengine.expressions.ExpressionHelper
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.{SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.ruleengine.expressions.tools.ChangeDetectionExpression
import com.daldatix.ruleengine.expressions.utility.IsEmptyExpression.IsEmptyExpressionHelper
import com.daldatix.server.common.data.conditions.True
import com.daldatix.server.params.ParameterDefinition
import com.daldatix.server.params.ParameterDefinition.UIType
import com.daldatix.server.rules.DeviceKey
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity
import com.daldatix.server.rules.library._
import com.daldatix.server.rules.{DeviceCategory, RuleCategory, RuleContext, RuleMetadata}
import com.daldatix.ruleengine.expressions.tools.ChangeDetectionExpression.ChangeDetectionExpressionHelper

/**
 * Rule looking for sudden drops in the number of received BGP routes.
 */
case class BgpDropDetectionRule() extends PerDeviceRule with RuleHelper {
  /**
   * This is the key under which the confidence threshold is stored, and it is visible to the rest
   * of the library package.
   */
  private[library] val confidenceLevelParameterName = "Confidence_Level_Threshold"
  /**
   * The parameter is a double with a default of 95. expressionTree reads it through
   * getParameterDouble, so the user-set value applies each time the tree is built.
   */
  private val confidenceLevelParameter = new ParameterDefinition(confidenceLevelParameterName, "", "Confidence Level (%)",
    "If the number of BGP received routes drops drastically, an issue will be triggered..",
    UIType.DOUBLE, 95)

  /**
   * Registering confidenceLevelParameter here through configParameters is what makes it
   * configurable for this rule. Alerts default to INFO severity.
   */
  override val metadata = RuleMetadata
    .builder(
      name = "cross_vendor_bgp_drop_detection",
      friendlyName = "Drop in the number of BGP received routes",
      description = "daldatix will track the number of BGP connections to detect when the number of connections drops.",
      defaultSeverity = AlertSeverity.INFO,
      categories = Set(RuleCategory.HealthChecks),
      deviceCategory = DeviceCategory.AllDevices)
    .configParameters(confidenceLevelParameter)
    .build()

  /**
   * changeDetectionExp is built once and reused by the nonEmpty trigger and by the secondary text.
   * For example, values of 40, 500 and 300 format as "dropped by 40.00%. From 500.00 on average to
   * 300.00 on average", because "%%" prints a literal percent sign.
   */
  override def expressionTree(context: RuleContext) = {
    // Parameter
    val confidenceLevel = getParameterDouble(confidenceLevelParameter)

    // Get the current time series value
    val actualValue = TimeSeriesExpression[Double]("bgp-received-routes")

    // Check for a downward change
    val changeDetectionExp = ChangeDetectionExpression(actualValue, confidenceLevel).down().withLazy

    // Build the actual status tree
    StatusTreeExpression(
      SelectTagsExpression(context.metaDao, Set(DeviceKey), True),
      StatusTreeExpression(
        SelectTagsExpression(context.tsDao, Set("name"), withTagsCondition("bgp-received-routes")),
        StatusTreeExpression(
          SelectTimeSeriesExpression[Double](context.tsDao, Set("bgp-received-routes"), denseOnly = true),
          // Issue triggered when the change is detected.
          changeDetectionExp.nonEmpty
        ).withSecondaryInfo(
          scopableStringFormatExpression("${scope(\"name\")}"),
          scopableStringFormatExpression("Number of BGP received routes dropped by %.2f%%. From %.2f on average to %.2f on average",
            changeDetectionExp.changePercentage, changeDetectionExp.before, changeDetectionExp.after),
          "Drop in BGP routes"
        ).asCondition()
      ).withoutInfo().asCondition()
    ).withRootInfo(
      getHeadline(),
      ConstantExpression("Number of BGP connections dropped drastically."),
      ConditionalRemediationSteps("Identify any network and server issues which may be causing this."))
  }
}
