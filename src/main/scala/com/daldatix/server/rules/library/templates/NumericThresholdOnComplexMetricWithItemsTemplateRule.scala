/*
 * Builds a per-item numeric threshold rule whose value is the "value" field of a complex metric's
 * most recent single snapshot, converted to a Double. fromYaml first rejects unknown fields, then
 * fills every optional field from the object's defaults, reads the mandatory ones as named
 * constructor arguments, and spreads the vendor remediation pairs into the second parameter list.
 * The class adds no logic of its own: it passes the snapshot value, the snapshots store, a
 * single-snapshot selection and an identity description value to
 * NumericThresholdWithItemsTemplateRule, which builds the device, item and data tree.
 */
package com.daldatix.server.rules.library.templates

import com.daldatix.ruleengine.expressions.casting.ToDoubleExpression
import com.daldatix.ruleengine.expressions.data.{SelectSnapshotsExpression, SingleSnapshotExtractExpression, SnapshotExpression}
import com.daldatix.server.common.data.conditions.{TagsStoreCondition, True}
import com.daldatix.server.rules.library.yamlrules.{YamlRuleParseException, YamlRuleProcessorUtils}
import com.daldatix.server.rules._
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity
import net.jcazevedo.moultingyaml.YamlObject
import YamlRuleProcessorUtils._

import scala.language.reflectiveCalls
import scala.util.matching.Regex

/**
 * Holds the defaults shared by fromYaml and by the class constructor's default arguments, so a
 * field left out of the YAML and one left out of a direct construction end up with the same value.
 */
object NumericThresholdOnComplexMetricWithItemsTemplateRule {
  private val DefaultSeverity = AlertSeverity.ERROR
  private val DefaultMetaCondition: TagsStoreCondition = True
  /**
   * With ABOVE, an item alerts when its value is greater than the threshold, and the threshold
   * parameter's text says "above".
   */
  private val DefaultThresholdDirection: ThresholdDirection = ThresholdDirection.ABOVE
  /**
   * A single pattern that matches only an empty item name, so by default every item with a
   * non-empty name is checked.
   */
  private val DefaultItemsToIgnore = Set("^$".r)
  /**
   * ".*" matches every name and its text is empty, so the headline is the bare item name: for
   * "eth0" the headline stays "eth0", with no text in parentheses.
   */
  private val DefaultItemSpecificDescription = Seq(".*".r -> "")
  private val DefaultRuleCategories = Set[RuleCategory]()
  private val DefaultDeviceCategory = DeviceCategory.AllDevices

  /**
   * Declared to throw YamlRuleParseException; the import of utils brings its parsers and read
   * helpers into scope.
   */
  @throws[YamlRuleParseException]
  def fromYaml(yaml: YamlObject, utils: YamlRuleProcessorUtils): NumericThresholdOnComplexMetricWithItemsTemplateRule = {
    import utils._

    // Lists every field the YAML may contain, 18 in all; a field read below but missing here would
    // be rejected by validateNoExtraFields.
    val AllFields = Set(
      RuleNameField, RuleFriendlyNameField, RuleDescriptionField, SeverityField,
      MetricNameField, ThresholdField, MetaConditionField, ApplicableMetricTagField,
      AlertItemDescriptionFormatField, AlertDescriptionField, BaseRemediationTextField,
      ThresholdDirectionField, AlertItemsHeaderField, ItemsToIgnoreField,
      ItemSpecificDescriptionField, RuleCategoriesField, DeviceCategoryField,
      VendorToRemediationTextField)
    // Runs before any field is read, so an unexpected field fails the parse even when all
    // mandatory fields are present.
    validateNoExtraFields(yaml, AllFields)

    val severity = readOptional(yaml, SeverityField, alertSeverityParser) getOrElse DefaultSeverity
    val metaCondition = readOptional(yaml, MetaConditionField, metaConditionParser) getOrElse DefaultMetaCondition
    val thresholdDirection = readOptional(yaml, ThresholdDirectionField, thresholdDirectionParser) getOrElse DefaultThresholdDirection
    val itemsToIgnore = readOptionalSet(yaml, ItemsToIgnoreField, regexTypeParser) getOrElse DefaultItemsToIgnore
    // The list keeps its order, because the base rule uses the first pair whose regex matches the
    // item name.
    val itemSpecificDescription = readOptionalNonemptyList(yaml, ItemSpecificDescriptionField, regexStringPairTypeParser) getOrElse DefaultItemSpecificDescription
    val ruleCategories = readOptionalSet(yaml, RuleCategoriesField, ruleCategoryParser) getOrElse DefaultRuleCategories
    val deviceCategory = readOptional(yaml, DeviceCategoryField, deviceCategoryParser) getOrElse DefaultDeviceCategory

    // The threshold is parsed with doubleParser, matching the Double type parameter fixed by the
    // class, and it becomes the default of the rule's configurable "threshold" parameter.
    new NumericThresholdOnComplexMetricWithItemsTemplateRule(
      ruleName = readMandatory(yaml, RuleNameField, stringParser),
      ruleFriendlyName = readMandatory(yaml, RuleFriendlyNameField, stringParser),
      ruleDescription = readMandatory(yaml, RuleDescriptionField, stringParser),
      severity = severity,
      metricName = readMandatory(yaml, MetricNameField, stringParser),
      threshold = readMandatory(yaml, ThresholdField, doubleParser),
      metaCondition = metaCondition,
      applicableMetricTag = readMandatory(yaml, ApplicableMetricTagField, stringParser),
      alertItemDescriptionFormat = readMandatory(yaml, AlertItemDescriptionFormatField, stringParser),
      alertDescription = readMandatory(yaml, AlertDescriptionField, stringParser),
      baseRemediationText = readMandatory(yaml, BaseRemediationTextField, stringParser),
      thresholdDirection = thresholdDirection,
      alertItemsHeader = readMandatory(yaml, AlertItemsHeaderField, stringParser),
      itemsToIgnore = itemsToIgnore,
      itemSpecificDescription = itemSpecificDescription,
      ruleCategories = ruleCategories,
      deviceCategory = deviceCategory)(
      readOptionalVendorToRemediationText(yaml, VendorToRemediationTextField): _*)
  }
}

