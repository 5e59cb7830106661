/*
 * Builds a per-device compliance rule that checks each row of a multi-row snapshot metric against
 * a required value that users can override through a rule parameter. The companion's fromYaml
 * checks the keys, fills the optional settings from the companion defaults, reads the rest as
 * mandatory strings and passes the vendor remediation pairs as the second parameter list. The
 * class registers a "required_value" text parameter in its metadata, defaulting to expectedValue.
 * It then hands tree building to MultiSnapshotValueCheckTemplateRule.expressionTree, passing a
 * dynamic parameter expression where the value-check template passes a constant.
 */
package com.daldatix.server.rules.library.templates

import com.daldatix.ruleengine.expressions.ExpressionHelper
import com.daldatix.server.common.AlertNotificationSettings
import com.daldatix.server.common.data.conditions.{TagsStoreCondition, True}
import com.daldatix.server.params.ParameterDefinition
import com.daldatix.server.rules.config.expressions.DynamicParameterExpression
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.rules.library.yamlrules.{YamlRuleParseException, YamlRuleProcessorUtils}
import com.daldatix.server.rules.library.yamlrules.YamlRuleProcessorUtils._
import com.daldatix.server.rules.{DeviceCategory, RemediationStepCondition, RuleCategory, RuleContext, RuleMetadata}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity
import net.jcazevedo.moultingyaml.YamlObject

/**
 * Defaults shared by fromYaml and by the class constructor's default arguments, so both paths
 * produce the same rule when a setting is absent.
 */
object MultiSnapshotComplianceCheckTemplateRule {
  private val DefaultSeverity = AlertSeverity.ERROR
  /**
   * The True condition adds no restriction on device tags.
   */
  private val DefaultMetaCondition: TagsStoreCondition = True
  /**
   * Like the single snapshot compliance check, the rule stays out of the global rule set by default.
   */
  private val DefaultDisableGlobalRuleSet = true
  /**
   * An empty set, so a rule with no categories field belongs to no category.
   */
  private val DefaultRuleCategories = Set[RuleCategory]()
  private val DefaultDeviceCategory = DeviceCategory.AllDevices

  /**
   * Declared for parse failures raised by the utils checks and readers below.
   */
  @throws[YamlRuleParseException]
  def fromYaml(yaml: YamlObject, utils: YamlRuleProcessorUtils): MultiSnapshotComplianceCheckTemplateRule = {
    // Unlike the value-check template, the accepted keys include ParameterNameField,
    // ParameterDescriptionField and DisableGlobalRuleSetField, because this rule exposes the
    // required value as a parameter.
    val AllFields = Set(
      RuleNameField, RuleFriendlyNameField, RuleDescriptionField, SeverityField, MetricNameField,
      ItemKeyField, SnapshotItemKeyField, ExpectedValueField, ParameterNameField, ParameterDescriptionField,
      AlertItemsHeaderField, AlertDescriptionField, BaseRemediationTextField, MetaConditionField,
      DisableGlobalRuleSetField, RuleCategoriesField, DeviceCategoryField, VendorToRemediationTextField)
    // Keys are checked against AllFields before any value is read.
    utils.validateNoExtraFields(yaml, AllFields)

    // Each optional read falls back to its companion default. For example, a document without the
    // disable-global-rule-set key yields true.
    val severity = utils.readOptional(yaml, SeverityField, utils.alertSeverityParser) getOrElse DefaultSeverity
    val metaCondition = utils.readOptional(yaml, MetaConditionField, utils.metaConditionParser) getOrElse DefaultMetaCondition
    val disableGlobalRuleSet = utils.readOptional(yaml, DisableGlobalRuleSetField, utils.booleanParser) getOrElse DefaultDisableGlobalRuleSet
    val ruleCategories = utils.readOptionalSet(yaml, RuleCategoriesField, utils.ruleCategoryParser) getOrElse DefaultRuleCategories
    val deviceCategory = utils.readOptional(yaml, DeviceCategoryField, utils.deviceCategoryParser) getOrElse DefaultDeviceCategory

    // Every remaining field is mandatory. The vendor remediation pairs go in the second parameter
    // list, expanded with : _* to fit the varargs.
    new MultiSnapshotComplianceCheckTemplateRule(
      ruleName = utils.readMandatory(yaml, RuleNameField, utils.stringParser),
      ruleFriendlyName = utils.readMandatory(yaml, RuleFriendlyNameField, utils.stringParser),
      ruleDescription = utils.readMandatory(yaml, RuleDescriptionField, utils.stringParser),
      severity = severity,
      metricName = utils.readMandatory(yaml, MetricNameField, utils.stringParser),
      itemKey = utils.readMandatory(yaml, ItemKeyField, utils.stringParser),
      snapshotItemKey = utils.readMandatory(yaml, SnapshotItemKeyField, utils.stringParser),
      expectedValue = utils.readMandatory(yaml, ExpectedValueField, utils.stringParser),
      parameterName = utils.readMandatory(yaml, ParameterNameField, utils.stringParser),
      parameterDescription = utils.readMandatory(yaml, ParameterDescriptionField, utils.stringParser),
      alertItemsHeader = utils.readMandatory(yaml, AlertItemsHeaderField, utils.stringParser),
      alertDescription = utils.readMandatory(yaml, AlertDescriptionField, utils.stringParser),
      baseRemediationText = utils.readMandatory(yaml, BaseRemediationTextField, utils.stringParser),
      metaCondition = metaCondition,
      disableGlobalRuleSet = disableGlobalRuleSet,
      ruleCategories = ruleCategories,
      deviceCategory = deviceCategory
    )(utils.readOptionalVendorToRemediationText(yaml, VendorToRemediationTextField): _*)
  }
}

