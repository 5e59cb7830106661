/*
 * Defines a YAML-configurable rule template that alerts on a device whose cluster-member state
 * series went from 1 to 0 within a configurable time frame. The companion object's fromYaml checks
 * the accepted keys, fills the optional ones from the defaults beside it and reads the mandatory
 * ones. It then calls the constructor, passing vendor-specific remediation texts in the second
 * parameter list. The class turns timeThreshold into the default of a time-frame parameter
 * registered in its metadata. expressionTree hands that parameter to getParameterTimeSpanForRule
 * to size the window of the selected series.
 */
package com.daldatix.server.rules.library.templates

import com.daldatix.apidata.time.TimeSpan
import com.daldatix.ruleengine.expressions.conditions.Change
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.{SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.server.common.data.conditions.{TagsStoreCondition, True}
import com.daldatix.server.params.ParameterDefinition
import com.daldatix.server.params.ParameterDefinition.UIType
import com.daldatix.server.rules._
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.rules.library.yamlrules.{YamlRuleParseException, YamlRuleProcessorUtils}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity
import net.jcazevedo.moultingyaml.YamlObject

object ClusterMemberNoLongerActiveTemplateRule {
  private val DefaultSeverity: AlertSeverity = AlertSeverity.ERROR
  /**
   * The cluster member state: 1 for the active member, 0 otherwise.
   */
  private val DefaultMetricName: String = "cluster-member-active"
  /**
   * Minutes: the constructor turns it into a TimeSpan with TimeSpan.fromMinutes, so 60 gives a
   * one-hour default window.
   */
  private val DefaultTimeThreshold: Long = 60
  /**
   * True applies no metadata filter, so no device is left out at the device-selection level.
   */
  private val DefaultMetaCondition: TagsStoreCondition = True
  private val DefaultRuleCategories: Set[RuleCategory] = Set(RuleCategory.HighAvailability)
  private val DefaultDeviceCategory: DeviceCategory = DeviceCategory.ClusteredDevices

  /**
   * The rule name, friendly name, description, alert description and base remediation text are
   * read with readMandatory. Every other field falls back to the defaults of this object.
   */
  @throws[YamlRuleParseException]
  def fromYaml(yaml: YamlObject, utils: YamlRuleProcessorUtils): ClusterMemberNoLongerActiveTemplateRule = {
    import YamlRuleProcessorUtils._
    import utils._
    // The keys accepted in the YAML object. A field read below must also be listed here, since
    // validateNoExtraFields checks the object against this set.
    val AllFields = Set(
      RuleNameField,
      RuleFriendlyNameField,
      RuleDescriptionField,
      SeverityField,
      MetricNameField,
      TimeThresholdField,
      AlertDescriptionField,
      BaseRemediationTextField,
      MetaConditionField,
      RuleCategoriesField,
      DeviceCategoryField,
      VendorToRemediationTextField)
    validateNoExtraFields(yaml, AllFields)

    val severity = readOptional(yaml, SeverityField, alertSeverityParser) getOrElse DefaultSeverity
    val metricName = readOptional(yaml, MetricNameField, stringParser) getOrElse DefaultMetricName
    // The YAML value is parsed as an Int and widened to Long, so an input of 15 becomes 15L
    // minutes.
    val timeThreshold = readOptional(yaml, TimeThresholdField, intParser).map(_.toLong) getOrElse DefaultTimeThreshold
    val metaCondition = readOptional(yaml, MetaConditionField, metaConditionParser) getOrElse DefaultMetaCondition
    val ruleCategories = readOptionalSet(yaml, RuleCategoriesField, ruleCategoryParser) getOrElse DefaultRuleCategories
    val deviceCategory = readOptional(yaml, DeviceCategoryField, deviceCategoryParser) getOrElse DefaultDeviceCategory

    // Vendor remediation texts are read as (condition, text) pairs and spread as varargs into the
    // second parameter list.
    new ClusterMemberNoLongerActiveTemplateRule(
      ruleName = readMandatory(yaml, RuleNameField, stringParser),
      ruleFriendlyName = readMandatory(yaml, RuleFriendlyNameField, stringParser),
      ruleDescription = readMandatory(yaml, RuleDescriptionField, stringParser),
      severity = severity,
      metricName = metricName,
      timeThreshold = timeThreshold,
      alertDescription = readMandatory(yaml, AlertDescriptionField, stringParser),
      baseRemediationText = readMandatory(yaml, BaseRemediationTextField, stringParser),
      metaCondition = metaCondition,
      ruleCategories = ruleCategories,
      deviceCategory = deviceCategory)(readOptionalVendorToRemediationText(yaml, VendorToRemediationTextField): _*)
  }
}

/**
  * A template for a rule that alerts when a cluster member that was active during the time frame is
  * no longer active: its state metric went from 1 (active) to 0, and is 0 now.
  *
  * @param metricName    The state time series of the member (1 active, 0 not active).
  * @param timeThreshold The default time frame in which the change is looked for, in minutes.
  */
class ClusterMemberNoLongerActiveTemplateRule(
  ruleName: String,
  ruleFriendlyName: String,
  ruleDescription: String,
  severity: AlertSeverity = ClusterMemberNoLongerActiveTemplateRule.DefaultSeverity,
  metricName: String = ClusterMemberNoLongerActiveTemplateRule.DefaultMetricName,
  timeThreshold: Long = ClusterMemberNoLongerActiveTemplateRule.DefaultTimeThreshold,
  alertDescription: String,
  baseRemediationText: String,
  metaCondition: TagsStoreCondition = ClusterMemberNoLongerActiveTemplateRule.DefaultMetaCondition,
  ruleCategories: Set[RuleCategory] = ClusterMemberNoLongerActiveTemplateRule.DefaultRuleCategories,
  deviceCategory: DeviceCategory = ClusterMemberNoLongerActiveTemplateRule.DefaultDeviceCategory)(vendorToRemediationText: (RemediationStepCondition, String)*) extends PerDeviceRule with RuleHelper {

  private val timeThresholdParameterName = "time_frame_in_minutes"
  /**
   * The parameter's default is timeThreshold turned into a TimeSpan. expressionTree hands this
   * definition to getParameterTimeSpanForRule to obtain the window it selects.
   */
  private val timeThresholdParameter = new ParameterDefinition(
    timeThresholdParameterName,
    "",
    "Time Threshold",
    "daldatix will trigger an issue if the member stopped being active during this amount of time.",
    UIType.TIMESPAN,
    TimeSpan.fromMinutes(timeThreshold))

  override val metadata =
    RuleMetadata.builder(ruleName, ruleFriendlyName, ruleDescription, severity, ruleCategories, deviceCategory)
      .configParameter(timeThresholdParameter)
      .build()

  /**
   * The alert info is attached to the inner series tree, and the outer device tree is stripped
   * with withoutInfo. The headline, description and remediation therefore come from the per-device
   * series level. With the default 60 minutes, a member whose samples in the last hour read 1, 1,
   * 0 alerts, while one that read 0 throughout does not.
   */
  override def expressionTree(context: RuleContext) = {
    // Consecutive repeats are collapsed, so [1, 1, 0, 0] matches, while [0, 0] or [1, 0, 1] do not.
    val noLongerActive = Change[Option[Double]](
      new TimeSeriesExpression[Double](metricName),
      new ConstantExpression[Option[Double]](Some(1.0)),
      new ConstantExpression[Option[Double]](Some(0.0)))

    StatusTreeExpression(
      SelectTagsExpression(context.metaDao, Set(DeviceKey), metaCondition),
      StatusTreeExpression(
        SelectTimeSeriesExpression[Double](context.tsDao, Set(metricName), getParameterTimeSpanForRule(timeThresholdParameter), denseOnly = false),
        noLongerActive
      ).withRootInfo(
        getHeadline(),
        new ConstantExpression[String](alertDescription),
        ConditionalRemediationSteps(baseRemediationText, vendorToRemediationText: _*)
      ).asCondition()
    ).withoutInfo()
  }
}
