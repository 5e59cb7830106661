package com.daldatix.server.rules.library.templates

import com.daldatix.ruleengine.expressions.conditions.{And, GreaterThanOrEqual}
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.{SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.ruleengine.expressions.math.{DivExpression, TimesExpression}
import com.daldatix.server.common.data.conditions.{TagsStoreCondition, True}
import com.daldatix.server.params.ParameterDefinition
import com.daldatix.server.params.ParameterDefinition.UIType
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.rules.{DeviceCategory, DeviceKey, RemediationStepCondition, RuleCategory, RuleContext, RuleMetadata, ThresholdDirection}
import com.daldatix.server.rules.library.yamlrules.{YamlRuleParseException, YamlRuleProcessorUtils}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity
import com.daldatix.server.rules.library.yamlrules.YamlRuleProcessorUtils._
import net.jcazevedo.moultingyaml.YamlObject

object NearingCapacityTemplateRule {
  private val DefaultSeverity: AlertSeverity = AlertSeverity.ERROR
  /**
   * Null means "no limit metric"; the expression tree then uses a limit of 100.
   */
  private val DefaultLimitMetricName: String = null
  private val DefaultMinimumValueToAlert: Double = 0.0
  private val DefaultMetaCondition: TagsStoreCondition = True
  private val DefaultThresholdDirection: ThresholdDirection = ThresholdDirection.ABOVE
  private val DefaultRuleCategories: Set[RuleCategory] = Set()
  private val DefaultDeviceCategory: DeviceCategory = DeviceCategory.AllDevices

  /**
   * Builds the template rule from a yaml object.
   *
   * Mandatory fields: RuleNameField, RuleFriendlyNameField, RuleDescriptionField, UsageMetricNameField,
   * ThresholdField, AlertDescriptionFormatField, BaseRemediationTextField.
   * Optional fields: SeverityField, LimitMetricNameField, MinimumValueToAlertField, MetaConditionField,
   * ThresholdDirectionField, RuleCategoriesField, DeviceCategoryField, VendorToRemediationTextField.
   */
  @throws[YamlRuleParseException]
  def fromYaml(yaml: YamlObject, utils: YamlRuleProcessorUtils): NearingCapacityTemplateRule = {
    import utils._

    val AllFields =
      Set(
        RuleNameField,
        RuleFriendlyNameField,
        RuleDescriptionField,
        SeverityField,
        UsageMetricNameField,
        LimitMetricNameField,
        ThresholdField,
        MinimumValueToAlertField,
        MetaConditionField,
        AlertDescriptionFormatField,
        BaseRemediationTextField,
        ThresholdDirectionField,
        RuleCategoriesField,
        DeviceCategoryField,
        VendorToRemediationTextField
      )

    validateNoExtraFields(yaml, AllFields)

    val severity: AlertSeverity = readOptional(yaml, SeverityField, alertSeverityParser).getOrElse(DefaultSeverity)
    val limitMetricName: String = readOptional(yaml, LimitMetricNameField, stringParser).getOrElse(DefaultLimitMetricName)
    val minimumValueToAlert: Double = readOptional(yaml, MinimumValueToAlertField, doubleParser).getOrElse(DefaultMinimumValueToAlert)
    val metaCondition: TagsStoreCondition = readOptional(yaml, MetaConditionField, metaConditionParser).getOrElse(DefaultMetaCondition)
    val thresholdDirection: ThresholdDirection = readOptional(yaml, ThresholdDirectionField, thresholdDirectionParser).getOrElse(DefaultThresholdDirection)
    val ruleCategories: Set[RuleCategory] = readOptionalSet(yaml, RuleCategoriesField, ruleCategoryParser).getOrElse(DefaultRuleCategories)
    val deviceCategory: DeviceCategory = readOptional(yaml, DeviceCategoryField, deviceCategoryParser).getOrElse(DefaultDeviceCategory)

    new NearingCapacityTemplateRule(
      ruleName = readMandatory(yaml, RuleNameField, stringParser),
      ruleFriendlyName = readMandatory(yaml, RuleFriendlyNameField, stringParser),
      ruleDescription = readMandatory(yaml, RuleDescriptionField, stringParser),
      severity = severity,
      usageMetricName = readMandatory(yaml, UsageMetricNameField, stringParser),
      limitMetricName = limitMetricName,
      threshold = readMandatory(yaml, ThresholdField, doubleParser),
      minimumValueToAlert = minimumValueToAlert,
      metaCondition = metaCondition,
      alertDescriptionFormat = readMandatory(yaml, AlertDescriptionFormatField, stringParser),
      baseRemediationText = readMandatory(yaml, BaseRemediationTextField, stringParser),
      thresholdDirection = thresholdDirection,
      ruleCategories = ruleCategories,
      deviceCategory = deviceCategory
    )(readOptionalVendorToRemediationText(yaml, VendorToRemediationTextField): _*)
  }
}

/**
 * This rule is triggered when the latest usage crosses the threshold, in percent of the limit.
 *
 * @param ruleName                unique name of the rule
 * @param ruleFriendlyName        user-friendly name of the rule
 * @param ruleDescription         user-friendly description of the rule
 * @param severity                alert severity of the rule
 * @param usageMetricName         name of the metric used for current usage
 * @param limitMetricName         optional, name of the metric used for limit. If it's set to null then 100 is the limit
 * @param threshold               default high threshold of usage (in percent of the limit)
 * @param minimumValueToAlert     the minimum value to alert on, default is 0
 * @param metaCondition           optional, condition on devices' meta-data, default is all devices
 * @param alertDescriptionFormat  Alert description, formatted with the current usage and the limit, in this order.
 * @param baseRemediationText     Generic remediation text
 * @param thresholdDirection      the direction of the threshold: above or below the value
 * @param ruleCategories          the categories assigned to the rule
 * @param deviceCategory          the device category/domain this rule refers to. Default is AllDevices
 * @param vendorToRemediationText Vendor specific remediation text (optional).
 */
class NearingCapacityTemplateRule(
  ruleName: String,
  ruleFriendlyName: String,
  ruleDescription: String,
  severity: AlertSeverity = NearingCapacityTemplateRule.DefaultSeverity,
  usageMetricName: String,
  limitMetricName: String = NearingCapacityTemplateRule.DefaultLimitMetricName,
  threshold: Double,
  minimumValueToAlert: Double = NearingCapacityTemplateRule.DefaultMinimumValueToAlert,
  metaCondition: TagsStoreCondition = NearingCapacityTemplateRule.DefaultMetaCondition,
  alertDescriptionFormat: String,
  baseRemediationText: String,
  thresholdDirection: ThresholdDirection = NearingCapacityTemplateRule.DefaultThresholdDirection,
  ruleCategories: Set[RuleCategory] = NearingCapacityTemplateRule.DefaultRuleCategories,
  deviceCategory: DeviceCategory = NearingCapacityTemplateRule.DefaultDeviceCategory
)(vendorToRemediationText: (RemediationStepCondition, String)*) extends PerDeviceRule with RuleHelper {

  private[library] val highThresholdParameterName = "High_Threshold_of_Store_use"

  private val highThresholdParameter = new ParameterDefinition(
    highThresholdParameterName,
    "",
    "High Threshold of Usage",
    "daldatix will evaluate the current utilization vs the limit and trigger and issue if the percentage of usage crosses this number.",
    UIType.DOUBLE,
    threshold
  )

  override val metadata = RuleMetadata.builder(ruleName, ruleFriendlyName, ruleDescription, severity, ruleCategories, deviceCategory)
    .configParameter(highThresholdParameter)
    .build()

  override def expressionTree(context: RuleContext) = {
    // Only the latest usage sample is compared.
    val inUseValue = TimeSeriesExpression[Double](usageMetricName).last
    // Without a limit metric the usage is treated as a percentage of 100.
    val limitValue = limitMetricName match {
      case null => ConstantExpression(Some(100.0))
      case limit => TimeSeriesExpression[Double](limit).last
    }

    StatusTreeExpression(
      SelectTagsExpression(context.metaDao, Set(DeviceKey), metaCondition),
      StatusTreeExpression(
        SelectTimeSeriesExpression[Double](
          context.tsDao,
          if (limitMetricName != null) Set(usageMetricName, limitMetricName) else Set(usageMetricName),
          denseOnly = false),
        And(
          generateCompareCondition(thresholdDirection, inUseValue, TimesExpression(limitValue, DivExpression(getParameterDouble(highThresholdParameter), ConstantExpression(Some(100.0))))),
          GreaterThanOrEqual(inUseValue, ConstantExpression(Some(minimumValueToAlert)))
        )
      ).withRootInfo(
        getHeadline(),
        scopableStringFormatExpression(alertDescriptionFormat, inUseValue, limitValue),
        ConditionalRemediationSteps(baseRemediationText, vendorToRemediationText: _*)
      ).asCondition()
    ).withoutInfo()
  }
}
