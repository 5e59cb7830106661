/*
 * Builds an alert rule that reads a Double time-series metric as a duration and compares it with a
 * time threshold, item by item. The class takes the metric's last value, converts it to a TimeSpan
 * using metricUnits, and hands that expression to NumericThresholdWithItemsTemplateRule together
 * with the threshold and the alert-text settings. For item descriptions, the breaching TimeSpan is
 * turned back into a Double in alertItemDescriptionUnits. The companion's fromYaml first rejects
 * unknown keys. It then reads optional fields with defaults and mandatory fields with their
 * parsers, and passes them all to the constructor.
 */
package com.daldatix.server.rules.library.templates

import com.daldatix.ruleengine.expressions.data.TimeSeriesExpression
import com.daldatix.ruleengine.expressions.OptionalDoubleExpressionExtensions
import com.daldatix.ruleengine.expressions.data.SelectTimeSeriesExpression
import com.daldatix.server.common.data.conditions.{ TagsStoreCondition, True }
import com.daldatix.server.rules.{ RemediationStepCondition, _ }
import com.daldatix.server.rules.library.yamlrules.{ YamlRuleParseException, YamlRuleProcessorUtils }
import net.jcazevedo.moultingyaml._
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

import scala.util.matching.Regex
import com.daldatix.apidata.time.TimeSpan
import com.daldatix.apidata.time.TimeSpan.TimePeriod
import com.daldatix.ruleengine.expressions.Expression
import com.daldatix.ruleengine.expressions.OptionalTimeSpanExpressionExtensions

/**
 * Values are read in metricUnits but shown in alertItemDescriptionUnits. For example, with seconds
 * as metricUnits, a last sample of 90 becomes a 90-second span; with minutes as
 * alertItemDescriptionUnits, the alert item shows 1.5. The series is selected with denseOnly set
 * to false. Vendor remediation pairs come in a second parameter list and are forwarded unchanged
 * with the varargs splat.
 */
class TimeThresholdOnDoubleMetricWithItemsTemplateRule(
  ruleName: String,
  ruleFriendlyName: String,
  ruleDescription: String,
  severity: AlertSeverity = TimeThresholdOnDoubleMetricWithItemsTemplateRule.DefaultSeverity,
  metricName: String,
  threshold: TimeSpan,
  metricUnits: TimePeriod,
  metaCondition: TagsStoreCondition = TimeThresholdOnDoubleMetricWithItemsTemplateRule.DefaultMetaCondition,
  applicableMetricTag: String,
  alertItemDescriptionFormat: String,
  alertItemDescriptionUnits: TimePeriod,
  alertDescription: String,
  baseRemediationText: String,
  thresholdDirection: ThresholdDirection = TimeThresholdOnDoubleMetricWithItemsTemplateRule.DefaultThresholdDirection,
  alertItemsHeader: String,
  itemsToIgnore: Set[Regex] = TimeThresholdOnDoubleMetricWithItemsTemplateRule.DefaultItemsToIgnore,
  itemSpecificDescription: Seq[(Regex, String)] = TimeThresholdOnDoubleMetricWithItemsTemplateRule.DefaultItemSpecificDescription,
  ruleCategories: Set[RuleCategory] = TimeThresholdOnDoubleMetricWithItemsTemplateRule.DefaultRuleCategories,
  deviceCategory: DeviceCategory = TimeThresholdOnDoubleMetricWithItemsTemplateRule.DefaultDeviceCategory)(vendorToRemediationText: (RemediationStepCondition, String)*)
    extends NumericThresholdWithItemsTemplateRule[TimeSpan](ruleName,
      ruleFriendlyName,
      ruleDescription,
      severity,
      TimeSeriesExpression[Double](metricName).last.toTimeSpan(metricUnits),
      _.tsDao,
      context => SelectTimeSeriesExpression[Double](context.tsDao, Set(metricName), denseOnly = false),
      metricName,
      threshold,
      metaCondition,
      applicableMetricTag,
      alertItemDescriptionFormat,
      (value: Expression[Option[TimeSpan]]) => value.toDouble(alertItemDescriptionUnits),
      alertDescription,
      baseRemediationText,
      thresholdDirection,
      alertItemsHeader,
      itemsToIgnore,
      itemSpecificDescription,
      ruleCategories,
      deviceCategory)(vendorToRemediationText: _*)

/**
 * This rule will raise an alert if a double metric with items is below/above a certain threshold.
 * The alert will contain details of each item that is in breach of the rule threshold.
 */
object TimeThresholdOnDoubleMetricWithItemsTemplateRule {

  import YamlRuleProcessorUtils._

