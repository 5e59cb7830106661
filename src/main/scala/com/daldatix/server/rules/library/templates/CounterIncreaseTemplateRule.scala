/*
 * Defines a YAML-configurable rule template that alerts when a counter metric rose by more than a
 * minimum within a configurable time frame. fromYaml validates the keys, reads mandatory and
 * optional fields and builds the rule. The class exposes the time frame as a parameter whose
 * default is timeThreshold minutes. expressionTree compares the last value of the selected series
 * with its first. When applicableMetricTag is set the alert lists one row per tag value; when it
 * is null the device gets one alert without rows.
 */
package com.daldatix.server.rules.library.templates

import com.daldatix.apidata.time.TimeSpan
import com.daldatix.ruleengine.expressions.conditions.GreaterThan
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.{SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.ruleengine.expressions.math.MinusExpression
import com.daldatix.ruleengine.expressions.utility.HeadExpression
import com.daldatix.server.common.data.conditions.{TagsStoreCondition, True}
import com.daldatix.server.params.ParameterDefinition
import com.daldatix.server.params.ParameterDefinition.UIType
import com.daldatix.server.rules._
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.rules.library.yamlrules.{YamlRuleParseException, YamlRuleProcessorUtils}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity
import net.jcazevedo.moultingyaml.YamlObject

object CounterIncreaseTemplateRule {
  private val DefaultSeverity: AlertSeverity = AlertSeverity.ERROR
  /**
   * Any increase at all alerts by default.
   */
  private val DefaultMinimumValueToAlert: Double = 0.0
  /**
   * Null means a single alert per device, without items.
   */
  private val DefaultApplicableMetricTag: String = null
  /**
   * Only used as the header in the per-item branch of expressionTree.
   */
  private val DefaultAlertItemsHeader: String = null
  /**
   * Formatted with the increase. %.0f prints no decimals, so an increase of 12.4 shows as "The
   * counter increased by 12."
   */
  private val DefaultAlertItemDescriptionFormat: String = "The counter increased by %.0f."
  private val DefaultMetaCondition: TagsStoreCondition = True
  /**
   * No rule categories unless the YAML lists some.
   */
  private val DefaultRuleCategories: Set[RuleCategory] = Set()
  private val DefaultDeviceCategory: DeviceCategory = DeviceCategory.AllDevices

  /**
   * Unlike the cluster template, metricName and timeThreshold are mandatory here. The name,
   * friendly name, descriptions and base remediation text are mandatory as well.
   */
  @throws[YamlRuleParseException]
  def fromYaml(yaml: YamlObject, utils: YamlRuleProcessorUtils): CounterIncreaseTemplateRule = {
    import YamlRuleProcessorUtils._
    import utils._
    // Every key fromYaml reads; validateNoExtraFields checks the object against this set.
    val AllFields = Set(
      RuleNameField,
      RuleFriendlyNameField,
      RuleDescriptionField,
      SeverityField,
      MetricNameField,
      TimeThresholdField,
      MinimumValueToAlertField,
      ApplicableMetricTagField,
      AlertItemsHeaderField,
      AlertItemDescriptionFormatField,
      AlertDescriptionField,
      BaseRemediationTextField,
      MetaConditionField,
      RuleCategoriesField,
      DeviceCategoryField,
      VendorToRemediationTextField)
    validateNoExtraFields(yaml, AllFields)

    val severity = readOptional(yaml, SeverityField, alertSeverityParser) getOrElse DefaultSeverity
    val minimumValueToAlert = readOptional(yaml, MinimumValueToAlertField, doubleParser) getOrElse DefaultMinimumValueToAlert
    // A missing key leaves the tag null, which selects the single-alert branch in expressionTree.
    val applicableMetricTag = readOptional(yaml, ApplicableMetricTagField, stringParser) getOrElse DefaultApplicableMetricTag
    val alertItemsHeader = readOptional(yaml, AlertItemsHeaderField, stringParser) getOrElse DefaultAlertItemsHeader
    val alertItemDescriptionFormat = readOptional(yaml, AlertItemDescriptionFormatField, stringParser) getOrElse DefaultAlertItemDescriptionFormat
    val metaCondition = readOptional(yaml, MetaConditionField, metaConditionParser) getOrElse DefaultMetaCondition
    val ruleCategories = readOptionalSet(yaml, RuleCategoriesField, ruleCategoryParser) getOrElse DefaultRuleCategories
    val deviceCategory = readOptional(yaml, DeviceCategoryField, deviceCategoryParser) getOrElse DefaultDeviceCategory

    // timeThreshold is read as an Int and widened to the Long constructor parameter.
    new CounterIncreaseTemplateRule(
      ruleName = readMandatory(yaml, RuleNameField, stringParser),
      ruleFriendlyName = readMandatory(yaml, RuleFriendlyNameField, stringParser),
      ruleDescription = readMandatory(yaml, RuleDescriptionField, stringParser),
      severity = severity,
      metricName = readMandatory(yaml, MetricNameField, stringParser),
      timeThreshold = readMandatory(yaml, TimeThresholdField, intParser),
      minimumValueToAlert = minimumValueToAlert,
      applicableMetricTag = applicableMetricTag,
      alertItemsHeader = alertItemsHeader,
      alertItemDescriptionFormat = alertItemDescriptionFormat,
      alertDescription = readMandatory(yaml, AlertDescriptionField, stringParser),
      baseRemediationText = readMandatory(yaml, BaseRemediationTextField, stringParser),
      metaCondition = metaCondition,
      ruleCategories = ruleCategories,
      deviceCategory = deviceCategory)(readOptionalVendorToRemediationText(yaml, VendorToRemediationTextField): _*)
  }
}

/**
  * A template for a rule that alerts when a counter metric increased within the configured time frame,
  * i.e. its last value is larger than its first value in the time frame by more than `minimumValueToAlert`.
  *
  * @param metricName                 The name of the counter time series.
  * @param timeThreshold              The default time frame, in minutes.
  * @param minimumValueToAlert        The increase must be larger than this value to alert. Default is 0.
  * @param applicableMetricTag        Should only be specified if the rule is expected to raise an issue per item.
  * @param alertItemsHeader           The header of the list of alert items.
  * @param alertItemDescriptionFormat The description of each item, formatted with the increase.
  */
class CounterIncreaseTemplateRule(
  ruleName: String,
  ruleFriendlyName: String,
  ruleDescription: String,
  severity: AlertSeverity = CounterIncreaseTemplateRule.DefaultSeverity,
  metricName: String,
  timeThreshold: Long,
  minimumValueToAlert: Double = CounterIncreaseTemplateRule.DefaultMinimumValueToAlert,
  applicableMetricTag: String = CounterIncreaseTemplateRule.DefaultApplicableMetricTag,
  alertItemsHeader: String = CounterIncreaseTemplateRule.DefaultAlertItemsHeader,
  alertItemDescriptionFormat: String = CounterIncreaseTemplateRule.DefaultAlertItemDescriptionFormat,
  alertDescription: String,
  baseRemediationText: String,
  metaCondition: TagsStoreCondition = CounterIncreaseTemplateRule.DefaultMetaCondition,
  ruleCategories: Set[RuleCategory] = CounterIncreaseTemplateRule.DefaultRuleCategories,
  deviceCategory: DeviceCategory = CounterIncreaseTemplateRule.DefaultDeviceCategory)(vendorToRemediationText: (RemediationStepCondition, String)*) extends PerDeviceRule with RuleHelper {

  private val timeThresholdParameterName = "time_frame_in_minutes"
  /**
   * The description interpolates metricName, and the default value is timeThreshold minutes as a
   * TimeSpan.
   */
  private val timeThresholdParameter = new ParameterDefinition(
    timeThresholdParameterName,
    "",
    "Time Threshold",
    s"""daldatix will trigger an issue if the value of $metricName increased during this amount of time.""",
    UIType.TIMESPAN,
    TimeSpan.fromMinutes(timeThreshold))

  override val metadata =
    RuleMetadata.builder(ruleName, ruleFriendlyName, ruleDescription, severity, ruleCategories, deviceCategory)
      .configParameter(timeThresholdParameter)
      .build()

  /**
   * The increase is built once and shared by the condition and by the per-item description. Both
   * therefore see the same difference between counter.last and the head of the series.
   */
  override def expressionTree(context: RuleContext) = {
    val counter = new TimeSeriesExpression[Double](metricName)
    // The difference between the last value and the first value of the time frame.
    val increase = MinusExpression(counter.last, HeadExpression(counter))
    // The comparison is strict. With the default 0.0, a counter reading 100 then 105 gives 5 and
    // alerts, and a flat counter gives 0 and does not. A counter that restarted, say 500 then 20,
    // gives -480 and never alerts. With a minimum of 5, an increase of exactly 5 does not alert.
    val increased = GreaterThan(increase, ConstantExpression(Some(minimumValueToAlert)))
    // The same series selection, sized by the time-frame parameter, is used by both branches
    // below.
    val series = SelectTimeSeriesExpression[Double](context.tsDao, Set(metricName), getParameterTimeSpanForRule(timeThresholdParameter), denseOnly = false)

    // The branch is chosen once when the tree is built, from whether applicableMetricTag is null.
    // In the per-item branch, each tag value of series carrying metricName is checked on its own.
    // Its row shows the tag value and the formatted increase, and the grouping tree drops its own
    // info. In both branches, root info at device level holds the headline, alertDescription and
    // remediation.
    StatusTreeExpression(
      SelectTagsExpression(context.metaDao, Set(DeviceKey), metaCondition),
      if (applicableMetricTag != null) {
        // An alert per item.
        StatusTreeExpression(
          SelectTagsExpression(context.tsDao, Set(applicableMetricTag), withTagsCondition(metricName)),
          StatusTreeExpression(series, increased).withSecondaryInfo(
            scopableStringFormatExpression("${scope(\"" + applicableMetricTag + "\")}"),
            scopableStringFormatExpression(alertItemDescriptionFormat, increase),
            alertItemsHeader).asCondition()
        ).withoutInfo().asCondition()
      } else {
        // A single alert for the whole device.
        StatusTreeExpression(series, increased).withoutInfo().asCondition()
      }
    ).withRootInfo(
      getHeadline(),
      new ConstantExpression[String](alertDescription),
      ConditionalRemediationSteps(baseRemediationText, vendorToRemediationText: _*))
  }
}