/**
  * A rule that raises an alert if the numeric value of a complex metric (a single dimension
  * snapshot whose "value" holds a number) is above/below a configured threshold, for each item of
  * the metric.
  *
  * The parameters are those of [[NumericThresholdOnDoubleMetricWithItemsTemplateRule]]; `metricName`
  * names the complex metric. A value that does not parse as a number is left out of the comparison.
  */
class NumericThresholdOnComplexMetricWithItemsTemplateRule(
  ruleName: String,
  ruleFriendlyName: String,
  ruleDescription: String,
  severity: AlertSeverity = NumericThresholdOnComplexMetricWithItemsTemplateRule.DefaultSeverity,
  metricName: String,
  threshold: Double,
  metaCondition: TagsStoreCondition = NumericThresholdOnComplexMetricWithItemsTemplateRule.DefaultMetaCondition,
  applicableMetricTag: String,
  alertItemDescriptionFormat: String,
  alertDescription: String,
  baseRemediationText: String,
  thresholdDirection: ThresholdDirection = NumericThresholdOnComplexMetricWithItemsTemplateRule.DefaultThresholdDirection,
  alertItemsHeader: String,
  itemsToIgnore: Set[Regex] = NumericThresholdOnComplexMetricWithItemsTemplateRule.DefaultItemsToIgnore,
  itemSpecificDescription: Seq[(Regex, String)] = NumericThresholdOnComplexMetricWithItemsTemplateRule.DefaultItemSpecificDescription,
  ruleCategories: Set[RuleCategory] = NumericThresholdOnComplexMetricWithItemsTemplateRule.DefaultRuleCategories,
  deviceCategory: DeviceCategory = NumericThresholdOnComplexMetricWithItemsTemplateRule.DefaultDeviceCategory)(vendorToRemediationText: (RemediationStepCondition, String)*)
  extends NumericThresholdWithItemsTemplateRule[Double](ruleName, ruleFriendlyName, ruleDescription,
    severity, ToDoubleExpression(SingleSnapshotExtractExpression(SnapshotExpression(metricName).asSingle().mostRecent.value, "value")),
    context => context.snapshotsDao, context => SelectSnapshotsExpression(context.snapshotsDao, Set(metricName)).single(),
    metricName, threshold, metaCondition, applicableMetricTag, alertItemDescriptionFormat, identity,
    alertDescription, baseRemediationText, thresholdDirection, alertItemsHeader, itemsToIgnore,
    itemSpecificDescription, ruleCategories, deviceCategory)(vendorToRemediationText: _*)
