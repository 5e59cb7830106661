package com.daldatix.server.rules.library.templates

import com.daldatix.apidata.time.TimeSpan
import com.daldatix.apidata.time.TimeSpan.TimePeriod
import com.daldatix.ruleengine.expressions._
import com.daldatix.ruleengine.expressions.core.StatusTreeExpression
import com.daldatix.ruleengine.expressions.data.{SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.server.common.data.conditions.{TagsStoreCondition, True}
import com.daldatix.server.params.ParameterDefinition
import com.daldatix.server.params.ParameterDefinition.UIType
import com.daldatix.server.rules.library.yamlrules.{YamlRuleParseException, YamlRuleProcessorUtils}
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.rules.{DeviceCategory, DeviceKey, RemediationStepCondition, RuleCategory, RuleContext, RuleMetadata, ThresholdDirection, timeIntervalNumeric}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity
import net.jcazevedo.moultingyaml.YamlObject

/**
 * These defaults back both fromYaml and the constructor's default arguments, so YAML-defined and
 * code-defined rules behave the same when a field is omitted.
 */
object TimeIntervalThresholdOnDoubleMetricTemplateRule {
  private val DefaultSeverity = AlertSeverity.ERROR
  private val DefaultMetaCondition: TagsStoreCondition = True
  private val DefaultThresholdDirection = ThresholdDirection.ABOVE
  private val DefaultRuleCategories = Set[RuleCategory]()
  private val DefaultDeviceCategory = DeviceCategory.AllDevices

  @throws[YamlRuleParseException]
  def fromYaml(yaml: YamlObject, utils: YamlRuleProcessorUtils): TimeIntervalThresholdOnDoubleMetricTemplateRule = {
    import YamlRuleProcessorUtils._

    val AllFields = Set(
      RuleNameField,
      RuleFriendlyNameField,
      RuleDescriptionField,
      SeverityField,
      MetricNameField,
      ThresholdField,
      MetricUnitsField,
      MetaConditionField,
      AlertDescriptionFormatField,
      AlertDescriptionValueUnitsField,
      BaseRemediationTextField,
      ThresholdDirectionField,
      RuleCategoriesField,
      DeviceCategoryField,
      VendorToRemediationTextField)
    // Validate before reading, so unknown or misspelled keys are rejected instead of silently
    // ignored. Every field read below, including VendorToRemediationTextField, must be listed in
    // AllFields, or valid YAML would be refused.
    utils.validateNoExtraFields(yaml, AllFields)

    // Optional fields fall back to the shared defaults. The defaults are an error severity, all
    // devices, no categories, a True meta-condition and ABOVE.
    val severity = utils.readOptional(yaml, SeverityField, utils.alertSeverityParser).getOrElse(DefaultSeverity)
    val metaCondition = utils.readOptional(yaml, MetaConditionField, utils.metaConditionParser).getOrElse(DefaultMetaCondition)
    val thresholdDirection = utils.readOptional(yaml, ThresholdDirectionField, utils.thresholdDirectionParser).getOrElse(DefaultThresholdDirection)
    val ruleCategories = utils.readOptionalSet(yaml, RuleCategoriesField, utils.ruleCategoryParser).getOrElse(DefaultRuleCategories)
    val deviceCategory = utils.readOptional(yaml, DeviceCategoryField, utils.deviceCategoryParser).getOrElse(DefaultDeviceCategory)

    // Mandatory fields are read while building the arguments. A missing or unparsable field
    // surfaces as the declared YamlRuleParseException, and no rule is built.
    new TimeIntervalThresholdOnDoubleMetricTemplateRule(
      ruleName = utils.readMandatory(yaml, RuleNameField, utils.stringParser),
      ruleFriendlyName = utils.readMandatory(yaml, RuleFriendlyNameField, utils.stringParser),
      ruleDescription = utils.readMandatory(yaml, RuleDescriptionField, utils.stringParser),
      severity = severity,
      metricName = utils.readMandatory(yaml, MetricNameField, utils.stringParser),
      threshold = convertFiniteDurationToTimeSpan(utils.readMandatory(yaml, ThresholdField, utils.timeIntervalParser)),
      metricUnits = utils.readMandatory(yaml, MetricUnitsField, utils.timePeriodParser),
      metaCondition = metaCondition,
      alertDescriptionFormat = utils.readMandatory(yaml, AlertDescriptionFormatField, utils.stringParser),
      alertDescriptionValueUnits = utils.readMandatory(yaml, AlertDescriptionValueUnitsField, utils.timePeriodParser),
      baseRemediationText = utils.readMandatory(yaml, BaseRemediationTextField, utils.stringParser),
      thresholdDirection = thresholdDirection,
      ruleCategories = ruleCategories,
      deviceCategory = deviceCategory
    )(utils.readOptionalVendorToRemediationText(yaml, VendorToRemediationTextField): _*)
  }
}

/**
 * Generates a "less than threshold is bad" or "more than threshold is bad"-style rule on a metric converted to a time span via the
 * TimeSpan utility.
 *
 * @param ruleName A unique identifier of the rule.
 * @param ruleFriendlyName The name of the rule, as it will appear in the UI and API.
 * @param ruleDescription The description of the rule, as it will appear in the UI and API.
 * @param severity The severity to use for alerts generated by this rule.
 * @param metricName The name of the metric on which this rule operates.
 * @param metricUnits The units represented by the value of the metric.
 * @param metaCondition A meta-condition that devices must match to be considered by this rule.
 * @param alertDescriptionFormat A string to use as a format string for generating the alert description. The format string
 *                              will be populated with the metric value on the device for which the alert is generated. This
 *                              parameter is a standard Java format string. Use %.2f to include the metric value.
 * @param alertDescriptionValueUnits The units to which to convert the metric's value before using it in the alert's description.
 * @param baseRemediationText Remediation steps for fixing this issue. Used in the device alert for any device not matching any
 *                           vendor in 'vendorToRemediationText'.
 * @param thresholdDirection Whether this rule should alert if the device's metric value is above or below a configured threshold.
 * @param vendorToRemediationText A mapping of (condition -> remediation text) to use as specific remediation instructions for
 *                                devices matching the specified conditions. This list allows providing remediation that is
 *                                tailored to a specific vendor, model and/or operating system version.
 */
class TimeIntervalThresholdOnDoubleMetricTemplateRule(ruleName: String,
                                                      ruleFriendlyName: String,
                                                      ruleDescription: String,
                                                      severity: AlertSeverity = TimeIntervalThresholdOnDoubleMetricTemplateRule.DefaultSeverity,
                                                      metricName: String,
                                                      threshold: TimeSpan,
                                                      metricUnits: TimePeriod,
                                                      metaCondition: TagsStoreCondition = TimeIntervalThresholdOnDoubleMetricTemplateRule.DefaultMetaCondition,
                                                      alertDescriptionFormat: String,
                                                      alertDescriptionValueUnits: TimePeriod,
                                                      baseRemediationText: String,
                                                      thresholdDirection: ThresholdDirection = TimeIntervalThresholdOnDoubleMetricTemplateRule.DefaultThresholdDirection,
                                                      ruleCategories: Set[RuleCategory] = TimeIntervalThresholdOnDoubleMetricTemplateRule.DefaultRuleCategories,
                                                      deviceCategory: DeviceCategory = TimeIntervalThresholdOnDoubleMetricTemplateRule.DefaultDeviceCategory)(vendorToRemediationText: (RemediationStepCondition, String)*) extends PerDeviceRule with RuleHelper {

  /**
   * This name is the key the threshold is stored and looked up under. It is visible within the
   * library package, so changing it affects anything reading the parameter by this name.
   */
  private[library] val thresholdParameterName = "threshold"

  /**
   * The UI text says "above" or "below" to match thresholdDirection, so it stays consistent with
   * the comparison generated in expressionTree.
   */
  private val thresholdParameter = new ParameterDefinition(
    thresholdParameterName,
    "",
    "Alerting Threshold",
    s"daldatix will trigger an issue if the value is ${if (thresholdDirection == ThresholdDirection.ABOVE) "above" else "below"} this value.",
    UIType.TIMESPAN,
    threshold)

  /**
   * Registering the parameter in the metadata is what makes the threshold configurable per rule.
   */
  override val metadata = RuleMetadata.builder(ruleName, ruleFriendlyName, ruleDescription, severity, ruleCategories, deviceCategory)
    .configParameter(thresholdParameter)
    .build()

  override def expressionTree(context: RuleContext): StatusTreeExpression = {
    // The metric's last raw double is read as a count of metricUnits. For example, 90 with seconds
    // becomes a 90-second span, so the comparison is against a duration rather than a bare number.
    val value = new TimeSeriesExpression[Double](metricName).last.toTimeSpan(metricUnits)

    // Compares against the configured threshold parameter, not the constructor's threshold. That
    // value only seeds the parameter definition, so user overrides take effect here.
    val thresholdValue = getParameterTimeSpanForRule(thresholdParameter).noneable

    // Loop over all appropriate device tags...
    StatusTreeExpression(
      new SelectTagsExpression(context.metaDao, Set(DeviceKey), metaCondition),
      // ...and loop over all appropriate metrics
      StatusTreeExpression(
        new SelectTimeSeriesExpression[Double](context.tsDao, Set(metricName), denseOnly = false),
        generateCompareCondition(thresholdDirection, value, thresholdValue)
      ).withRootInfo(
        getHeadline(),
        scopableStringFormatExpression(alertDescriptionFormat, value toDouble alertDescriptionValueUnits),
        ConditionalRemediationSteps(baseRemediationText, vendorToRemediationText: _*)
      ).asCondition()
    ).withoutInfo()
  }
}
