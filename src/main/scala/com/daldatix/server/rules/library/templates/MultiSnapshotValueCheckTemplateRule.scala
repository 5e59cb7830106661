package com.daldatix.server.rules.library.templates

import com.daldatix.ruleengine.InvisibleScopeKey
import com.daldatix.ruleengine.expressions.{Expression, ExpressionHelper, OptionalExpression}
import com.daldatix.ruleengine.expressions.conditions.{ConditionHelper, Equals}
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.{IterateSnapshotDimensionExpression, SelectSnapshotsExpression, SelectTagsExpression}
import com.daldatix.ruleengine.expressions.scope.ScopeValueExpression
import com.daldatix.server.common.data.conditions.{TagsStoreCondition, True}
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.rules.library.yamlrules.{YamlRuleParseException, YamlRuleProcessorUtils}
import com.daldatix.server.rules.library.yamlrules.YamlRuleProcessorUtils._
import com.daldatix.server.rules.{DeviceCategory, DeviceKey, RemediationStepCondition, RuleCategory, RuleContext, RuleMetadata}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity
import net.jcazevedo.moultingyaml.YamlObject

import scala.language.reflectiveCalls

object MultiSnapshotValueCheckTemplateRule {
  private val DefaultSeverity = AlertSeverity.ERROR
  private val DefaultMetaCondition: TagsStoreCondition = True
  private val DefaultRuleCategories = Set[RuleCategory]()
  private val DefaultDeviceCategory = DeviceCategory.AllDevices

  @throws[YamlRuleParseException]
  def fromYaml(yaml: YamlObject, utils: YamlRuleProcessorUtils): MultiSnapshotValueCheckTemplateRule = {
    val AllFields = Set(
      RuleNameField, RuleFriendlyNameField, RuleDescriptionField, SeverityField, MetricNameField,
      ItemKeyField, SnapshotItemKeyField, ExpectedValueField, AlertItemsHeaderField, AlertDescriptionField,
      BaseRemediationTextField, MetaConditionField, RuleCategoriesField, DeviceCategoryField, VendorToRemediationTextField)
    utils.validateNoExtraFields(yaml, AllFields)

    val severity = utils.readOptional(yaml, SeverityField, utils.alertSeverityParser) getOrElse DefaultSeverity
    val metaCondition = utils.readOptional(yaml, MetaConditionField, utils.metaConditionParser) getOrElse DefaultMetaCondition
    val ruleCategories = utils.readOptionalSet(yaml, RuleCategoriesField, utils.ruleCategoryParser) getOrElse DefaultRuleCategories
    val deviceCategory = utils.readOptional(yaml, DeviceCategoryField, utils.deviceCategoryParser) getOrElse DefaultDeviceCategory

    new MultiSnapshotValueCheckTemplateRule(
      ruleName = utils.readMandatory(yaml, RuleNameField, utils.stringParser),
      ruleFriendlyName = utils.readMandatory(yaml, RuleFriendlyNameField, utils.stringParser),
      ruleDescription = utils.readMandatory(yaml, RuleDescriptionField, utils.stringParser),
      severity = severity,
      metricName = utils.readMandatory(yaml, MetricNameField, utils.stringParser),
      itemKey = utils.readMandatory(yaml, ItemKeyField, utils.stringParser),
      snapshotItemKey = utils.readMandatory(yaml, SnapshotItemKeyField, utils.stringParser),
      expectedValue = utils.readMandatory(yaml, ExpectedValueField, utils.stringParser),
      alertItemsHeader = utils.readMandatory(yaml, AlertItemsHeaderField, utils.stringParser),
      alertDescription = utils.readMandatory(yaml, AlertDescriptionField, utils.stringParser),
      baseRemediationText = utils.readMandatory(yaml, BaseRemediationTextField, utils.stringParser),
      metaCondition = metaCondition,
      ruleCategories = ruleCategories,
      deviceCategory = deviceCategory
    )(utils.readOptionalVendorToRemediationText(yaml, VendorToRemediationTextField): _*)
  }

  /**
   * Devices, then the device's snapshot of the metric, then each row of its most recent value. A row
   * whose checked field differs from the expected value is listed by its item key; a row without the
   * checked field is not.
   */
  private[templates] def expressionTree(rule: RuleHelper with PerDeviceRule, context: RuleContext, metricName: String, itemKey: String,
                                        snapshotItemKey: String, expected: OptionalExpression[String], alertItemsHeader: String,
                                        alertDescription: String, metaCondition: TagsStoreCondition, remediation: Expression[String]): StatusTreeExpression = {
    import rule.logger
    val actual = ScopeValueExpression(snapshotItemKey).invisible(metricName).optional[String]()

    StatusTreeExpression(
      SelectTagsExpression(context.metaDao, Set(DeviceKey), metaCondition),
      StatusTreeExpression(
        SelectSnapshotsExpression(context.snapshotsDao, Set(metricName)).multi(),
        StatusTreeExpression(
          IterateSnapshotDimensionExpression(metricName),
          Equals(actual, expected).not
        ).withSecondaryInfo(
          rule.scopableStringFormatExpression("${scope(\"" + metricName + ":" + itemKey + "\")}"),
          rule.scopableStringFormatExpression("Expected: %s, Actual: %s.", expected, actual),
          alertItemsHeader,
          // The rows' fields are invisible keys, so the item key names what tells the items apart.
          Set(InvisibleScopeKey(itemKey, metricName))
        ).asCondition()
      ).withoutInfo().asCondition()
    ).withRootInfo(rule.getHeadline(), new ConstantExpression(alertDescription), remediation)
  }
}

/**
 * A rule that fetches a complex metric with several rows (multi dimension snapshot) and lists every
 * row whose value is not the expected value.
 *
 * @param metricName       the complex metric to fetch
 * @param itemKey          the key of the row's field that names the row in the alert
 * @param snapshotItemKey  the key of the row's field that is checked
 * @param expectedValue    the expected value of that field
 * @param alertItemsHeader the header of the list of mismatching rows
 */
class MultiSnapshotValueCheckTemplateRule(
  ruleName: String,
  ruleFriendlyName: String,
  ruleDescription: String,
  severity: AlertSeverity = MultiSnapshotValueCheckTemplateRule.DefaultSeverity,
  metricName: String,
  itemKey: String,
  snapshotItemKey: String,
  expectedValue: String,
  alertItemsHeader: String,
  alertDescription: String,
  baseRemediationText: String,
  metaCondition: TagsStoreCondition = MultiSnapshotValueCheckTemplateRule.DefaultMetaCondition,
  ruleCategories: Set[RuleCategory] = MultiSnapshotValueCheckTemplateRule.DefaultRuleCategories,
  deviceCategory: DeviceCategory = MultiSnapshotValueCheckTemplateRule.DefaultDeviceCategory)(vendorToRemediationText: (RemediationStepCondition, String)*) extends PerDeviceRule with RuleHelper {

  override val metadata = RuleMetadata.builder(ruleName, ruleFriendlyName, ruleDescription, severity, ruleCategories, deviceCategory).build()

  override def expressionTree(context: RuleContext) =
    MultiSnapshotValueCheckTemplateRule.expressionTree(this, context, metricName, itemKey, snapshotItemKey,
      new ConstantExpression(expectedValue).noneable, alertItemsHeader, alertDescription, metaCondition,
      ConditionalRemediationSteps(baseRemediationText, vendorToRemediationText: _*))
}
