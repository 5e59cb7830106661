/*
 * Builds a per-device alerting rule that evaluates a complex condition over a set of time series
 * and can also list the individual items that are at fault. The companion object builds the rule
 * from a YAML object: it rejects unknown fields, reads the mandatory ones and fills the optional
 * ones from its defaults. expressionTree nests StatusTreeExpressions, with devices chosen by the
 * meta condition at the root and the issue condition beneath them. When an applicable metric tag
 * is set, that issue condition is ANDed with a per-item subtree. Null defaults for the tag-related
 * parameters turn that per-item subtree off.
 */
package com.daldatix.server.rules.library.templates

import com.daldatix.ruleengine.expressions.conditions.{ And, Condition }
import com.daldatix.ruleengine.expressions.core.{ ConstantExpression, EMPTY_STRING, StatusTreeExpression }
import com.daldatix.ruleengine.expressions.data.{ SelectTagsExpression, SelectTimeSeriesExpression }
import com.daldatix.server.common.data.conditions.{ True, TagsStoreCondition }
import com.daldatix.server.rules.library.yamlrules.{YamlRuleParseException, YamlRuleProcessorUtils}
import com.daldatix.server.rules._
import com.daldatix.server.rules.library.{ ConditionalRemediationSteps, PerDeviceRule, RuleHelper }
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity
import net.jcazevedo.moultingyaml.YamlObject

/**
 * Creates a rule which triggers an alert based on multiple conditions on many time series.
 *
 * e.g. "If disk is more than 80% full" or "If both ip route's uptime is more than 86400 and the route's protocol is OSPF"
 *
 */
class MultiConditionTimeSeriesTemplateRule(
    ruleName: String,
    ruleFriendlyName: String,
    ruleDescription: String,
    severity: AlertSeverity = MultiConditionTimeSeriesTemplateRule.DefaultSeverity,
    metricsNames: List[String],
    applicableMetricTag: String = MultiConditionTimeSeriesTemplateRule.DefaultApplicableMetricTag,
    alertItemsHeader: String = MultiConditionTimeSeriesTemplateRule.DefaultAlertItemsHeader,
    descriptionMetricTag: String = MultiConditionTimeSeriesTemplateRule.DefaultDescriptionMetricTag,
    alertDescription: String,
    baseRemediationText: String,
    metaCondition: TagsStoreCondition = MultiConditionTimeSeriesTemplateRule.DefaultMetaCondition,
    ruleCategories: Set[RuleCategory] = MultiConditionTimeSeriesTemplateRule.DefaultRuleCategories,
    deviceCategory: DeviceCategory = MultiConditionTimeSeriesTemplateRule.DefaultDeviceCategory,
    complexCondition: Condition,
    issueItemsMetricName: String = MultiConditionTimeSeriesTemplateRule.DefaultIssueItemsMetricsNames,
    issueItemsComplexCondition: Condition = MultiConditionTimeSeriesTemplateRule.DefaultIssueItemsComplexCondition)(vendorToRemediationText: (RemediationStepCondition, String)*)
    extends PerDeviceRule with RuleHelper {

  /**
   * Built once, when the rule is constructed, from the constructor's name, description, severity
   * and category arguments.
   */
  override val metadata: RuleMetadata = RuleMetadata.builder(name = ruleName, friendlyName = ruleFriendlyName, description = ruleDescription, defaultSeverity = severity, categories = ruleCategories, deviceCategory = deviceCategory).build()

  override def expressionTree(context: RuleContext): StatusTreeExpression = {

    // Selects every series named in metricsNames, including sparse ones because denseOnly is
    // false, and applies complexCondition to them. withoutInfo strips display info, so this node
    // only contributes its status to the tree.
    val issueCondition = StatusTreeExpression(SelectTimeSeriesExpression[Double](context.tsDao, metricsNames.toSet, denseOnly = false), complexCondition).withoutInfo.asCondition

    // the devices which match the meta condition
    val filteredConfigItemsExpression = SelectTagsExpression(context.metaDao, Set(com.daldatix.server.rules.DeviceKey), metaCondition)

    // With the default null applicableMetricTag, the tree is just the device-level issue
    // condition, and the alert lists no separate items.
    val levelTwoExpression =
      if (applicableMetricTag != null) {
        // Tags are read from the time-series store, not the meta store, for series matched by
        // withTagsCondition(issueItemsMetricName). The description tag is requested only when it
        // is non-null.
        val configItemsExpression = SelectTagsExpression(context.tsDao, if (descriptionMetricTag != null) Set(applicableMetricTag, descriptionMetricTag) else Set(applicableMetricTag), withTagsCondition(issueItemsMetricName))
        val issueItemsFactory = StatusTreeExpression(SelectTimeSeriesExpression[Double](context.tsDao, Set(issueItemsMetricName), denseOnly = false), issueItemsComplexCondition)

        // Builds the label shown for each item. With applicableMetricTag "ifName" and
        // descriptionMetricTag "ifAlias", the format is ${scope("ifName")} (${scope("ifAlias")}).
        // With no description tag, it is just ${scope("ifName")}.
        val scope = scopableStringFormatExpression("${scope(\"" + applicableMetricTag + "\")}" + {
          if (descriptionMetricTag != null) " (${scope(\"" + descriptionMetricTag + "\")})" else ""
        })

        // Both the device-level issue condition and the per-item subtree must hold. Only the inner
        // item node carries secondary info (the scope label, an empty string and
        // alertItemsHeader), so matching items are listed under that header while the wrapper adds
        // no info of its own.
        And(issueCondition, StatusTreeExpression(configItemsExpression, issueItemsFactory.withSecondaryInfo(scope, EMPTY_STRING, alertItemsHeader).asCondition).withoutInfo.asCondition)
      } else issueCondition

    // Root of the tree: each device key passing metaCondition in the meta store gets the headline,
    // the constant alertDescription and remediation steps. Those steps combine baseRemediationText
    // with the vendor-conditioned texts in the order they were given.
    StatusTreeExpression(filteredConfigItemsExpression, levelTwoExpression).withRootInfo(getHeadline(), ConstantExpression(alertDescription), ConditionalRemediationSteps(baseRemediationText, vendorToRemediationText: _*))
  }
}