  /**
   * Applies when the YAML has no severity field.
   */
  private val DefaultSeverity: AlertSeverity = AlertSeverity.ERROR
  /**
   * With the True condition as the default, no tag filter limits where the rule applies.
   */
  private val DefaultMetaCondition: TagsStoreCondition = True
  /**
   * By default the metric must rise above the threshold to breach it.
   */
  private val DefaultThresholdDirection = ThresholdDirection.ABOVE
  /**
   * The default pattern matches only an empty item name.
   */
  private val DefaultItemsToIgnore: Set[Regex] = Set("^$".r)
  /**
   * The default pairs every item name (".*") with an empty item-specific description.
   */
  private val DefaultItemSpecificDescription: Seq[(Regex, String)] = Seq((".*".r, ""))
  /**
   * By default the rule belongs to no category.
   */
  private val DefaultRuleCategories: Set[RuleCategory] = Set()
  /**
   * By default the rule applies to every device category.
   */
  private val DefaultDeviceCategory: DeviceCategory = DeviceCategory.AllDevices

  /**
   * Raised when the YAML has keys outside AllFields or fails the field parsers.
   */
  @throws[YamlRuleParseException]
  def fromYaml(yaml: YamlObject, utils: YamlRuleProcessorUtils): TimeThresholdOnDoubleMetricWithItemsTemplateRule = {
    // Validate we have only fields we expect to have
    import utils._
    // Every key the YAML may contain, one per constructor parameter plus the vendor remediation
    // list. A new constructor field must be added here, or validation will reject YAML that uses
    // it.
    val AllFields = Set(RuleNameField, RuleFriendlyNameField, RuleDescriptionField, SeverityField, MetricNameField, ThresholdField, MetricUnitsField, MetaConditionField, ApplicableMetricTagField, AlertItemDescriptionFormatField, AlertItemDescriptionUnitsField, AlertDescriptionField, BaseRemediationTextField, ThresholdDirectionField, AlertItemsHeaderField, ItemsToIgnoreField, ItemSpecificDescriptionField, RuleCategoriesField, DeviceCategoryField, VendorToRemediationTextField)
    // Runs before any field is parsed, so an unexpected key fails fast even if all other fields
    // are valid.
    validateNoExtraFields(yaml, AllFields)

    // Each optional field falls back to the matching companion default when it is absent.
    val severity = readOptional(yaml, SeverityField, alertSeverityParser).getOrElse(DefaultSeverity)
    val metaCondition = readOptional(yaml, MetaConditionField, metaConditionParser).getOrElse(DefaultMetaCondition)
    val thresholdDirection = readOptional(yaml, ThresholdDirectionField, thresholdDirectionParser).getOrElse(DefaultThresholdDirection)
    // Supplying this field replaces the default empty-name pattern rather than adding to it.
    val itemsToIgnore = readOptionalSet(yaml, ItemsToIgnoreField, regexTypeParser).getOrElse(DefaultItemsToIgnore)
    // Read as a list so the pairs keep the order given in the YAML.
    val itemSpecificDescription = readOptionalList(yaml, ItemSpecificDescriptionField, regexStringPairTypeParser).getOrElse(DefaultItemSpecificDescription)
    val ruleCategories = readOptionalSet(yaml, RuleCategoriesField, ruleCategoryParser).getOrElse(DefaultRuleCategories)
    val deviceCategory = readOptional(yaml, DeviceCategoryField, deviceCategoryParser).getOrElse(DefaultDeviceCategory)

    // The threshold is parsed as a finite duration and converted to a TimeSpan. The vendor
    // remediation entries are optional and expanded into the constructor's varargs.
    new TimeThresholdOnDoubleMetricWithItemsTemplateRule(
      ruleName = readMandatory(yaml, RuleNameField, stringParser),
      ruleFriendlyName = readMandatory(yaml, RuleFriendlyNameField, stringParser),
      ruleDescription = readMandatory(yaml, RuleDescriptionField, stringParser),
      severity = severity,
      metricName = readMandatory(yaml, MetricNameField, stringParser),
      threshold = convertFiniteDurationToTimeSpan(readMandatory(yaml, ThresholdField, timeIntervalParser)),
      metricUnits = readMandatory(yaml, MetricUnitsField, timePeriodParser),
      metaCondition = metaCondition,
      applicableMetricTag = readMandatory(yaml, ApplicableMetricTagField, stringParser),
      alertItemDescriptionFormat = readMandatory(yaml, AlertItemDescriptionFormatField, stringParser),
      alertItemDescriptionUnits = readMandatory(yaml, AlertItemDescriptionUnitsField, timePeriodParser),
      alertDescription = readMandatory(yaml, AlertDescriptionField, stringParser),
      baseRemediationText = readMandatory(yaml, BaseRemediationTextField, stringParser),
      thresholdDirection = thresholdDirection,
      alertItemsHeader = readMandatory(yaml, AlertItemsHeaderField, stringParser),
      itemsToIgnore = itemsToIgnore,
      itemSpecificDescription = itemSpecificDescription,
      ruleCategories = ruleCategories,
      deviceCategory = deviceCategory)(
        vendorToRemediationText = readOptionalVendorToRemediationText(yaml, VendorToRemediationTextField): _*)
  }
}
