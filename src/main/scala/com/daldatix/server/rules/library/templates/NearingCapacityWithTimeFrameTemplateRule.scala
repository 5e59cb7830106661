package com.daldatix.server.rules.library.templates

import com.daldatix.apidata.time.TimeSpan
import com.daldatix.ruleengine.expressions.conditions.{And, GreaterThanOrEqual}
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.{SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.ruleengine.expressions.math.{DivExpression, MaxExpression, MinExpression, TimesExpression}
import com.daldatix.server.common.data.conditions.{TagsStoreCondition, True}
import com.daldatix.server.params.ParameterDefinition
import com.daldatix.server.params.ParameterDefinition.UIType
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.rules.{DeviceCategory, DeviceKey, RemediationStepCondition, RuleCategory, RuleContext, RuleMetadata, ThresholdDirection}
import com.daldatix.server.rules.library.yamlrules.{YamlRuleParseException, YamlRuleProcessorUtils}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity
import com.daldatix.server.rules.library.yamlrules.YamlRuleProcessorUtils._
import net.jcazevedo.moultingyaml.YamlObject

object NearingCapacityWithTimeFrameTemplateRule {
   private val DefaultSeverity: AlertSeverity = AlertSeverity.ERROR
  /**
   * Null means "no limit metric". The expression tree checks for null and falls back to a limit of
   * 100.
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
   * The following fields are mandatory and have no defaults:
   * * RuleNameField
   * * RuleFriendlyNameField
   * * RuleDescriptionField
   * * UsageMetricNameField
   * * ThresholdField
   * * TimeThresholdField
   * * AlertDescriptionFormatField
   * * BaseRemediationTextField
   *
   * The following fields are optional and have defaults:
   * * SeverityField - default is [[DefaultSeverity]]
   * * LimitMetricNameField - no default. If this field is not specified, 100 is used as the limit
   * * MinimumValueToAlertField - default is [[DefaultMinimumValueToAlert]]
   * * MetaConditionField - default is [[DefaultMetaCondition]]
   * * ThresholdDirectionField - default is [[DefaultThresholdDirection]]
   * * RuleCategoriesField - default is [[DefaultRuleCategories]]
   * * DeviceCategoryField - default is [[DefaultDeviceCategory]]
   * * VendorToRemediationTextField - no default
   */
  @throws[YamlRuleParseException]
  def fromYaml(yaml: YamlObject, utils: YamlRuleProcessorUtils): NearingCapacityWithTimeFrameTemplateRule = {
    import utils._

    // Any key missing from this set is rejected by the check below, so every new field must be
    // added here as well as read.
    val AllFields =
      Set(
        RuleNameField,
        RuleFriendlyNameField,
        RuleDescriptionField,
        SeverityField,
        UsageMetricNameField,
        LimitMetricNameField,
        ThresholdField,
        TimeThresholdField,
        MinimumValueToAlertField,
        MetaConditionField,
        AlertDescriptionFormatField,
        BaseRemediationTextField,
        ThresholdDirectionField,
        RuleCategoriesField,
        DeviceCategoryField,
        VendorToRemediationTextField
      )

    // Unknown keys fail the parse instead of being ignored, so a misspelled optional field cannot
    // silently fall back to its default.
    validateNoExtraFields(yaml, AllFields)

    val severity: AlertSeverity = readOptional(yaml, SeverityField, alertSeverityParser).getOrElse(DefaultSeverity)
    // An absent field keeps the null default, which turns on the fixed limit of 100.
    val limitMetricName: String = readOptional(yaml, LimitMetricNameField, stringParser).getOrElse(DefaultLimitMetricName)
    val minimumValueToAlert: Double = readOptional(yaml, MinimumValueToAlertField, doubleParser).getOrElse(DefaultMinimumValueToAlert)
    val metaCondition: TagsStoreCondition = readOptional(yaml, MetaConditionField, metaConditionParser).getOrElse(DefaultMetaCondition)
    val thresholdDirection: ThresholdDirection = readOptional(yaml, ThresholdDirectionField, thresholdDirectionParser).getOrElse(DefaultThresholdDirection)
    val ruleCategories: Set[RuleCategory] = readOptionalSet(yaml, RuleCategoriesField, ruleCategoryParser).getOrElse(DefaultRuleCategories)
    val deviceCategory: DeviceCategory = readOptional(yaml, DeviceCategoryField, deviceCategoryParser).getOrElse(DefaultDeviceCategory)

    val ruleName = readMandatory(yaml, RuleNameField, stringParser)
    val ruleFriendlyName = readMandatory(yaml, RuleFriendlyNameField, stringParser)
    val ruleDescription = readMandatory(yaml, RuleDescriptionField, stringParser)
    val usageMetricName = readMandatory(yaml, UsageMetricNameField, stringParser)
    val threshold = readMandatory(yaml, ThresholdField, doubleParser)
    // Read as an int and widened to the Long constructor argument. The value is in minutes.
    val timeThreshold = readMandatory(yaml, TimeThresholdField, intParser)
    val alertDescriptionFormat = readMandatory(yaml, AlertDescriptionFormatField, stringParser)
    val baseRemediationText = readMandatory(yaml, BaseRemediationTextField, stringParser)
    val vendorToRemediationText = readOptionalVendorToRemediationText(yaml, VendorToRemediationTextField)

    // The vendor remediation pairs go in the second parameter list as varargs. An absent field
    // gives no pairs, so only the base text is used.
    new NearingCapacityWithTimeFrameTemplateRule(
      ruleName = ruleName,
      ruleFriendlyName = ruleFriendlyName,
      ruleDescription = ruleDescription,
      severity = severity,
      usageMetricName = usageMetricName,
      limitMetricName = limitMetricName,
      threshold = threshold,
      minimumValueToAlert = minimumValueToAlert,
      metaCondition = metaCondition,
      alertDescriptionFormat = alertDescriptionFormat,
      baseRemediationText = baseRemediationText,
      thresholdDirection = thresholdDirection,
      ruleCategories = ruleCategories,
      deviceCategory = deviceCategory,
      timeThreshold = timeThreshold
    )(vendorToRemediationText: _*)
  }
}

/**
 * This rule is triggered when the percentage of usage crosses the threshold during
 * the whole configured time frame, i.e. the lowest sample of the time frame is in breach.
 *
 * Example, with a threshold of 95:
 * [10, 11, 12, 90, 96, 97, 98, 99] - NO
 * [95, 96, 97, 98, 99]             - YES
 *
 * @param ruleName                   unique name of the rule
 * @param ruleFriendlyName           user-friendly name of the rule
 * @param ruleDescription            user-friendly description of the rule
 * @param severity                   alert severity of the rule
 * @param usageMetricName            name of the metric used for current usage
 * @param limitMetricName            optional, name of the metric used for limit. If it's set to null then 100 is the limit
 * @param threshold                  default high threshold of usage (in percent of the limit)
 * @param minimumValueToAlert        the minimum value to alert on. We won't alert if the value is below this value,
 *                                   default is 0
 * @param metaCondition              optional, condition on devices' meta-data, default is all devices
 * @param alertDescriptionFormat     Alert description if the threshold criteria is met.
 *                                   It is formatted with the current usage and the limit, in this order.
 * @param baseRemediationText        Generic remediation text that will be used if vendorToRemediationText won't contain remediation text for the
 *                                   matched vendor
 * @param thresholdDirection         the direction of the threshold: above or below the value
 * @param ruleCategories             the categories assigned to the rule
 * @param deviceCategory             the device category/domain this rule refers to. Default is AllDevices
 * @param timeThreshold              default time frame, in minutes
 * @param vendorToRemediationText    Vendor specific remediation text (optional).
 */
class NearingCapacityWithTimeFrameTemplateRule(
  ruleName: String,
  ruleFriendlyName: String,
  ruleDescription: String,
  severity: AlertSeverity = NearingCapacityWithTimeFrameTemplateRule.DefaultSeverity,
  usageMetricName: String,
  limitMetricName: String = NearingCapacityWithTimeFrameTemplateRule.DefaultLimitMetricName,
  threshold: Double,
  minimumValueToAlert: Double = NearingCapacityWithTimeFrameTemplateRule.DefaultMinimumValueToAlert,
  metaCondition: TagsStoreCondition = NearingCapacityWithTimeFrameTemplateRule.DefaultMetaCondition,
  alertDescriptionFormat: String,
  baseRemediationText: String,
  thresholdDirection: ThresholdDirection = NearingCapacityWithTimeFrameTemplateRule.DefaultThresholdDirection,
  ruleCategories: Set[RuleCategory] = NearingCapacityWithTimeFrameTemplateRule.DefaultRuleCategories,
  deviceCategory: DeviceCategory = NearingCapacityWithTimeFrameTemplateRule.DefaultDeviceCategory,
  timeThreshold: Long
)(vendorToRemediationText: (RemediationStepCondition, String)*) extends PerDeviceRule with RuleHelper {

  /**
   * Visible across the library package so other code there can refer to this parameter by name.
   */
  private[library] val highThresholdParameterName = "High_Threshold_of_Store_use"

  private val highThresholdParameter = new ParameterDefinition(
    highThresholdParameterName,
    "",
    "High Threshold of Usage",
    "daldatix will evaluate the current utilization vs the limit and trigger and issue if the percentage of usage crosses this number.",
    UIType.DOUBLE,
    threshold
  )

  /**
   * The default window comes from timeThreshold in minutes, so 15 gives a 15-minute window.
   */
  private val timeThresholdParameterName = "time_frame_in_minutes"
  private val timeThresholdParameter = new ParameterDefinition(
    timeThresholdParameterName,
    "",
    "Time Threshold",
    s"""The value of $usageMetricName needs to remain above the value set in "$highThresholdParameterName" for this amount of time before a issue is triggered.""",
    UIType.TIMESPAN,
    TimeSpan.fromMinutes(timeThreshold)
  )

  /**
   * Both parameters are registered here. The expression tree reads their configured values rather
   * than the constructor defaults.
   */
  override val metadata = RuleMetadata.builder(ruleName, ruleFriendlyName, ruleDescription, severity, ruleCategories, deviceCategory)
    .configParameters(highThresholdParameter, timeThresholdParameter)
    .build()

  override def expressionTree(context: RuleContext) = {
    // The least breaching sample in the time frame is compared (the lowest for above, the highest
    // for below), so every sample must breach. With threshold 95 and direction above, [95, 96, 97]
    // alerts but [90, 96, 97] does not.
    val inUseValue =
      if (thresholdDirection == ThresholdDirection.BELOW) MaxExpression(TimeSeriesExpression[Double](usageMetricName))
      else MinExpression(TimeSeriesExpression[Double](usageMetricName))
    val highThresholdValue = getParameterDouble(highThresholdParameter)
    // Without a limit metric the usage is treated as a percentage of 100, so threshold 95 compares
    // against 95. With a limit metric whose last value is 2000 and threshold 80, the comparison
    // value is 2000 * 80 / 100 = 1600.
    val limitValue = limitMetricName match {
      case null => ConstantExpression(Some(100.0))
      // Only the newest limit sample is used, while usage takes its minimum over the whole window.
      case limit => TimeSeriesExpression[Double](limitMetricName).last
    }

    // The outer tree picks devices whose meta-data matches metaCondition. The inner tree evaluates
    // their series over the configured time frame.
    StatusTreeExpression(
      SelectTagsExpression(context.metaDao, Set(DeviceKey), metaCondition),
      StatusTreeExpression(
        SelectTimeSeriesExpression[Double](
          context.tsDao,
          if (limitMetricName != null) Set(usageMetricName, limitMetricName) else Set(usageMetricName),
          getParameterTimeSpanForRule(timeThresholdParameter),
          denseOnly = true),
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
