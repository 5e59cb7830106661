package com.daldatix.server.rules.library.templates

import com.daldatix.apidata.time.TimeSpan
import com.daldatix.ruleengine.expressions.conditions._
import com.daldatix.ruleengine.expressions.core._
import com.daldatix.ruleengine.expressions.data.{SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.ruleengine.expressions.math.{DivExpression, MaxExpression, MinExpression, TimesExpression}
import com.daldatix.server.common.data.conditions.{True, TagsStoreCondition}
import com.daldatix.server.rules._
import com.daldatix.server.rules.library._
import com.daldatix.server.rules.library.yamlrules.{YamlRuleProcessorUtils, YamlRuleParseException}
import com.daldatix.server.rules.library.yamlrules.YamlRuleProcessorUtils._
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity
import net.jcazevedo.moultingyaml._
import com.daldatix.server.params.ParameterDefinition
import ParameterDefinition.UIType._
import NearingCapacityWithTimeFrameWithItemsTemplateRule._

/**
 * Alerting when the value of a metric (usually "in use") is nearing its limit by x% for y time.
 */
class NearingCapacityWithTimeFrameWithItemsTemplateRule (

  /**
   * The name of the rule.
   */
  ruleName: String,

  /**
   * The tag name which the rule will be applied on each of its values.
   */
  applicableMetricTag: String,

  /**
   * Friendly name of the rule (just a few words)
   */
  ruleFriendlyName: String,

  /**
   * A simple description of the rule
   */
  ruleDescription: String,

  /**
   * The rule severity. Default is ERROR
   */
  severity: AlertSeverity = DefaultSeverity,

  /**
   * The name of the metric which tracks the value in use
   */
  usageMetricName: String,

  /**
   * The name of the metric which tracks the limit.
   */
  limitMetricName: String = DefaultLimitMetricName,

  /**
   * The percentage value used for the threshold calculation.
   */
  threshold: Double,

  /**
   * The minimum values of usageMetricName which make it alert-able
   */
  minimumValueToAlert: Double = DefaultMinimumValueToAlert,

  /**
   * A condition on tags
   */
  metaCondition: TagsStoreCondition = DefaultMetaCondition,

  /**
   * Alert description - typically explaining the impact of the issue (and not the alert condition)
   */
  alertDescription: String,

  /**
   * The base remediation text
   */
  baseRemediationText: String,

  /**
   * The description for each item which is nearing capacity
   */
  alertItemDescriptionFormat: String,

  /**
   * The table header title for alerted items
   */
  alertItemsHeader: String,

  /**
   * Will the rule alert when value goes above or below the threshold
   */
  thresholdDirection: ThresholdDirection = DefaultThresholdDirection,

  /**
   * The categories for this rule. (Optional)
   */
  ruleCategories: Set[RuleCategory] = DefaultRuleCategories,

  /**
   * The device category (vendor/model) on which the rule will be applied. (Optional - defaults to all devices)
   */
  deviceCategory: DeviceCategory = DefaultDeviceCategory,

  /**
   * The time value used for the threshold calculation in minutes.
   */
  timeThreshold: Long)(

  /**
   * Vendor specific remediation steps
   */
  vendorToRemediationText: (RemediationStepCondition, String)*)

  extends PerDeviceRule
  with RuleHelper {

  /**
   * The name is fixed, not derived from ruleName, and is quoted inside the time threshold
   * parameter's description.
   */
  private[library] val highThresholdParameterName = s"High_Threshold_of_Store_use"

  private val highThresholdParameter = new ParameterDefinition(
    highThresholdParameterName,
    "",
    "High Threshold of Usage",
    s"daldatix will evaluate the current utilization vs the limit and triggers an issue if the percentage of usage crosses this number.",
    DOUBLE,
    threshold
  )

  private val timeThresholdParameterName = "time_frame_in_minutes"

  /**
   * The default is built from timeThreshold in minutes. The configured span is the window used
   * when selecting the time series.
   */
  private val timeThresholdParameter = new ParameterDefinition(
    timeThresholdParameterName,
    "",
    "Time Threshold",
    s"""The value of $usageMetricName needs to remain above the value set in "${highThresholdParameterName}" for this amount of time before a issue is triggered.""",
    TIMESPAN,
    TimeSpan.fromMinutes(timeThreshold)
  )

  /**
   * Both parameters are registered here so expressionTree reads the configured values through
   * getParameterDouble and getParameterTimeSpanForRule. The constructor's threshold and
   * timeThreshold serve only as defaults.
   */
  override val metadata = RuleMetadata.builder(ruleName, ruleFriendlyName, ruleDescription, severity, ruleCategories, deviceCategory)
    .configParameters(highThresholdParameter, timeThresholdParameter)
    .build()

  override def expressionTree(context: RuleContext): StatusTreeExpression = {
    // This takes the least breaching usage sample in the time frame (the lowest for above, the
    // highest for below). For the usage to be compared against the limit, it had to stay past the
    // threshold for the whole window, not just at one point.
    val inUseValue =
      if (thresholdDirection == ThresholdDirection.BELOW) MaxExpression(TimeSeriesExpression[Double](usageMetricName))
      else MinExpression(TimeSeriesExpression[Double](usageMetricName))
    val thresholdValue = getParameterDouble(highThresholdParameter)
    val limitValue = limitMetricName match {
      // With no limit metric the limit is a constant 100, so the usage metric is treated as a
      // percentage. Example: threshold 80 gives 100 * 80 / 100 = 80.
      case null => ConstantExpression(Some(100.0))
      case name => TimeSeriesExpression[Double](name).last
    }
    // With the default True condition, every device is selected.
    val devices = SelectTagsExpression(context.metaDao, Set(DeviceKey), metaCondition)

    // Each value of applicableMetricTag becomes one item, filtered by withTagsCondition on the
    // usage and limit metric names.
    val usageItems = SelectTagsExpression(context.tsDao, Set(applicableMetricTag), withTagsCondition(usageMetricName, limitMetricName))

    // Nesting is devices, then items per device, then the series per item. The compared value is
    // limit * threshold / 100, for example limit 2000 with threshold 80 gives 1600.
    StatusTreeExpression(
      devices,
      StatusTreeExpression(
        usageItems,
        StatusTreeExpression(
          SelectTimeSeriesExpression[Double](
            context.tsDao,
            if (limitMetricName != null) Set(usageMetricName, limitMetricName) else Set(usageMetricName),
            getParameterTimeSpanForRule(timeThresholdParameter),
            denseOnly = true),
          And(
            // compare the lowest value within the time frame with the limit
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

object NearingCapacityWithTimeFrameWithItemsTemplateRule {
  /**
   * These defaults are shared by the constructor and fromYaml, so an omitted YAML field behaves
   * like an omitted constructor argument.
   */
  private val DefaultSeverity = AlertSeverity.ERROR
  /**
   * Null is meaningful here. It selects the constant limit of 100 and fetches only the usage
   * series in expressionTree.
   */
  private val DefaultLimitMetricName: String = null
  /**
   * With the default of 0 the minimum-value clause only rejects negative lowest values.
   */
  private val DefaultMinimumValueToAlert = 0d
  private val DefaultMetaCondition: TagsStoreCondition = True
  private val DefaultThresholdDirection = ThresholdDirection.ABOVE
  private val DefaultRuleCategories = Set[RuleCategory]()
  private val DefaultDeviceCategory = DeviceCategory.AllDevices

  @throws(classOf[YamlRuleParseException])
  def fromYaml(yaml: YamlObject, utils: YamlRuleProcessorUtils): NearingCapacityWithTimeFrameWithItemsTemplateRule = {
    val allFields = Set(RuleNameField, RuleFriendlyNameField, RuleDescriptionField, SeverityField, UsageMetricNameField, LimitMetricNameField, ThresholdField, TimeThresholdField,
      MinimumValueToAlertField, MetaConditionField, AlertDescriptionField, BaseRemediationTextField, ThresholdDirectionField,
      RuleCategoriesField, DeviceCategoryField, VendorToRemediationTextField, ApplicableMetricTagField, AlertItemDescriptionFormatField, AlertItemsHeaderField)
    // Unknown keys are rejected before anything is read. Every field read below must be listed in
    // allFields.
    utils.validateNoExtraFields(yaml, allFields)

    val severity = utils.readOptional(yaml, SeverityField, utils.alertSeverityParser).getOrElse(DefaultSeverity)
    // A missing field keeps the null default rather than an empty string, which the null checks in
    // expressionTree rely on.
    val limitMetricName = utils.readOptional(yaml, LimitMetricNameField, utils.stringParser).getOrElse(DefaultLimitMetricName)
    val minimumValueToAlert = utils.readOptional(yaml, MinimumValueToAlertField, utils.doubleParser).getOrElse(DefaultMinimumValueToAlert)
    val metaCondition = utils.readOptional(yaml, MetaConditionField, utils.metaConditionParser).getOrElse(DefaultMetaCondition)
    val thresholdDirection = utils.readOptional(yaml, ThresholdDirectionField, utils.thresholdDirectionParser).getOrElse(DefaultThresholdDirection)
    val ruleCategories = utils.readOptionalSet(yaml, RuleCategoriesField, utils.ruleCategoryParser).getOrElse(DefaultRuleCategories)
    val deviceCategory = utils.readOptional(yaml, DeviceCategoryField, utils.deviceCategoryParser).getOrElse(DefaultDeviceCategory)
    val applicableMetricTag = utils.readMandatory(yaml, ApplicableMetricTagField, utils.stringParser)
    val ruleName = utils.readMandatory(yaml, RuleNameField, utils.stringParser)
    val ruleFriendlyName = utils.readMandatory(yaml, RuleFriendlyNameField, utils.stringParser)
    val ruleDescription = utils.readMandatory(yaml, RuleDescriptionField, utils.stringParser)
    val usageMetricName = utils.readMandatory(yaml, UsageMetricNameField, utils.stringParser)
    val threshold = utils.readMandatory(yaml, ThresholdField, utils.doubleParser)
    // The time frame is read as an int and widened to the Long constructor parameter. It is
    // interpreted as minutes.
    val timeThreshold = utils.readMandatory(yaml, TimeThresholdField, utils.intParser)
    val alertDescription = utils.readMandatory(yaml, AlertDescriptionField, utils.stringParser)
    val alertItemsHeader = utils.readMandatory(yaml, AlertItemsHeaderField, utils.stringParser)
    val baseRemediationText = utils.readMandatory(yaml, BaseRemediationTextField, utils.stringParser)
    val alertItemDescriptionFormat = utils.readMandatory(yaml, AlertItemDescriptionFormatField, utils.stringParser)
    val vendorToRemediationText = utils.readOptionalVendorToRemediationText(yaml, VendorToRemediationTextField)
    new NearingCapacityWithTimeFrameWithItemsTemplateRule(
      ruleName = ruleName,
      ruleFriendlyName = ruleFriendlyName,
      ruleDescription = ruleDescription,
      severity = severity,
      usageMetricName = usageMetricName,
      limitMetricName = limitMetricName,
      threshold = threshold,
      minimumValueToAlert = minimumValueToAlert,
      metaCondition = metaCondition,
      alertDescription = alertDescription,
      baseRemediationText = baseRemediationText,
      alertItemDescriptionFormat = alertItemDescriptionFormat,
      alertItemsHeader = alertItemsHeader,
      thresholdDirection = thresholdDirection,
      ruleCategories = ruleCategories,
      deviceCategory = deviceCategory,
      applicableMetricTag = applicableMetricTag,
      timeThreshold = timeThreshold)(vendorToRemediationText: _*)
  }
}
