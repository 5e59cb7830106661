/*
 * Turns one rule definition, already parsed as a YAML object, into a typed descriptor. fromYaml
 * reads each key through the given utils, passing the parser for that value's type, so the utils
 * instance decides how each value is decoded. Required keys go through readMandatory or
 * readMandatorySet, while optional keys go through the readOptional variants. The key constants
 * come from the wildcard import of the YamlRuleProcessorUtils companion.
 */
package com.daldatix.server.rules.library.yamlrules

import com.daldatix.server.rules.library.yamlrules.YamlRuleProcessorUtils._
import com.daldatix.server.rules.{DeviceCategory, RemediationStepCondition, RuleCategory}
import com.daldatix.server.rules.library.{ConditionNode, FullMetricConditionType, TagConditionType}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity
import net.jcazevedo.moultingyaml._
import net.jcazevedo.moultingyaml.DefaultYamlProtocol._

/**
 * The two map fields are never Option, because fromYaml turns an absent map into an empty one.
 * vendorToRemediationText is different and stays optional.
 */
case class YamlCoreRuleDescriptor(
  ruleName: String,
  author: String,
  ruleFriendlyName: String,
  ruleDescription: String,
  configParameters: Map[String, ConfigurationParameterDescriptor],
  requiresCondition: Option[ConditionNode[TagConditionType.type]],
  metricsCondition: ConditionNode[FullMetricConditionType.type],
  alertSeverity: AlertSeverity,
  alertHeadline: Option[String],
  alertDescription: String,
  idToAlertItemsDescriptor: Map[String, AlertItemsDescriptor],
  ruleCategories: Set[RuleCategory],
  deviceCategory: DeviceCategory,
  baseRemediationText: Option[String],
  vendorToRemediationText: Option[Map[RemediationStepCondition, String]])

object YamlCoreRuleDescriptor {
  /**
    * Parses a YamlObject, turning it into a YamlCoreRuleDescriptor.
    * Missing configuration parameters and alert items default to empty maps.
    * @param yaml The [[YamlObject]] to parse.
    * @param utils The [[YamlRuleProcessorUtils]] to use for parsing.
    * @return A [[YamlCoreRuleDescriptor]].
    */
  def fromYaml(yaml: YamlObject, utils: YamlRuleProcessorUtils): YamlCoreRuleDescriptor = {
    val ruleName = utils.readMandatory(yaml, RuleNameField, utils.stringParser)
    val author = utils.readMandatory(yaml, AuthorField, utils.stringParser)
    val ruleFriendlyName = utils.readMandatory(yaml, RuleFriendlyNameField, utils.stringParser)
    val ruleDescription = utils.readMandatory(yaml, RuleDescriptionField, utils.stringParser)
    // Keys are decoded with stringParser and values with configParametersParser. A None result
    // becomes an empty map, so callers can iterate without checking for absence.
    val configParameters = utils.readOptionalMap(yaml, ConfigurationParametersField, utils.stringParser, utils.configParametersParser).getOrElse(Map.empty[String, ConfigurationParameterDescriptor])
    // This condition is typed on TagConditionType, while metricsCondition below is typed on
    // FullMetricConditionType. The type parameter keeps the two kinds of condition from being
    // passed for one another.
    val requiresCondition = utils.readOptional(yaml, RequiresField, utils.tagsConditionParser)
    val metricsCondition = utils.readMandatory(yaml, MetricsConditionField, utils.fullMetricsConditionParser)
    val alertSeverity = utils.readMandatory(yaml, SeverityField, utils.alertSeverityParser)
    val alertHeadline = utils.readOptional(yaml, AlertHeadlineField, utils.stringParser)
    val alertDescription = utils.readMandatory(yaml, AlertDescriptionField, utils.stringParser)
    val idToAlertItemsDescriptor: Map[String, AlertItemsDescriptor] = utils.readOptionalMap[String, AlertItemsDescriptor](yaml, AlertItemsField, utils.stringParser, utils.alertItemsDescriptorParser).getOrElse(Map.empty[String, AlertItemsDescriptor])
    // The result is a Set, so a category listed twice is kept only once.
    val ruleCategories = utils.readMandatorySet[RuleCategory](yaml, RuleCategoriesField, utils.ruleCategoryParser)
    val deviceCategory = utils.readMandatory(yaml, DeviceCategoryField, utils.deviceCategoryParser)
    val baseRemediationText = utils.readOptional(yaml, BaseRemediationTextField, utils.stringParser)
    // This is read by a dedicated utils method that takes only the key, with no parser argument.
    val vendorToRemediationText = utils.readOptionalVendorToRemediationTextRaw(yaml, VendorToRemediationTextField)

    // Named arguments keep the many String fields from being swapped by position.
    YamlCoreRuleDescriptor(
      ruleName = ruleName,
      author = author,
      ruleFriendlyName = ruleFriendlyName,
      ruleDescription = ruleDescription,
      configParameters = configParameters,
      requiresCondition = requiresCondition,
      metricsCondition = metricsCondition,
      alertSeverity = alertSeverity,
      alertHeadline = alertHeadline,
      alertDescription = alertDescription,
      idToAlertItemsDescriptor = idToAlertItemsDescriptor,
      ruleCategories = ruleCategories,
      deviceCategory = deviceCategory,
      baseRemediationText = baseRemediationText,
      vendorToRemediationText = vendorToRemediationText
    )
  }
}
