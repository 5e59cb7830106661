package com.daldatix.server.rules.library.templates

import com.daldatix.ruleengine.expressions.data.{SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.server.common.data.conditions.{True, TagsStoreCondition}
import com.daldatix.server.rules.library.yamlrules.{YamlRuleParseException, YamlRuleProcessorUtils}
import com.daldatix.server.rules._
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity
import net.jcazevedo.moultingyaml.YamlObject
import YamlRuleProcessorUtils._

import scala.util.matching.Regex

/**
 * Builds the rule from yaml. Its defaults are shared with the class's default constructor
 * arguments.
 */
object NumericThresholdOnDoubleMetricWithItemsTemplateRule {
  /**
   * These defaults serve both fromYaml and the constructor's default arguments, so a rule built
   * from yaml and one built in code agree when a field is omitted.
   */
  private val DefaultSeverity = AlertSeverity.ERROR
  private val DefaultMetaCondition: TagsStoreCondition = True
  private val DefaultThresholdDirection: ThresholdDirection = ThresholdDirection.ABOVE
  /**
   * '^$' matches only an item with an empty name, so by default every named item is checked
   * against the threshold.
   */
  private val DefaultItemsToIgnore = Set("^$".r)
  /**
   * Each item takes the first matching pair, and '.*' matches every name, so by default every item
   * gets an empty specific description. A list given in yaml replaces this default entirely, so
   * this catch-all pair is not added after it.
   */
  private val DefaultItemSpecificDescription = Seq(".*".r -> "")
  private val DefaultRuleCategories = Set[RuleCategory]()
  private val DefaultDeviceCategory = DeviceCategory.AllDevices

  /**
    * Instantiates a rule according to the parameters specified in
    * a Yaml object.
    *
    * @param yaml  The yaml object.
    * @param utils A YamlRuleProcessorUtils object.
    * @throws com.daldatix.server.rules.library.yamlrules.YamlRuleParseException If the yaml object does
    *                                                                           not follow the format specified for this rule template.
    * @return The rule instantiated according to the parameters specified in the Yaml file.
    */
  @throws[YamlRuleParseException]
  def fromYaml(yaml: YamlObject, utils: YamlRuleProcessorUtils): NumericThresholdOnDoubleMetricWithItemsTemplateRule = {

    // Every field read below, optional or mandatory, must appear in this set. It is passed to
    // validateNoExtraFields, so a field read below but left out of it would make any yaml that
    // sets it be refused.
    val AllFields = Set(
      RuleNameField, RuleFriendlyNameField, RuleDescriptionField, SeverityField,
      MetricNameField, ThresholdField, MetaConditionField, ApplicableMetricTagField,
      AlertItemDescriptionFormatField, AlertDescriptionField, BaseRemediationTextField,
      ThresholdDirectionField, AlertItemsHeaderField, ItemsToIgnoreField,
      ItemSpecificDescriptionField, RuleCategoriesField, DeviceCategoryField,
      VendorToRemediationTextField)

    // This check runs before any field is read or parsed.
    utils.validateNoExtraFields(yaml, AllFields)

    // A field that is absent falls back to the companion default. A field that is present is run
    // through its parser.
    val severity = utils.readOptional(yaml, SeverityField, utils.alertSeverityParser) getOrElse DefaultSeverity
    val metaCondition = utils.readOptional(yaml, MetaConditionField, utils.metaConditionParser) getOrElse DefaultMetaCondition
    val thresholdDirection = utils.readOptional(yaml, ThresholdDirectionField, utils.thresholdDirectionParser) getOrElse DefaultThresholdDirection
    // A set given in yaml replaces the default '^$' set rather than adding to it.
    val itemsToIgnore = utils.readOptionalSet(yaml, ItemsToIgnoreField, utils.regexTypeParser) getOrElse DefaultItemsToIgnore
    // This field uses the non-empty list reader, unlike the set readers used for the other
    // collections.
    val itemSpecificDescription = utils.readOptionalNonemptyList(yaml, ItemSpecificDescriptionField, utils.regexStringPairTypeParser) getOrElse DefaultItemSpecificDescription
    // When no categories are given, the rule has no categories.
    val ruleCategories = utils.readOptionalSet(yaml, RuleCategoriesField, utils.ruleCategoryParser) getOrElse DefaultRuleCategories
    val deviceCategory = utils.readOptional(yaml, DeviceCategoryField, utils.deviceCategoryParser) getOrElse DefaultDeviceCategory

    // Mandatory fields are read inside the argument list, so they are checked in argument order
    // and the first failing one aborts construction. Vendor remediation pairs go to the second
    // parameter list as varargs through ': _*'.
    new NumericThresholdOnDoubleMetricWithItemsTemplateRule(
      utils.readMandatory(yaml, RuleNameField, utils.stringParser),
      utils.readMandatory(yaml, RuleFriendlyNameField, utils.stringParser),
      utils.readMandatory(yaml, RuleDescriptionField, utils.stringParser),
      severity,
      utils.readMandatory(yaml, MetricNameField, utils.stringParser),
      utils.readMandatory(yaml, ThresholdField, utils.doubleParser),
      metaCondition,
      utils.readMandatory(yaml, ApplicableMetricTagField, utils.stringParser),
      utils.readMandatory(yaml, AlertItemDescriptionFormatField, utils.stringParser),
      utils.readMandatory(yaml, AlertDescriptionField, utils.stringParser),
      utils.readMandatory(yaml, BaseRemediationTextField, utils.stringParser),
      thresholdDirection,
      utils.readMandatory(yaml, AlertItemsHeaderField, utils.stringParser),
      itemsToIgnore,
      itemSpecificDescription,
      ruleCategories,
      deviceCategory)(
      utils.readOptionalVendorToRemediationText(yaml, VendorToRemediationTextField): _*)
  }
}

/**
  * A rule that raises an alert if a certain metric with double value is above/below a configured threshold.
  *
  * @param ruleName                   The name of the rule.
  * @param ruleFriendlyName           The rule's friendly name.
  * @param ruleDescription            The rule's description.
  * @param severity                   The alert's severity.
  * @param metricName                 The name of the metric on which the threshold is applied.
  * @param threshold                  The threshold to apply.
  * @param metaCondition              A meta condition (device filter) to apply.
  * @param applicableMetricTag        A tag with this name needs to be set to 'true' in the
  *                                   metric that this rule is applied on.
  * @param alertItemDescriptionFormat A format for the description of each item (entity) in the alert.
  *                                   For example: 'Interface %s is down'.
  * @param alertDescription           A description of the alert itself. The description should explain what
  *                                   the issue is and (possibly) its impact. The alert items should not be
  *                                   mentioned as they will be appended to the alert's description separately.
  *                                   For example: "These interfaces might drop packets".
  * @param baseRemediationText        The base text of the suggested remediation steps.
  * @param thresholdDirection         A value of type ThresholdDirection. Specifies whether the alert should be
  *                                   raised if the metric is above or below the threshold.
  * @param alertItemsHeader           A header title for the alert items. For example: 'Affected interfaces'.
  * @param itemsToIgnore              A set of regular expressions for items to ignore.
  * @param itemSpecificDescription    A sequence of (regex, description) pairs to allow adding specific
  *                                   description for some items that match the regex. This allows giving a
  *                                   description that is specific for a certain item. The description
  *                                   is added in parenthesis after the item's name. For every item, the first
  *                                   matching regex is used. It is possible to use ".*" for the last
  *                                   regular expression to specify a description to use for all other items.
  * @param ruleCategories             A set of categories to be associated with this rule.
  * @param deviceCategory             Type of device this rule operates on.
  * @param vendorToRemediationText    A mapping between vendor and vendor-specific remediation text
  *                                   for that vendor.
  */
class NumericThresholdOnDoubleMetricWithItemsTemplateRule(
                                                           ruleName: String,
                                                           ruleFriendlyName: String,
                                                           ruleDescription: String,
                                                           severity: AlertSeverity = NumericThresholdOnDoubleMetricWithItemsTemplateRule.DefaultSeverity,
                                                           metricName: String,
                                                           threshold: Double,
                                                           metaCondition: TagsStoreCondition = NumericThresholdOnDoubleMetricWithItemsTemplateRule.DefaultMetaCondition,
                                                           applicableMetricTag: String,
                                                           alertItemDescriptionFormat: String,
                                                           alertDescription: String,
                                                           baseRemediationText: String,
                                                           thresholdDirection: ThresholdDirection = NumericThresholdOnDoubleMetricWithItemsTemplateRule.DefaultThresholdDirection,
                                                           alertItemsHeader: String,
                                                           itemsToIgnore: Set[Regex] = NumericThresholdOnDoubleMetricWithItemsTemplateRule.DefaultItemsToIgnore,
                                                           itemSpecificDescription: Seq[(Regex, String)] = NumericThresholdOnDoubleMetricWithItemsTemplateRule.DefaultItemSpecificDescription,
                                                           ruleCategories: Set[RuleCategory] = NumericThresholdOnDoubleMetricWithItemsTemplateRule.DefaultRuleCategories,
                                                           deviceCategory: DeviceCategory = NumericThresholdOnDoubleMetricWithItemsTemplateRule.DefaultDeviceCategory)(vendorToRemediationText: (RemediationStepCondition, String)*)
  extends NumericThresholdWithItemsTemplateRule[Double](ruleName, ruleFriendlyName, ruleDescription,
    severity, new TimeSeriesExpression[Double](metricName).last, context => context.tsDao, context => SelectTimeSeriesExpression[Double](context.tsDao, Set(metricName), denseOnly = false),
    metricName, threshold, metaCondition, applicableMetricTag, alertItemDescriptionFormat, identity,
    alertDescription, baseRemediationText, thresholdDirection, alertItemsHeader, itemsToIgnore,
    itemSpecificDescription, ruleCategories, deviceCategory)(vendorToRemediationText: _*)
