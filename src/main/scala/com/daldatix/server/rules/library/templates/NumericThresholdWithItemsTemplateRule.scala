package com.daldatix.server.rules.library.templates

import com.daldatix.ruleengine.Scope.{Scope, ScopeValueHelper}
import com.daldatix.ruleengine.expressions.{Expression, ExpressionHelper, OptionalExpression}
import com.daldatix.ruleengine.expressions.conditions.{And, ConditionHelper, Or, ResultsFound}
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.SelectTagsExpression
import com.daldatix.ruleengine.expressions.regex.RegexExpression
import com.daldatix.ruleengine.expressions.scope.{ScopableExpression, ScopeValueExpression}
import com.daldatix.server.common.data.TagsStoreDao
import com.daldatix.server.common.data.conditions.TagsStoreCondition
import com.daldatix.server.params.ParameterDefinition
import com.daldatix.server.rules.config.expressions.DynamicParameterExpression
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.rules._
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

import scala.reflect.runtime.universe.TypeTag
import scala.util.matching.Regex

/**
 * The common body of the "numeric threshold with items" templates: a value of type A is read for
 * every item of a device and compared with a configurable threshold. The subclasses choose where the
 * value comes from (a time series, a complex metric, ...) and how it is shown in the description.
 *
 * @param value                      The value compared with the threshold, evaluated in each item's scope.
 * @param dao                        The store that holds the items' tags.
 * @param selectExpression           Selects the data of an item that `value` reads.
 * @param metricName                 The metric the items are taken from.
 * @param threshold                  The default of the configurable threshold.
 * @param applicableMetricTag        The tag identifying an item in the metric.
 * @param alertItemDescriptionFormat Format of each item's description, given the described value.
 * @param descriptionValue           Turns the value into the one the item's description is formatted with.
 * @param itemsToIgnore              Items whose tag matches one of these expressions are ignored.
 * @param itemSpecificDescription    (regex, text) pairs; the first pair matching an item adds its text, in
 *                                   parenthesis, after the item's name.
 */
abstract class NumericThresholdWithItemsTemplateRule[A](
  ruleName: String,
  ruleFriendlyName: String,
  ruleDescription: String,
  severity: AlertSeverity,
  value: OptionalExpression[A],
  dao: RuleContext => TagsStoreDao,
  selectExpression: RuleContext => Expression[Set[Scope]],
  metricName: String,
  threshold: A,
  metaCondition: TagsStoreCondition,
  applicableMetricTag: String,
  alertItemDescriptionFormat: String,
  descriptionValue: OptionalExpression[A] => Expression[_],
  alertDescription: String,
  baseRemediationText: String,
  thresholdDirection: ThresholdDirection,
  alertItemsHeader: String,
  itemsToIgnore: Set[Regex],
  itemSpecificDescription: Seq[(Regex, String)],
  ruleCategories: Set[RuleCategory],
  deviceCategory: DeviceCategory)(vendorToRemediationText: (RemediationStepCondition, String)*)(implicit toOrdered: A => Ordered[A], typeTag: TypeTag[A])
  extends PerDeviceRule with RuleHelper {

  private[library] val thresholdParameterName = "threshold"

  /**
   * The UI type follows the runtime class of the threshold (a Double or a TimeSpan).
   */
  private val thresholdParameter = new ParameterDefinition(
    thresholdParameterName,
    "",
    "Alerting Threshold",
    s"daldatix will trigger an issue if the value is ${if (thresholdDirection == ThresholdDirection.ABOVE) "above" else "below"} this value.",
    ParameterDefinition.UIType.fromObjectClass(threshold.getClass),
    threshold)

  override val metadata = RuleMetadata.builder(ruleName, ruleFriendlyName, ruleDescription, severity, ruleCategories, deviceCategory)
    .configParameter(thresholdParameter)
    .build()

  override def expressionTree(context: RuleContext): StatusTreeExpression = {
    // The configured threshold, with the constructor's threshold as its default.
    val thresholdValue = DynamicParameterExpression.withConstantDefault[A](thresholdParameterName, threshold).noneable

    val itemName = ScopeValueExpression(applicableMetricTag).visible.asString
    val ignored = Or(itemsToIgnore.map(i => ResultsFound(new RegexExpression(itemName, i))).toSeq)

    // The item's name, followed by the first matching item specific description (if not empty).
    val itemHeadline = new ScopableExpression[String] {
      override protected def evalWithScope(time: Long, scope: Scope): String = {
        val name = scope.getVisible(applicableMetricTag).get.toString
        itemSpecificDescription.collectFirst { case (r, text) if r.findFirstMatchIn(name).nonEmpty => text } match {
          case Some(text) if text.nonEmpty => s"$name ($text)"
          case _ => name
        }
      }

      override def args: Set[Expression[_]] = Set()
    }

    // Devices, then the items of each device, then each item's data.
    StatusTreeExpression(
      SelectTagsExpression(context.metaDao, Set(DeviceKey), metaCondition),
      StatusTreeExpression(
        SelectTagsExpression(dao(context), Set(applicableMetricTag), withTagsCondition(metricName)),
        StatusTreeExpression(
          selectExpression(context),
          And(ignored.not, generateCompareCondition(thresholdDirection, value, thresholdValue))
        ).withSecondaryInfo(
          itemHeadline,
          scopableStringFormatExpression(alertItemDescriptionFormat, descriptionValue(value)),
          alertItemsHeader
        ).asCondition()
      ).withoutInfo().asCondition()
    ).withRootInfo(
      getHeadline(),
      ConstantExpression(alertDescription),
      ConditionalRemediationSteps(baseRemediationText, vendorToRemediationText: _*))
  }
}