/**
 * A rule that fetches a complex metric with several rows (multi dimension snapshot) and lists every
 * row whose value is not the required value, which is a parameter of the rule.
 *
 * @param itemKey              the key of the row's field that names the row in the alert
 * @param snapshotItemKey      the key of the row's field that is checked
 * @param expectedValue        the default of the required value parameter
 * @param parameterName        the friendly name of the required value parameter
 * @param parameterDescription the description of the required value parameter
 * @param disableGlobalRuleSet whether the rule stays out of the global rule set
 */
class MultiSnapshotComplianceCheckTemplateRule(
  ruleName: String,
  ruleFriendlyName: String,
  ruleDescription: String,
  severity: AlertSeverity = MultiSnapshotComplianceCheckTemplateRule.DefaultSeverity,
  metricName: String,
  itemKey: String,
  snapshotItemKey: String,
  expectedValue: String,
  parameterName: String,
  parameterDescription: String,
  alertItemsHeader: String,
  alertDescription: String,
  baseRemediationText: String,
  metaCondition: TagsStoreCondition = MultiSnapshotComplianceCheckTemplateRule.DefaultMetaCondition,
  disableGlobalRuleSet: Boolean = MultiSnapshotComplianceCheckTemplateRule.DefaultDisableGlobalRuleSet,
  ruleCategories: Set[RuleCategory] = MultiSnapshotComplianceCheckTemplateRule.DefaultRuleCategories,
  deviceCategory: DeviceCategory = MultiSnapshotComplianceCheckTemplateRule.DefaultDeviceCategory)(vendorToRemediationText: (RemediationStepCondition, String)*) extends PerDeviceRule with RuleHelper {

  /**
   * The id "required_value" is what the expression tree looks up through requiredValue.getName, so
   * the parameter and the lookup stay linked by this one definition. The UI shows it as text, with
   * expectedValue as its default.
   */
  private val requiredValue = new ParameterDefinition(
    "required_value",
    "",
    parameterName,
    parameterDescription,
    ParameterDefinition.UIType.TEXT,
    expectedValue
  )

  /**
   * Besides the usual fields, this metadata sets the default action to NONE notifications,
   * registers the required-value parameter and carries the global-rule-set flag.
   */
  override val metadata = RuleMetadata.builder(
    name = ruleName,
    friendlyName = ruleFriendlyName,
    description = ruleDescription,
    defaultSeverity = severity,
    categories = ruleCategories,
    deviceCategory = deviceCategory
  ).defaultAction(AlertNotificationSettings(AlertNotificationSettings.NONE))
    .configParameter(requiredValue)
    .disableGlobalRuleSet(disableGlobalRuleSet)
    .build()

  /**
   * Reuses the value-check tree, passing as the expected value a parameter expression that
   * defaults to expectedValue. It is made noneable to match the OptionalExpression[String] the
   * shared tree expects.
   */
  override def expressionTree(context: RuleContext) =
    MultiSnapshotValueCheckTemplateRule.expressionTree(this, context, metricName, itemKey, snapshotItemKey,
      DynamicParameterExpression.withConstantDefault[String](requiredValue.getName, expectedValue).noneable,
      alertItemsHeader, alertDescription, metaCondition,
      ConditionalRemediationSteps(baseRemediationText, vendorToRemediationText: _*))
}
