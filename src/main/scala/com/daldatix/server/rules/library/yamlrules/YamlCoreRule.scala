/*
 * Turns a parsed YAML rule descriptor into a per-device rule. validate() cross-checks alert item
 * ids and config parameter references against the descriptor's own sections, and throws
 * YamlRuleParseException naming the mismatches. expressionTree builds the evaluation tree for a
 * context: it selects devices by tags filtered through the optional requires condition, evaluates
 * the metrics condition with the config parameters and alert items, and attaches headline,
 * description and remediation text. metadata copies descriptor fields into RuleMetadata. Neither
 * the constructor nor expressionTree calls validate, so it has to be run separately to catch bad
 * references.
 */
package com.daldatix.server.rules.library.yamlrules

import com.daldatix.ruleengine.expressions.core.{ConstantExpression, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.SelectTagsExpression
import com.daldatix.server.common.data.conditions._
import com.daldatix.server.rules._
import com.daldatix.server.rules.library._

class YamlCoreRule(ruleDescriptor: YamlCoreRuleDescriptor,
                   conditionExpressionBuilderConfig: ConditionExpressionBuilderConfig,
                   tagsStoreConditionBuilder: TagsStoreConditionBuilder) extends PerDeviceRule with RuleHelper {

  private val metricsCondition = ruleDescriptor.metricsCondition
  private val requiresConditionExpr =
    // Without a requires clause, device selection is left unfiltered (True).
    ruleDescriptor.requiresCondition.map(tagsStoreConditionBuilder.buildFromAST).getOrElse(True)
  private val conditionBuilder = new ConditionFromFullMetricConditionBuilder(conditionExpressionBuilderConfig)(logger)

  private val alertItemsSection = ruleDescriptor.idToAlertItemsDescriptor
  private val configParameters = ruleDescriptor.configParameters

  @throws[YamlRuleParseException]
  def validate(): Unit = {
    validateAlertItemIds()
    validateConfigParameters()
  }

  private def validateConfigParameters(): Unit = {
    // References found in alert item templates carry no expected type
    val configParametersUsed =
      RuleHelper.getAllConfigParametersFromFullMetricsCondition(metricsCondition) ++
      alertItemsSection.values.flatMap(RuleHelper.getAllReferencesFromAlertItems(_, TemplateStringHelper.ConfigSection))
      .map(x => (x, None))

    // Each referenced name yields at most one error. Unknown names always fail, but a type
    // mismatch is only checked when the reference carries an expected type, so template references
    // (None) pass once the name exists.
    val configParametersErrors = configParametersUsed.flatMap { case (parameterName, optionOfType) =>
      configParameters.get(parameterName) match {
        case None => Some("Unknown config parameter: " + parameterName)
        case Some(configParameterDescriptor) => {
          optionOfType match {
            case Some(parameterType) =>
              if (parameterType != configParameterDescriptor.parameterType) {
                Some("Use of config parameter " + parameterName + " is not compatible with its type")
              } else {
                None
              }
            case None => None
          }
        }
      }
    }

    if (configParametersErrors.nonEmpty) {
      // The errors are joined with "; " so one exception reports every bad reference. For example,
      // two unknown names give "Unknown config parameter: a; Unknown config parameter: b".
      throw YamlRuleParseException("Configuration parameter errors found in rule: " +
        configParametersErrors.mkString("; "))
    }
  }

  private def validateAlertItemIds(): Unit = {
    val idsInCondition = RuleHelper.getAllAlertItemIdsFromFullMetricsCondition(metricsCondition)
    val idsInAlertItemsSection = alertItemsSection.keySet
    // Ids must match in both directions. The condition-only check throws first, so when both sides
    // differ, only the ids missing from the alert_items section are reported.
    val idsOnlyInCondition = idsInCondition.diff(idsInAlertItemsSection)
    if (idsOnlyInCondition.nonEmpty) {
      throw YamlRuleParseException("Alert item ids found in condition but not in alert_items section: " +
        idsOnlyInCondition.mkString(","))
    }
    val idsOnlyInAlertItemsSection = idsInAlertItemsSection.diff(idsInCondition)
    if (idsOnlyInAlertItemsSection.nonEmpty) {
      throw YamlRuleParseException("Alert item ids found in alert items section but not in condition: " +
        idsOnlyInAlertItemsSection.mkString(","))
    }
  }

  override def expressionTree(context: RuleContext): StatusTreeExpression = {
    StatusTreeExpression(
      SelectTagsExpression(context.metaDao, Set(DeviceKey), requiresConditionExpr),
      conditionBuilder.buildFromAST(metricsCondition, configParameters, alertItemsSection, context))(logger)
      .withRootInfo(
        ruleDescriptor.alertHeadline.map(ConstantExpression.apply).getOrElse(getHeadline),
        ConstantExpression(ruleDescriptor.alertDescription),
        ConditionalRemediationSteps(ruleDescriptor.baseRemediationText.getOrElse(""),
          ruleDescriptor.vendorToRemediationText.map(_.map{case (k,v) =>
            // Vendor remediation keys become (vendor, optional OS name), and Option turns a null
            // OS name into None. With no vendor map the result is an empty map, and with no base
            // text it falls back to "".
            ConditionalRemediationSteps.ConditionalRemediationStepKey(k.getVendor, Option(k.getOsName)) -> v}).getOrElse(Map()))
      )
  }

  override def metadata = {
    RuleMetadata.
      builder(
        ruleDescriptor.ruleName,
        ruleDescriptor.ruleFriendlyName,
        ruleDescriptor.ruleDescription,
        ruleDescriptor.alertSeverity,
        ruleDescriptor.ruleCategories,
        ruleDescriptor.deviceCategory).
      build()
  }
}
