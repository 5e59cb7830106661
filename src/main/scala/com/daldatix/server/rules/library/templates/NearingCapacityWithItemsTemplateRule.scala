/*
 * Builds a per-item capacity rule. For each selected device and each value of applicableMetricTag
 * on the usage metric, it compares the latest usage with threshold percent of the latest limit, or
 * of 100 when there is no limit metric. The companion holds the defaults and fromYaml, which
 * checks keys, fills the optional settings and reads the mandatory ones. The tree nests three
 * StatusTreeExpressions: devices, then items, then the item's time series with an And of the
 * threshold and minimum-value checks. Info is attached per item and at the root, while the device
 * level adds none.
 */
package com.daldatix.server.rules.library.templates

import com.daldatix.ruleengine.expressions.conditions._
import com.daldatix.ruleengine.expressions.core._
import com.daldatix.ruleengine.expressions.data.{SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.ruleengine.expressions.math.{DivExpression, TimesExpression}
import com.daldatix.server.common.data.conditions.{True, TagsStoreCondition}
import com.daldatix.server.rules._
import com.daldatix.server.rules.library._
import com.daldatix.server.rules.library.yamlrules.{YamlRuleProcessorUtils, YamlRuleParseException}
import com.daldatix.server.rules.library.yamlrules.YamlRuleProcessorUtils._
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity
import net.jcazevedo.moultingyaml._
import com.daldatix.server.params.ParameterDefinition
import ParameterDefinition.UIType._
import NearingCapacityWithItemsTemplateRule._

/**
 * Alerting when the latest value of a metric (usually "in use") of an item is nearing its limit by x%.
 *
 * @param ruleName                   The name of the rule.
 * @param applicableMetricTag        The tag name which the rule will be applied on each of its values.
 * @param usageMetricName            The name of the metric which tracks the value in use.
 * @param limitMetricName            The name of the metric which tracks the limit; null means a limit of 100.
 * @param threshold                  The percentage value used for the threshold calculation.
 * @param minimumValueToAlert        The minimum values of usageMetricName which make it alert-able.
 * @param alertItemDescriptionFormat The description for each item which is nearing capacity, formatted with
 *                                   the usage and the limit.
 * @param alertItemsHeader           The table header title for alerted items.
 */
class NearingCapacityWithItemsTemplateRule(
  ruleName: String,
  applicableMetricTag: String,
  ruleFriendlyName: String,
  ruleDescription: String,
  severity: AlertSeverity = DefaultSeverity,
  usageMetricName: String,
  limitMetricName: String = DefaultLimitMetricName,
  threshold: Double,
  minimumValueToAlert: Double = DefaultMinimumValueToAlert,
  metaCondition: TagsStoreCondition = DefaultMetaCondition,
  alertDescription: String,
  baseRemediationText: String,
  alertItemDescriptionFormat: String,
  alertItemsHeader: String,
  thresholdDirection: ThresholdDirection = DefaultThresholdDirection,
  ruleCategories: Set[RuleCategory] = DefaultRuleCategories,
  deviceCategory: DeviceCategory = DefaultDeviceCategory)(
  vendorToRemediationText: (RemediationStepCondition, String)*)
  extends PerDeviceRule
  with RuleHelper {

  /**
   * Uses the same parameter id as NearingCapacityTemplateRule. It is visible across the library
   * package through private[library].
   */
  private[library] val highThresholdParameterName = s"High_Threshold_of_Store_use"

  /**
   * The DOUBLE parameter defaults to threshold and is read back by getParameterDouble when the
   * tree is evaluated, so a configured value replaces the yaml threshold.
   */
  private val highThresholdParameter = new ParameterDefinition(
    highThresholdParameterName,
    "",
    "High Threshold of Usage",
    s"daldatix will evaluate the current utilization vs the limit and triggers an issue if the percentage of usage crosses this number.",
    DOUBLE,
    threshold
  )

  /**
   * Registers the threshold parameter so it can be configured per rule.
   */
  override val metadata = RuleMetadata.builder(ruleName, ruleFriendlyName, ruleDescription, severity, ruleCategories, deviceCategory)
    .configParameter(highThresholdParameter)
    .build()

  /**
   * For example, with a parameter value of 80 and a latest limit of 500, usage is compared, in
   * thresholdDirection, with 500 × 80 / 100 = 400. The item alerts only if it also reaches
   * minimumValueToAlert.
   */
  override def expressionTree(context: RuleContext): StatusTreeExpression = {
    // Only the latest usage sample is compared.
    val inUseValue = TimeSeriesExpression[Double](usageMetricName).last
    // A null limitMetricName is matched first, since the limit metric is optional.
    val limitValue = limitMetricName match {
      // With a limit of 100, the threshold reduces to the parameter value itself. For example, 90
      // compares usage with 100 × 90 / 100 = 90.
      case null => ConstantExpression(Some(100.0))
      // Otherwise the latest sample of the limit metric is the limit.
      case name => TimeSeriesExpression[Double](name).last
    }
    // The outer level selects devices whose tags satisfy metaCondition.
    val devices = SelectTagsExpression(context.metaDao, Set(DeviceKey), metaCondition)

    // Each value of applicableMetricTag becomes one item.
    val usageItems = SelectTagsExpression(context.tsDao, Set(applicableMetricTag), withTagsCondition(usageMetricName))

    // The inner series selection fetches the limit metric only when one is named, so a null name
    // never reaches the metric set. Each item is named by its tag value and described with the
    // usage and limit in that order. Both inner levels become conditions, and the root carries the
    // headline, the constant description and the vendor-aware remediation steps.
    StatusTreeExpression(
      devices,
      StatusTreeExpression(
        usageItems,
        StatusTreeExpression(
          SelectTimeSeriesExpression[Double](
            context.tsDao,
            if (limitMetricName != null) Set(usageMetricName, limitMetricName) else Set(usageMetricName),
            denseOnly = false),
          And(
            generateCompareCondition(thresholdDirection, inUseValue, TimesExpression(limitValue, DivExpression(getParameterDouble(highThresholdParameter), ConstantExpression(Some(100.0))))),
            GreaterThanOrEqual(inUseValue, ConstantExpression(Some(minimumValueToAlert))))
        ).withSecondaryInfo(
          scopableStringFormatExpression("${scope(\"" + applicableMetricTag + "\")}"),
          scopableStringFormatExpression(alertItemDescriptionFormat, inUseValue, limitValue),
          alertItemsHeader)
          .asCondition()
      ).withoutInfo()
        .asCondition()
    ).withRootInfo(getHeadline(), ConstantExpression(alertDescription), ConditionalRemediationSteps(baseRemediationText, vendorToRemediationText: _*))
  }
}

/**
 * Defaults for the class constructor's default arguments, which reach them through the import of
 * this companion at the top of the file.
 */
object NearingCapacityWithItemsTemplateRule {
  private val DefaultSeverity = AlertSeverity.ERROR
  /**
   * Null means there is no limit metric, and the tree then uses a limit of 100.
   */
  private val DefaultLimitMetricName: String = null
  /**
   * A minimum of 0 means an item with negative latest usage never alerts, because of the
   * greater-or-equal check.
   */
  private val DefaultMinimumValueToAlert = 0d
  private val DefaultMetaCondition: TagsStoreCondition = True
  private val DefaultThresholdDirection = ThresholdDirection.ABOVE
  private val DefaultRuleCategories = Set[RuleCategory]()
  private val DefaultDeviceCategory = DeviceCategory.AllDevices

  /**
   * Declared for parse failures raised by the utils checks and readers below.
   */
  @throws(classOf[YamlRuleParseException])
  def fromYaml(yaml: YamlObject, utils: YamlRuleProcessorUtils): NearingCapacityWithItemsTemplateRule = {
    // Accepts the three item keys (applicable tag, item description format and items header), and
    // AlertDescriptionField rather than a format field, because the root description is used as a
    // constant.
    val allFields = Set(RuleNameField, RuleFriendlyNameField, RuleDescriptionField, SeverityField, UsageMetricNameField, LimitMetricNameField, ThresholdField,
      MinimumValueToAlertField, MetaConditionField, AlertDescriptionField, BaseRemediationTextField, ThresholdDirectionField,
      RuleCategoriesField, DeviceCategoryField, VendorToRemediationTextField, ApplicableMetricTagField, AlertItemDescriptionFormatField, AlertItemsHeaderField)
    // Keys are checked against allFields before any value is read.
    utils.validateNoExtraFields(yaml, allFields)

    val severity = utils.readOptional(yaml, SeverityField, utils.alertSeverityParser).getOrElse(DefaultSeverity)
    // An absent key keeps the null default, which selects the fixed limit of 100.
    val limitMetricName = utils.readOptional(yaml, LimitMetricNameField, utils.stringParser).getOrElse(DefaultLimitMetricName)
    val minimumValueToAlert = utils.readOptional(yaml, MinimumValueToAlertField, utils.doubleParser).getOrElse(DefaultMinimumValueToAlert)
    val metaCondition = utils.readOptional(yaml, MetaConditionField, utils.metaConditionParser).getOrElse(DefaultMetaCondition)
    val thresholdDirection = utils.readOptional(yaml, ThresholdDirectionField, utils.thresholdDirectionParser).getOrElse(DefaultThresholdDirection)
    val ruleCategories = utils.readOptionalSet(yaml, RuleCategoriesField, utils.ruleCategoryParser).getOrElse(DefaultRuleCategories)
    val deviceCategory = utils.readOptional(yaml, DeviceCategoryField, utils.deviceCategoryParser).getOrElse(DefaultDeviceCategory)
    // Arguments are named, so applicableMetricTag can come last here although it is second in the
    // constructor.
    new NearingCapacityWithItemsTemplateRule(
      ruleName = utils.readMandatory(yaml, RuleNameField, utils.stringParser),
      ruleFriendlyName = utils.readMandatory(yaml, RuleFriendlyNameField, utils.stringParser),
      ruleDescription = utils.readMandatory(yaml, RuleDescriptionField, utils.stringParser),
      severity = severity,
      usageMetricName = utils.readMandatory(yaml, UsageMetricNameField, utils.stringParser),
      limitMetricName = limitMetricName,
      threshold = utils.readMandatory(yaml, ThresholdField, utils.doubleParser),
      minimumValueToAlert = minimumValueToAlert,
      metaCondition = metaCondition,
      alertDescription = utils.readMandatory(yaml, AlertDescriptionField, utils.stringParser),
      baseRemediationText = utils.readMandatory(yaml, BaseRemediationTextField, utils.stringParser),
      alertItemDescriptionFormat = utils.readMandatory(yaml, AlertItemDescriptionFormatField, utils.stringParser),
      alertItemsHeader = utils.readMandatory(yaml, AlertItemsHeaderField, utils.stringParser),
      thresholdDirection = thresholdDirection,
      ruleCategories = ruleCategories,
      deviceCategory = deviceCategory,
      applicableMetricTag = utils.readMandatory(yaml, ApplicableMetricTagField, utils.stringParser))(
      utils.readOptionalVendorToRemediationText(yaml, VendorToRemediationTextField): _*)
  }
}
