package com.daldatix.server.rules.library.templates

import com.daldatix.server.common.data.conditions.TagsStoreCondition
import com.daldatix.server.rules.library.yamlrules.{YamlRuleParseException, YamlRuleProcessorUtils}
import com.daldatix.server.rules.{DeviceCategory, RuleCategory, RuleContext}
import com.daldatix.ruleengine.expressions.OptionalExpression
import net.jcazevedo.moultingyaml.YamlObject

/**
 * Holds the defaults for optional YAML attributes and builds the rule from a parsed YAML object.
 */
object EnabledInterfaceSnapshotComparisonTemplateRule {
  // Defaults for the optional attributes
  private val DefaultRuleCategories : Set[RuleCategory] = Set()
  private val DefaultDeviceCategory = DeviceCategory.AllDevices
  /**
   * A null tag means no applicable tag is requested; the YAML reader falls back to it when the key
   * is absent.
   */
  private val DefaultApplicableMetricTag : String = null
  /**
   * Left as null so array metrics without this key keep the parent's own description handling.
   */
  private val DefaultDescriptionMetricTag = null
  private val DefaultDescriptionStringFormat = ""

  // YAML parsing
  @throws(classOf[YamlRuleParseException])
  def fromYaml(yaml: YamlObject, utils: YamlRuleProcessorUtils) : EnabledInterfaceSnapshotComparisonTemplateRule = {
    // This is the full whitelist of accepted keys. A new attribute must be listed here as well as
    // read below, or YAML files that use it are rejected.
    val AllFields = Set(
      YamlRuleProcessorUtils.RuleNameField,
      YamlRuleProcessorUtils.RuleFriendlyNameField,
      YamlRuleProcessorUtils.RuleDescriptionField,
      YamlRuleProcessorUtils.MetricNameField,
      YamlRuleProcessorUtils.IsArrayField,
      YamlRuleProcessorUtils.ApplicableMetricTagField,
      YamlRuleProcessorUtils.AlertDescriptionField,
      YamlRuleProcessorUtils.DescriptionMetricTagField,
      YamlRuleProcessorUtils.DescriptionStringFormatField,
      YamlRuleProcessorUtils.BaseRemediationTextField,
      YamlRuleProcessorUtils.MetaConditionField,
      YamlRuleProcessorUtils.RuleCategoriesField,
      YamlRuleProcessorUtils.DeviceCategoryField
    )

    // Runs before any field is read, so an unknown or misspelled key is reported even when
    // mandatory fields are also missing.
    utils.validateNoExtraFields(yaml, AllFields)

    // The optional attributes are resolved up front. A missing key yields the matching default
    // from this object rather than an error.
    val applicableMetricTag = utils.readOptional(yaml, YamlRuleProcessorUtils.ApplicableMetricTagField, utils.stringParser).getOrElse(DefaultApplicableMetricTag)
    val descriptionMetricTag = utils.readOptional(yaml, YamlRuleProcessorUtils.DescriptionMetricTagField, utils.stringParser).getOrElse(DefaultDescriptionMetricTag)
    val descriptionStringFormat = utils.readOptional(yaml, YamlRuleProcessorUtils.DescriptionStringFormatField, utils.stringParser).getOrElse(DefaultDescriptionStringFormat)
    val ruleCategories = utils.readOptionalSet(yaml, YamlRuleProcessorUtils.RuleCategoriesField, utils.ruleCategoryParser).getOrElse(DefaultRuleCategories)
    val deviceCategory = utils.readOptional(yaml, YamlRuleProcessorUtils.DeviceCategoryField, utils.deviceCategoryParser).getOrElse(DefaultDeviceCategory)

    // Named arguments are evaluated in the order written, so the first absent mandatory field,
    // starting with the rule name, is the one reported.
    new EnabledInterfaceSnapshotComparisonTemplateRule(
      ruleName = utils.readMandatory(yaml, YamlRuleProcessorUtils.RuleNameField, utils.stringParser),
      ruleFriendlyName = utils.readMandatory(yaml, YamlRuleProcessorUtils.RuleFriendlyNameField, utils.stringParser),
      ruleDescription = utils.readMandatory(yaml, YamlRuleProcessorUtils.RuleDescriptionField, utils.stringParser),
      metricName = utils.readMandatory(yaml, YamlRuleProcessorUtils.MetricNameField, utils.stringParser),
      isArray = utils.readMandatory(yaml, YamlRuleProcessorUtils.IsArrayField, utils.booleanParser),
      applicableMetricTag = applicableMetricTag,
      alertDescription = utils.readMandatory(yaml, YamlRuleProcessorUtils.AlertDescriptionField, utils.stringParser),
      descriptionMetricTag = descriptionMetricTag,
      descriptionStringFormat = descriptionStringFormat,
      baseRemediationText = utils.readMandatory(yaml, YamlRuleProcessorUtils.BaseRemediationTextField, utils.stringParser),
      metaCondition = utils.readMandatory(yaml, YamlRuleProcessorUtils.MetaConditionField, utils.metaConditionParser),
      ruleCategories = ruleCategories,
      deviceCategory = deviceCategory)
  }
}

