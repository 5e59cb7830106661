/*
 * Builds a per-device rule that alerts when the "value" field of a complex metric's most recent
 * single snapshot differs from an expected string given in the rule. fromYaml rejects unknown
 * fields, fills the optional fields from the object's defaults and reads the rest as mandatory
 * constructor arguments. expressionTree selects the devices that match metaCondition and, for each
 * one, the metric's single snapshot. It then compares the extracted value with the expected one
 * and writes both into the alert description.
 */
package com.daldatix.server.rules.library.templates

import com.daldatix.ruleengine.expressions.ExpressionHelper
import com.daldatix.ruleengine.expressions.conditions.{ConditionHelper, Equals}
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.{SelectSnapshotsExpression, SelectTagsExpression, SingleSnapshotExtractExpression, SnapshotExpression}
import com.daldatix.server.common.data.conditions.{TagsStoreCondition, True}
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.rules.library.yamlrules.{YamlRuleParseException, YamlRuleProcessorUtils}
import com.daldatix.server.rules.library.yamlrules.YamlRuleProcessorUtils._
import com.daldatix.server.rules.{DeviceCategory, DeviceKey, RemediationStepCondition, RuleCategory, RuleContext, RuleMetadata}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity
import net.jcazevedo.moultingyaml.YamlObject

import scala.language.reflectiveCalls

/**
 * Defaults shared by fromYaml and the constructor's default arguments.
 */
object SingleSnapshotValueCheckTemplateRule {
  private val DefaultSeverity = AlertSeverity.ERROR
  private val DefaultMetaCondition: TagsStoreCondition = True
  private val DefaultRuleCategories = Set[RuleCategory]()
  private val DefaultDeviceCategory = DeviceCategory.AllDevices

  @throws[YamlRuleParseException]
  def fromYaml(yaml: YamlObject, utils: YamlRuleProcessorUtils): SingleSnapshotValueCheckTemplateRule = {
    // The 12 fields the YAML may contain; any other field fails validation.
    val AllFields = Set(
      RuleNameField, RuleFriendlyNameField, RuleDescriptionField, SeverityField, MetricNameField,
      ExpectedValueField, AlertDescriptionField, BaseRemediationTextField, MetaConditionField,
      RuleCategoriesField, DeviceCategoryField, VendorToRemediationTextField)
    // Runs before reading, so an unknown field fails even when all mandatory fields are valid.
    utils.validateNoExtraFields(yaml, AllFields)

    val severity = utils.readOptional(yaml, SeverityField, utils.alertSeverityParser) getOrElse DefaultSeverity
    val metaCondition = utils.readOptional(yaml, MetaConditionField, utils.metaConditionParser) getOrElse DefaultMetaCondition
    val ruleCategories = utils.readOptionalSet(yaml, RuleCategoriesField, utils.ruleCategoryParser) getOrElse DefaultRuleCategories
    val deviceCategory = utils.readOptional(yaml, DeviceCategoryField, utils.deviceCategoryParser) getOrElse DefaultDeviceCategory

    // expectedValue is read with stringParser, so the snapshot's value is compared with it as
    // text.
    new SingleSnapshotValueCheckTemplateRule(
      ruleName = utils.readMandatory(yaml, RuleNameField, utils.stringParser),
      ruleFriendlyName = utils.readMandatory(yaml, RuleFriendlyNameField, utils.stringParser),
      ruleDescription = utils.readMandatory(yaml, RuleDescriptionField, utils.stringParser),
      severity = severity,
      metricName = utils.readMandatory(yaml, MetricNameField, utils.stringParser),
      expectedValue = utils.readMandatory(yaml, ExpectedValueField, utils.stringParser),
      alertDescription = utils.readMandatory(yaml, AlertDescriptionField, utils.stringParser),
      baseRemediationText = utils.readMandatory(yaml, BaseRemediationTextField, utils.stringParser),
      metaCondition = metaCondition,
      ruleCategories = ruleCategories,
      deviceCategory = deviceCategory
    )(utils.readOptionalVendorToRemediationText(yaml, VendorToRemediationTextField): _*)
  }
}

/**
 * A rule that fetches a complex metric (single dimension snapshot) and alerts when its "value" is
 * not the expected value given in the rule.
 *
 * @param metricName              the complex metric to fetch
 * @param expectedValue           the expected "value" of the snapshot
 * @param alertDescription        the description of the alert; the expected and actual values are appended to it
 * @param metaCondition           the devices the rule applies to
 */
class SingleSnapshotValueCheckTemplateRule(
  ruleName: String,
  ruleFriendlyName: String,
  ruleDescription: String,
  severity: AlertSeverity = SingleSnapshotValueCheckTemplateRule.DefaultSeverity,
  metricName: String,
  expectedValue: String,
  alertDescription: String,
  baseRemediationText: String,
  metaCondition: TagsStoreCondition = SingleSnapshotValueCheckTemplateRule.DefaultMetaCondition,
  ruleCategories: Set[RuleCategory] = SingleSnapshotValueCheckTemplateRule.DefaultRuleCategories,
  deviceCategory: DeviceCategory = SingleSnapshotValueCheckTemplateRule.DefaultDeviceCategory)(vendorToRemediationText: (RemediationStepCondition, String)*) extends PerDeviceRule with RuleHelper {

  /**
   * Unlike the threshold template, no config parameter is registered, so the expected value cannot
   * be changed through rule configuration.
   */
  override val metadata = RuleMetadata.builder(ruleName, ruleFriendlyName, ruleDescription, severity, ruleCategories, deviceCategory).build()

  override def expressionTree(context: RuleContext) = {
    // Used twice, once in the comparison and once in the description text.
    val expected = new ConstantExpression(expectedValue).noneable
    // Reads the "value" field of the most recent snapshot of metricName, in the scope of the
    // snapshot selected for each device.
    val actual = SingleSnapshotExtractExpression(SnapshotExpression(metricName).asSingle().mostRecent.value, "value")

    // The root info sits on the per-device tree and the outer tree has none. Equals(...).not
    // raises an alert only when the values differ. For example, the description "Wrong mode",
    // expected "on" and actual "off" give "Wrong mode\nExpected: on, Actual: off.".
    StatusTreeExpression(
      SelectTagsExpression(context.metaDao, Set(DeviceKey), metaCondition),
      StatusTreeExpression(
        SelectSnapshotsExpression(context.snapshotsDao, Set(metricName)).single(),
        Equals(actual, expected).not
      ).withRootInfo(
        getHeadline(),
        scopableStringFormatExpression("%s\nExpected: %s, Actual: %s.", new ConstantExpression(alertDescription), expected, actual),
        ConditionalRemediationSteps(baseRemediationText, vendorToRemediationText: _*)
      ).asCondition()
    ).withoutInfo()
  }
}