/**
 * Holds the defaults shared by the constructor's default arguments and by fromYaml, so both paths
 * fall back to the same values.
 */
object MultiConditionTimeSeriesTemplateRule {

  private val DefaultSeverity: AlertSeverity = AlertSeverity.ERROR
  /**
   * These null defaults mean "not configured": expressionTree checks applicableMetricTag and
   * descriptionMetricTag against null to decide which subtrees and tags to build.
   */
  private val DefaultAlertItemsHeader: String = null
  private val DefaultApplicableMetricTag: String = null
  private val DefaultDescriptionMetricTag: String = null
  private val DefaultMetaCondition: TagsStoreCondition = True
  private val DefaultRuleCategories: Set[RuleCategory] = Set[RuleCategory]()
  private val DefaultIssueItemsMetricsNames: String = null
  private val DefaultIssueItemsComplexCondition: Condition = null
  private val DefaultDeviceCategory: DeviceCategory = DeviceCategory.AllDevices

  /**
   * reads rule's information from a yaml file and populates [[MultiConditionTimeSeriesTemplateRule]]'s fields accordingly
   * @throws com.daldatix.server.rules.library.yamlrules.YamlRuleParseException thrown whenever important fields are missing from the yaml file
   * @return a [[MultiConditionTimeSeriesTemplateRule]] object
   */
  @throws[YamlRuleParseException]
  def fromYaml(yaml: YamlObject, utils: YamlRuleProcessorUtils): MultiConditionTimeSeriesTemplateRule = {
    // Whitelist of accepted keys. Every field read below, including the vendor remediation field,
    // must appear here, or validateNoExtraFields would reject a YAML that uses it.
    val AllFields = Set(
      YamlRuleProcessorUtils.RuleNameField,
      YamlRuleProcessorUtils.RuleFriendlyNameField,
      YamlRuleProcessorUtils.RuleDescriptionField,
      YamlRuleProcessorUtils.SeverityField,
      YamlRuleProcessorUtils.MetricsNamesField,
      YamlRuleProcessorUtils.ApplicableMetricTagField,
      YamlRuleProcessorUtils.AlertItemsHeaderField,
      YamlRuleProcessorUtils.DescriptionMetricTagField,
      YamlRuleProcessorUtils.AlertDescriptionField,
      YamlRuleProcessorUtils.BaseRemediationTextField,
      YamlRuleProcessorUtils.MetaConditionField,
      YamlRuleProcessorUtils.RuleCategoriesField,
      YamlRuleProcessorUtils.DeviceCategoryField,
      YamlRuleProcessorUtils.VendorToRemediationTextField,
      YamlRuleProcessorUtils.ComplexConditionField,
      YamlRuleProcessorUtils.IssueItemsMetricName,
      YamlRuleProcessorUtils.IssueItemsComplexConditionField)
    // Runs before any field is parsed, so an unexpected key fails the load even if all the
    // mandatory fields are present.
    utils.validateNoExtraFields(yaml, AllFields)
    // Arguments are positional and must follow the constructor's parameter order. They are
    // evaluated left to right, so the first missing mandatory field is the one reported. Optional
    // fields fall back to the companion defaults, and the vendor remediation pairs fill the second
    // parameter list as varargs.
    new MultiConditionTimeSeriesTemplateRule(
      utils.readMandatory(yaml, YamlRuleProcessorUtils.RuleNameField, utils.stringParser),
      utils.readMandatory(yaml, YamlRuleProcessorUtils.RuleFriendlyNameField, utils.stringParser),
      utils.readMandatory(yaml, YamlRuleProcessorUtils.RuleDescriptionField, utils.stringParser),
      utils.readOptional(yaml, YamlRuleProcessorUtils.SeverityField, utils.alertSeverityParser) getOrElse DefaultSeverity,
      utils.readMandatoryList(yaml, YamlRuleProcessorUtils.MetricsNamesField, utils.stringParser),
      utils.readOptional(yaml, YamlRuleProcessorUtils.ApplicableMetricTagField, utils.stringParser) getOrElse DefaultApplicableMetricTag,
      utils.readOptional(yaml, YamlRuleProcessorUtils.AlertItemsHeaderField, utils.stringParser) getOrElse DefaultAlertItemsHeader,
      utils.readOptional(yaml, YamlRuleProcessorUtils.DescriptionMetricTagField, utils.stringParser) getOrElse DefaultDescriptionMetricTag,
      utils.readMandatory(yaml, YamlRuleProcessorUtils.AlertDescriptionField, utils.stringParser),
      utils.readMandatory(yaml, YamlRuleProcessorUtils.BaseRemediationTextField, utils.stringParser),
      utils.readOptional(yaml, YamlRuleProcessorUtils.MetaConditionField, utils.metaConditionParser) getOrElse DefaultMetaCondition,
      utils.readOptionalSet(yaml, YamlRuleProcessorUtils.RuleCategoriesField, utils.ruleCategoryParser) getOrElse DefaultRuleCategories,
      utils.readOptional(yaml, YamlRuleProcessorUtils.DeviceCategoryField, utils.deviceCategoryParser) getOrElse DefaultDeviceCategory,
      utils.readMandatory(yaml, YamlRuleProcessorUtils.ComplexConditionField, utils.complexConditionParser),
      utils.readOptional(yaml, YamlRuleProcessorUtils.IssueItemsMetricName, utils.stringParser) getOrElse DefaultIssueItemsMetricsNames,
      utils.readOptional(yaml, YamlRuleProcessorUtils.IssueItemsComplexConditionField, utils.complexConditionParser) getOrElse DefaultIssueItemsComplexCondition)(
        utils.readOptionalVendorToRemediationText(yaml, YamlRuleProcessorUtils.VendorToRemediationTextField): _*)
  }
}