/**
  * A snapshot comparison template rule that only applies to interfaces whose admin state is enabled.
  *
  * @param ruleName                   the name of the rule.
  * @param ruleFriendlyName           the friendly name of the rule.
  * @param ruleDescription            the description of the rule, explaining what is its purpose.
  * @param metricName                 the name of the metric on which changes should be monitored.
  * @param isArray                    whether the metric is an array
  * @param applicableMetricTag        an optional tag that should be included in the output of the metric query.
  * @param alertDescription           the description of the alert.
  * @param descriptionMetricTag       (for array metrics) an optional tag on which to base the initial part of the description.
  * @param descriptionStringFormat    the format string used to build the alert description.
  * @param baseRemediationText        the base remediation text.
  * @param metaCondition              the condition to apply on the meta data repository to decide which devices to apply this rule to.
  * @param ruleCategories             the categories to which this rule belongs.
  * @param deviceCategory             the category of device this rule can apply to.
  */
class EnabledInterfaceSnapshotComparisonTemplateRule(
                                ruleName: String,
                                ruleFriendlyName: String,
                                ruleDescription: String,
                                metricName: String,
                                isArray: Boolean,
                                applicableMetricTag: String = EnabledInterfaceSnapshotComparisonTemplateRule.DefaultApplicableMetricTag,
                                alertDescription: String,
                                descriptionMetricTag: String = EnabledInterfaceSnapshotComparisonTemplateRule.DefaultDescriptionMetricTag,
                                descriptionStringFormat: String = EnabledInterfaceSnapshotComparisonTemplateRule.DefaultDescriptionStringFormat,
                                baseRemediationText: String,
                                metaCondition: TagsStoreCondition,
                                ruleCategories: Set[RuleCategory] = EnabledInterfaceSnapshotComparisonTemplateRule.DefaultRuleCategories,
                                deviceCategory: DeviceCategory = EnabledInterfaceSnapshotComparisonTemplateRule.DefaultDeviceCategory) extends
  SnapshotComparisonTemplateRule(
    ruleName = ruleName,
    ruleFriendlyName = ruleFriendlyName,
    ruleDescription = ruleDescription,
    alertDescription = alertDescription,
    descriptionMetricTag = descriptionMetricTag,
    descriptionStringFormat = descriptionStringFormat,
    metricName = metricName,
    isArray = isArray,
    applicableMetricTag = applicableMetricTag,
    baseRemediationText = baseRemediationText,
    metaCondition = metaCondition,
    ruleCategories = ruleCategories,
    deviceCategory = deviceCategory)() {

  /**
   * Replaces the parent's device condition with an admin-state check, which limits the comparison
   * to interfaces that are enabled.
   */
  override def deviceCondition(context: RuleContext): OptionalExpression[Boolean] = {
    generateNetworkInterfaceAdminStateCondition(context.tsDao, 0)
  }
}
