/*
 * Builds a per-device rule that alerts when a metric holding a date, in seconds, falls before now
 * plus a configurable lead time, and a factory that builds this rule from YAML. The constructor
 * turns the day-count threshold into the default of a timespan parameter and records it in the
 * metadata. At evaluation, expressionTree reads that parameter back through
 * getParameterTimeSpanForTimeSeries. The companion's fromYaml rejects unknown keys, reads the
 * required and optional fields with their defaults, and calls the constructor.
 */
package com.daldatix.server.rules.library.templates

import com.daldatix.apidata.time.TimeSpan.TimePeriod.SECOND
import com.daldatix.apidata.time.TimeSpan
import com.daldatix.ruleengine.expressions.OptionalDoubleExpressionExtensions
import com.daldatix.ruleengine.expressions.conditions.LesserThan
import com.daldatix.ruleengine.expressions.core.StatusTreeExpression
import com.daldatix.ruleengine.expressions.data.{SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.ruleengine.expressions.math.PlusExpression
import com.daldatix.ruleengine.expressions.utility.NowExpression
import com.daldatix.server.params.ParameterDefinition
import com.daldatix.server.params.ParameterDefinition.UIType
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.rules.library.yamlrules.{YamlRuleParseException, YamlRuleProcessorUtils}
import com.daldatix.server.rules.library.yamlrules.YamlRuleProcessorUtils._
import com.daldatix.server.rules.{DeviceCategory, DeviceKey, RemediationStepCondition, RuleCategory, RuleContext, RuleMetadata, timeIntervalNumeric}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity
import com.daldatix.ruleengine.expressions.data.SelectTagsExpression
import com.daldatix.server.common.data.conditions.True
import net.jcazevedo.moultingyaml.YamlObject

class ValueNearExpirationDateTemplateRule(ruleName: String,
                                          ruleFriendlyName: String,
                                          ruleDescription: String,
                                          severity: AlertSeverity = ValueNearExpirationDateTemplateRule.DefaultSeverity,
                                          metricName: String,
                                          threshold: Int,
                                          alertDescription: String,
                                          baseRemediationText: String,
                                          ruleCategories: Set[RuleCategory] = ValueNearExpirationDateTemplateRule.DefaultRuleCategories,
                                          deviceCategory: DeviceCategory = ValueNearExpirationDateTemplateRule.DefaultDeviceCategory)
                                         (vendorToRemediationText: (RemediationStepCondition, String)*)
  extends PerDeviceRule with RuleHelper {

  /**
   * Key under which the configured lead time is stored and looked up; renaming it separates the
   * rule from values users saved earlier.
   */
  private val highThresholdParameterName = "Ahead_Alerting_Threshold"
  private val highThresholdParameter =
    // The default is threshold days, so a YAML threshold of 90 alerts 90 days ahead until a user
    // sets another TIMESPAN value.
    new ParameterDefinition(highThresholdParameterName, "", "Expiration Threshold", "How long before end of support should Daldatix alert.", UIType.TIMESPAN, TimeSpan.fromDays(threshold))

  /**
   * Declaring the parameter in the metadata lets it be configured per rule, and makes it
   * resolvable in expressionTree.
   */
  override val metadata = RuleMetadata.builder(ruleName, ruleFriendlyName, ruleDescription, severity, ruleCategories, deviceCategory)
    .configParameter(highThresholdParameter)
    .build()

  // Alerts per device when the metric's date (in seconds) is earlier than now plus the configured threshold
  override def expressionTree(context: RuleContext) = {
    // Takes the metric's latest sample and reads the number as a span of seconds, so it can be
    // compared with NowExpression plus the parameter.
    val actualValue = new TimeSeriesExpression[Double](metricName).last.toTimeSpan(SECOND)
    // The True filter keeps every entity that carries a DeviceKey tag, so the outer tree yields
    // one status per device.
    val expression = SelectTagsExpression(context.metaDao, Set(DeviceKey), True)
    // The inner tree fires when the date is earlier than now plus the lead time. Its alert text
    // formats the same value as a date and lists the base remediation plus any vendor-specific
    // steps. asCondition nests it under each device, and withoutInfo keeps the outer level from
    // adding alert text of its own.
    StatusTreeExpression(
      expression,
      StatusTreeExpression(SelectTimeSeriesExpression[Double](context.tsDao, Set(metricName), denseOnly = false), new LesserThan(actualValue, new PlusExpression(new NowExpression, getParameterTimeSpanForTimeSeries(highThresholdParameter))))
        .withRootInfo(getHeadline(), scopableStringFormatExpression(alertDescription, timeSpanToDateExpression(actualValue)), ConditionalRemediationSteps(baseRemediationText, vendorToRemediationText: _*))
        .asCondition()
    ).withoutInfo()
  }
}

object ValueNearExpirationDateTemplateRule {

  /**
   * Parse problems in the YAML come out as YamlRuleParseException, which callers must handle.
   */
  @throws[YamlRuleParseException]
  def fromYaml(yaml: YamlObject, utils: YamlRuleProcessorUtils): ValueNearExpirationDateTemplateRule = {

    // These are the only keys the rule accepts; a field added to the constructor must also be
    // listed here, or validateNoExtraFields rejects it.
    val AllFields = Set(RuleNameField, RuleFriendlyNameField, RuleDescriptionField, SeverityField, MetricNameField, ThresholdField, AlertDescriptionField, BaseRemediationTextField, RuleCategoriesField, DeviceCategoryField, VendorToRemediationTextField)
    utils.validateNoExtraFields(yaml, AllFields)

    val severity = utils.readOptional(yaml, SeverityField, utils.alertSeverityParser) getOrElse DefaultSeverity
    val ruleCategories = utils.readOptionalSet(yaml, RuleCategoriesField, utils.ruleCategoryParser) getOrElse DefaultRuleCategories
    val deviceCategory = utils.readOptional(yaml, DeviceCategoryField, utils.deviceCategoryParser) getOrElse DefaultDeviceCategory

    // Each readMandatory field must be present. The vendor remediation pairs go into the second
    // parameter list and are spread as varargs.
    new ValueNearExpirationDateTemplateRule(
      ruleName = utils.readMandatory(yaml, RuleNameField, utils.stringParser),
      ruleFriendlyName = utils.readMandatory(yaml, RuleFriendlyNameField, utils.stringParser),
      ruleDescription = utils.readMandatory(yaml, RuleDescriptionField, utils.stringParser),
      severity = severity,
      metricName = utils.readMandatory(yaml, MetricNameField, utils.stringParser),
      threshold = utils.readMandatory(yaml, ThresholdField, utils.intParser),
      alertDescription = utils.readMandatory(yaml, AlertDescriptionField, utils.stringParser),
      baseRemediationText = utils.readMandatory(yaml, BaseRemediationTextField, utils.stringParser),
      ruleCategories = utils.readOptionalSet(yaml, RuleCategoriesField, utils.ruleCategoryParser) getOrElse DefaultRuleCategories,
      deviceCategory = utils.readOptional(yaml, DeviceCategoryField, utils.deviceCategoryParser) getOrElse DefaultDeviceCategory
    )(utils.readOptionalVendorToRemediationText(yaml, VendorToRemediationTextField): _*)
  }

  /**
   * These defaults serve both the constructor's default arguments and fromYaml when a key is
   * omitted.
   */
  private val DefaultSeverity = AlertSeverity.ERROR
  private val DefaultRuleCategories = Set[RuleCategory](RuleCategory.OngoingMaintenance)
  private val DefaultDeviceCategory = DeviceCategory.AllDevices
}
