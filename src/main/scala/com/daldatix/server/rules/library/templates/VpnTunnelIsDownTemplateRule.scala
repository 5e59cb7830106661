package com.daldatix.server.rules.library.templates

import com.daldatix.ruleengine.expressions.conditions.{ And, Equals }
import com.daldatix.ruleengine.expressions.core.{ ConstantExpression, StatusTreeExpression }
import com.daldatix.ruleengine.expressions.data.{ SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression }
import com.daldatix.server.common.data.conditions.{ True, TagsStoreCondition }
import com.daldatix.server.rules.library.templates.VpnTunnelIsDownTemplateRule._
import com.daldatix.server.rules.library.yamlrules.{ YamlRuleParseException, YamlRuleProcessorUtils }
import com.daldatix.server.rules.library.{ ConditionalRemediationSteps, PerDeviceRule, RuleHelper }
import com.daldatix.server.rules.{ DeviceCategory, DeviceKey, RemediationStepCondition, RuleCategory, RuleContext, RuleMetadata }
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity
import net.jcazevedo.moultingyaml.YamlObject

/**
 * This rule is triggered per device. It will trigger an alert when one or more dynamic VPN tunnels are down.
 *
 * @param ruleName The name of the rule.
 * @param ruleFriendlyName A friendly name for the rule
 * @param alertTags The tags for tags store expression that we are monitoring for tunnels that are down.
 * @param optionalTags Optional tags for monitoring
 * @param secondaryInfoHeadline Secondary info headline for the scopable string format explaining that the tunnel is down.
 * @param baseRemediationText Option remediation text definition to be used for every vendor.
 * @param metaCondition A Tags Store condition to be used in order to query for devices to run on.
 * @param categories Categories to add this rule to
 * @param deviceCategory The category of the device, which will be on 'metadata' object.
 * @param metricName The name of the metric to retrieve for the status tree expression.
 * @param vendorToRemediationText Addition option for remediation text definition, per vendor.
 */
class VpnTunnelIsDownTemplateRule(
    ruleName: String,
    ruleFriendlyName: String,
    alertTags: Set[String],
    optionalTags: Set[String],
    secondaryInfoHeadline: String,
    baseRemediationText: String,
    metaCondition: TagsStoreCondition = DefaultMetaCondition,
    categories: Set[RuleCategory] = DefaultRuleCategories,
    deviceCategory: DeviceCategory,
    metricName: String)(vendorToRemediationText: (RemediationStepCondition, String)*) extends PerDeviceRule with RuleHelper {

  /**
   * Severity and description are fixed for every rule built from this template. Only the name,
   * friendly name, categories and device category vary.
   */
  override val metadata = RuleMetadata.builder(ruleName, ruleFriendlyName, "daldatix will trigger an issue if one or more dynamic VPN tunnels is down.", AlertSeverity.INFO, categories, deviceCategory).build()

  /**
   * The device-level node fires only when both its tunnel subtree and the passive-state condition
   * hold. withoutInfo on the tag level leaves only the per-tunnel secondary info in the alert.
   */
  override def expressionTree(context: RuleContext) = {

    // A tunnel counts as down only when the latest sample of metricName is exactly 0.0. Earlier
    // samples and other values are ignored.
    val actualValue = TimeSeriesExpression[Double](metricName).last

    // per device: tunnels whose metric is 0, unless the device is passive
    StatusTreeExpression(
      SelectTagsExpression(context.metaDao, Set(DeviceKey), metaCondition),
      And(
        StatusTreeExpression(
          SelectTagsExpression(context.tsDao, alertTags, True, optionalTags),
          (StatusTreeExpression(
            SelectTimeSeriesExpression[Double](context.tsDao, Set(metricName), denseOnly = false),
            Equals(actualValue, ConstantExpression(Some(0.0))))).
            withSecondaryInfo(
              headline = scopableStringFormatExpression(secondaryInfoHeadline),
              description = scopableStringFormatExpression("This tunnel is down"),
              title = "Dynamic VPN Tunnels Affected").asCondition()).withoutInfo().asCondition(),
        generateDevicePassiveAndPassiveLinkStateCondition(context.tsDao))) withRootInfo (
        headline = getHeadline(),
        description = ConstantExpression("One or more dynamic VPN tunnels are down."),
        remediationInfo = ConditionalRemediationSteps(baseRemediationText, vendorToRemediationText: _*))

  }

}

object VpnTunnelIsDownTemplateRule {

  /**
   * True places no restriction on which devices the rule runs on.
   */
  private val DefaultMetaCondition: TagsStoreCondition = True
  private val DefaultRuleCategories = Set[RuleCategory]()

  /**
   * Throws on an unknown key or a missing mandatory field.
   */
  @throws[YamlRuleParseException]
  def fromYaml(yaml: YamlObject, utils: YamlRuleProcessorUtils): VpnTunnelIsDownTemplateRule = {
    import com.daldatix.server.rules.library.yamlrules.YamlRuleProcessorUtils._
    import utils._

    val AllFields = Set[String](
      RuleNameField, RuleFriendlyNameField,
      AlertTagsField, OptionalTagsField, SecondaryInfoHeadlineField, MetaConditionField, RuleCategoriesField, DeviceCategoryField, MetricNameField,
      VendorToRemediationTextField, BaseRemediationTextField)

    // validateNoExtraFields rejects keys outside AllFields, so any field added to fromYaml must
    // also be listed there or YAML using it will fail to parse.
    validateNoExtraFields(yaml, AllFields)

    // A missing meta condition falls back to the same default as the constructor, so YAML rules
    // and code-built rules select the same devices.
    val metaCondition = readOptional(yaml, MetaConditionField, metaConditionParser).getOrElse(DefaultMetaCondition)
    // A missing categories list becomes the empty default, not an error.
    val ruleCategories = readOptionalSet(yaml, RuleCategoriesField, ruleCategoryParser).getOrElse(DefaultRuleCategories)

    // The optional tags key is read with readMandatorySet, so it must be present in the YAML even
    // though its name says optional.
    new VpnTunnelIsDownTemplateRule(
      ruleName = readMandatory(yaml, RuleNameField, stringParser),
      ruleFriendlyName = readMandatory(yaml, RuleFriendlyNameField, stringParser),
      alertTags = readMandatorySet(yaml, AlertTagsField, stringParser),
      optionalTags = readMandatorySet(yaml, OptionalTagsField, stringParser),
      secondaryInfoHeadline = readMandatory(yaml, SecondaryInfoHeadlineField, stringParser),
      metaCondition = metaCondition,
      baseRemediationText = readMandatory(yaml, BaseRemediationTextField, stringParser),
      categories = ruleCategories,
      deviceCategory = readMandatory(yaml, DeviceCategoryField, deviceCategoryParser),
      metricName = readMandatory(yaml, MetricNameField, stringParser))(readOptionalVendorToRemediationText(yaml, VendorToRemediationTextField): _*)
  }

}
