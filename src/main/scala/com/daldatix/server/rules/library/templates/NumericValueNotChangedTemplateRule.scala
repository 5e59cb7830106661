package com.daldatix.server.rules.library.templates

import com.daldatix.apidata.time.TimeSpan
import com.daldatix.ruleengine.expressions.conditions.EndsWithAnyRepetition
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.{SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.server.common.data.conditions.{TagsStoreCondition, True}
import com.daldatix.server.rules._
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.rules.library.yamlrules.{YamlRuleParseException, YamlRuleProcessorUtils}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity
import net.jcazevedo.moultingyaml.YamlObject

object NumericValueNotChangedTemplateRule {
  private val DefaultSeverity: AlertSeverity = AlertSeverity.ERROR
  /**
   * Null means a single alert per device, without items.
   */
  private val DefaultApplicableMetricTag: String = null
  private val DefaultAlertItemsHeader: String = null
  private val DefaultMetaCondition: TagsStoreCondition = True
  private val DefaultRuleCategories: Set[RuleCategory] = Set()
  private val DefaultDeviceCategory: DeviceCategory = DeviceCategory.AllDevices

  @throws[YamlRuleParseException]
  def fromYaml(yaml: YamlObject, utils: YamlRuleProcessorUtils): NumericValueNotChangedTemplateRule = {
    import YamlRuleProcessorUtils._
    import utils._
    val AllFields = Set(
      RuleNameField,
      RuleFriendlyNameField,
      RuleDescriptionField,
      SeverityField,
      MetricNameField,
      HistoryLengthField,
      ApplicableMetricTagField,
      AlertItemsHeaderField,
      AlertDescriptionField,
      BaseRemediationTextField,
      MetaConditionField,
      RuleCategoriesField,
      DeviceCategoryField,
      VendorToRemediationTextField)
    validateNoExtraFields(yaml, AllFields)

    val severity = readOptional(yaml, SeverityField, alertSeverityParser) getOrElse DefaultSeverity
    val applicableMetricTag = readOptional(yaml, ApplicableMetricTagField, stringParser) getOrElse DefaultApplicableMetricTag
    val alertItemsHeader = readOptional(yaml, AlertItemsHeaderField, stringParser) getOrElse DefaultAlertItemsHeader
    val metaCondition = readOptional(yaml, MetaConditionField, metaConditionParser) getOrElse DefaultMetaCondition
    val ruleCategories = readOptionalSet(yaml, RuleCategoriesField, ruleCategoryParser) getOrElse DefaultRuleCategories
    val deviceCategory = readOptional(yaml, DeviceCategoryField, deviceCategoryParser) getOrElse DefaultDeviceCategory

    new NumericValueNotChangedTemplateRule(
      ruleName = readMandatory(yaml, RuleNameField, stringParser),
      ruleFriendlyName = readMandatory(yaml, RuleFriendlyNameField, stringParser),
      ruleDescription = readMandatory(yaml, RuleDescriptionField, stringParser),
      severity = severity,
      metricName = readMandatory(yaml, MetricNameField, stringParser),
      historyLength = readMandatory(yaml, HistoryLengthField, intParser),
      applicableMetricTag = applicableMetricTag,
      alertItemsHeader = alertItemsHeader,
      alertDescription = readMandatory(yaml, AlertDescriptionField, stringParser),
      baseRemediationText = readMandatory(yaml, BaseRemediationTextField, stringParser),
      metaCondition = metaCondition,
      ruleCategories = ruleCategories,
      deviceCategory = deviceCategory)(readOptionalVendorToRemediationText(yaml, VendorToRemediationTextField): _*)
  }
}

/**
  * A template for a rule that alerts when a numeric metric keeps the same value over its last
  * `historyLength` samples (e.g. a counter that stopped growing).
  *
  * @param metricName          The name of the time series the rule queries.
  * @param historyLength       The number of last (non-empty) samples that must all hold the same value.
  * @param applicableMetricTag Should only be specified if the rule is expected to raise an issue per item.
  *                            The tag identifies the item in the time series.
  * @param alertItemsHeader    The header of the list of alert items.
  */
class NumericValueNotChangedTemplateRule(
  ruleName: String,
  ruleFriendlyName: String,
  ruleDescription: String,
  severity: AlertSeverity = NumericValueNotChangedTemplateRule.DefaultSeverity,
  metricName: String,
  historyLength: Int,
  applicableMetricTag: String = NumericValueNotChangedTemplateRule.DefaultApplicableMetricTag,
  alertItemsHeader: String = NumericValueNotChangedTemplateRule.DefaultAlertItemsHeader,
  alertDescription: String,
  baseRemediationText: String,
  metaCondition: TagsStoreCondition = NumericValueNotChangedTemplateRule.DefaultMetaCondition,
  ruleCategories: Set[RuleCategory] = NumericValueNotChangedTemplateRule.DefaultRuleCategories,
  deviceCategory: DeviceCategory = NumericValueNotChangedTemplateRule.DefaultDeviceCategory)(vendorToRemediationText: (RemediationStepCondition, String)*) extends PerDeviceRule with RuleHelper {

  override val metadata =
    RuleMetadata.builder(ruleName, ruleFriendlyName, ruleDescription, severity, ruleCategories, deviceCategory).build()

  override def expressionTree(context: RuleContext) = {
    val currentValue = new TimeSeriesExpression[Double](metricName).last
    // Missing samples are skipped, so only reported values count towards the repetitions.
    val notChanged = EndsWithAnyRepetition(new TimeSeriesExpression[Double](metricName), historyLength)
    // A day of history, so several samples are available for the repetition check.
    val series = SelectTimeSeriesExpression[Double](context.tsDao, Set(metricName), historyLength = new ConstantExpression[TimeSpan](TimeSpan.fromHours(24)), denseOnly = false)

    StatusTreeExpression(
      SelectTagsExpression(context.metaDao, Set(DeviceKey), metaCondition),
      if (applicableMetricTag != null) {
        // An alert per item.
        StatusTreeExpression(
          SelectTagsExpression(context.tsDao, Set(applicableMetricTag), withTagsCondition(metricName)),
          StatusTreeExpression(series, notChanged).withSecondaryInfo(
            scopableStringFormatExpression("${scope(\"" + applicableMetricTag + "\")}"),
            scopableStringFormatExpression(s"The value has remained %.2f for the last $historyLength samples.", currentValue),
            alertItemsHeader).asCondition()
        ).withoutInfo().asCondition()
      } else {
        // A single alert for the whole device.
        StatusTreeExpression(series, notChanged).withoutInfo().asCondition()
      }
    ).withRootInfo(
      getHeadline(),
      new ConstantExpression[String](alertDescription),
      ConditionalRemediationSteps(baseRemediationText, vendorToRemediationText: _*))
  }
}
