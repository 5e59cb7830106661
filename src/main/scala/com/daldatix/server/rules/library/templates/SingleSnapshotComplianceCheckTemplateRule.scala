/*
 * Builds a per-device compliance rule that takes the most recent value of one snapshot metric and
 * reports devices where it differs from an expected value, which users can override through a rule
 * parameter. The companion's fromYaml checks a YAML definition, fills any missing optional fields
 * with the companion defaults, and picks the type argument T from the runtime type of the parsed
 * expected value. The class registers that value as the "required_value" parameter in its
 * metadata. Its expressionTree nests a device selection, a snapshot selection and a negated
 * equality, and attaches a headline, a message and remediation steps to the failure.
 */
package com.daldatix.server.rules.library.templates

import com.daldatix.ruleengine.expressions.ExpressionHelper
import com.daldatix.ruleengine.expressions.casting.ToStringExpression
import com.daldatix.ruleengine.expressions.conditions.{ConditionHelper, Equals}
import com.daldatix.ruleengine.expressions.core.StatusTreeExpression
import com.daldatix.ruleengine.expressions.data.{SelectSnapshotsExpression, SelectTagsExpression, SingleSnapshotExtractExpression, SnapshotExpression}
import com.daldatix.server.common.AlertNotificationSettings
import com.daldatix.server.common.data.conditions.{TagsStoreCondition, True}
import com.daldatix.server.params.ParameterDefinition
import com.daldatix.server.rules.config.expressions.DynamicParameterExpression
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.rules.library.yamlrules.{YamlRuleParseException, YamlRuleProcessorUtils}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity
import com.daldatix.server.rules.library.yamlrules.YamlRuleProcessorUtils._
import com.daldatix.server.rules.{DeviceCategory, DeviceKey, RemediationStepCondition, RuleCategory, RuleContext, RuleMetadata}
import net.jcazevedo.moultingyaml.YamlObject

import scala.reflect.runtime.universe._

object SingleSnapshotComplianceCheckTemplateRule {
  /**
   * Defaults used both by fromYaml for missing optional keys and by the class constructor's
   * default arguments, so the two ways of building a rule agree.
   */
  private val DefaultSeverity = AlertSeverity.ERROR
  /**
   * With no meta condition given, the True condition is used for selecting device tags.
   */
  private val DefaultMetaCondition: TagsStoreCondition = True
  private val DefaultRuleCategories = Set[RuleCategory]()
  private val DefaultDeviceCategory = DeviceCategory.AllDevices

  /**
   * fromYaml declares that it may throw YamlRuleParseException while it reads and checks the
   * definition.
   */
  @throws[YamlRuleParseException]
  def fromYaml(yaml: YamlObject, utils: YamlRuleProcessorUtils): SingleSnapshotComplianceCheckTemplateRule[_ >: String with Boolean with Double] = {
    // Lists every key a definition may contain; a new YAML key must be added here too, because the
    // next call checks the document against this set.
    val AllFields = Set(
      RuleNameField, RuleFriendlyNameField, RuleDescriptionField, SeverityField, MetricNameField,
      BaseRemediationTextField, MetaConditionField, ExpectedValueField, ParameterNameField,
      ParameterDescriptionField, RuleCategoriesField, DeviceCategoryField, VendorToRemediationTextField)

    utils.validateNoExtraFields(yaml, AllFields)

    // Optional fields: an absent key yields None, and the companion default is used instead.
    val severity = utils.readOptional(yaml, SeverityField, utils.alertSeverityParser) getOrElse DefaultSeverity
    val metaCondition = utils.readOptional(yaml, MetaConditionField, utils.metaConditionParser) getOrElse DefaultMetaCondition
    val ruleCategories = utils.readOptionalSet(yaml, RuleCategoriesField, utils.ruleCategoryParser) getOrElse DefaultRuleCategories
    val deviceCategory = utils.readOptional(yaml, DeviceCategoryField, utils.deviceCategoryParser) getOrElse DefaultDeviceCategory
    // This call has no default; its result is passed straight to the constructor as the varargs
    // list of vendor-specific remediation pairs.
    val vendorToRemediationText = utils.readOptionalVendorToRemediationText(yaml, VendorToRemediationTextField)

    // Mandatory string fields, read after the extra-field check.
    val ruleName = utils.readMandatory(yaml, RuleNameField, utils.stringParser)
    val ruleFriendlyName = utils.readMandatory(yaml, RuleFriendlyNameField, utils.stringParser)
    val ruleDescription = utils.readMandatory(yaml, RuleDescriptionField, utils.stringParser)
    val metricName = utils.readMandatory(yaml, MetricNameField, utils.stringParser)
    val baseRemediationText = utils.readMandatory(yaml, BaseRemediationTextField, utils.stringParser)
    val parameterName = utils.readMandatory(yaml, ParameterNameField, utils.stringParser)
    val parameterDescription = utils.readMandatory(yaml, ParameterDescriptionField, utils.stringParser)
    // The parsed primitive value is not statically typed; the match below narrows it before a rule
    // is built.
    val expectedValue = utils.readMandatory(yaml, ExpectedValueField, utils.primitiveValueParser)

    // This local builder captures every parsed field, so only the expected value varies between
    // calls; the context bound supplies the TypeTag for the concrete T at each call.
    def createInstance[T : TypeTag](expectedValue: T) = new SingleSnapshotComplianceCheckTemplateRule[T](
      ruleName,
      ruleFriendlyName,
      ruleDescription,
      severity,
      metricName,
      baseRemediationText,
      metaCondition,
      expectedValue,
      parameterName,
      parameterDescription,
      ruleCategories,
      deviceCategory
    )(vendorToRemediationText: _*)

    // Only Boolean, String and Double values build a rule, which matches the return type's lower
    // bound. For example, a YAML value of true yields a rule typed with Boolean.
    expectedValue match {
      case boolValue: Boolean => createInstance(boolValue)
      case stringValue: String => createInstance(stringValue)
      case doubleValue: Double => createInstance(doubleValue)
    }
  }
}

/**
 * This class can generate a rule that fetches a snapshot and compare it to a constant value from the rule's parameters.
 *
 * @param ruleName                name of the rule
 * @param ruleFriendlyName        rule's user-friendly name
 * @param ruleDescription         rule's description
 * @param metricName              metric name to fetch
 * @param baseRemediationText     remediation text on a mismatch
 * @param metaCondition           the metacondition that would be defined for the rule
 * @param expectedValue           the expected value of the snapshot
 * @param parameterName           the name of the parameter
 * @param parameterDescription    the description that should be attatched to the parameter
 * @param severity                rule's severity
 * @param ruleCategories          the categories of the rule
 * @param deviceCategory          the device category on which to run the rule
 * @param vendorToRemediationText remediation text (and conditions) for specific vendors/models/OS versions
 * @tparam T the type of the expected value
 */
class SingleSnapshotComplianceCheckTemplateRule[T : TypeTag](
  ruleName: String,
  ruleFriendlyName: String,
  ruleDescription: String,
  severity: AlertSeverity = SingleSnapshotComplianceCheckTemplateRule.DefaultSeverity,
  metricName: String,
  baseRemediationText: String,
  metaCondition: TagsStoreCondition = SingleSnapshotComplianceCheckTemplateRule.DefaultMetaCondition,
  expectedValue: T,
  parameterName: String,
  parameterDescription: String,
  ruleCategories: Set[RuleCategory] = SingleSnapshotComplianceCheckTemplateRule.DefaultRuleCategories,
  deviceCategory: DeviceCategory = SingleSnapshotComplianceCheckTemplateRule.DefaultDeviceCategory)(vendorToRemediationText: (RemediationStepCondition, String)*) extends PerDeviceRule with RuleHelper {

  /**
   * The parameter's UI type comes from the runtime class of expectedValue, and the same value
   * serves as its default.
   */
  private val requiredValue = new ParameterDefinition(
    "required_value",
    "",
    parameterName,
    parameterDescription,
    ParameterDefinition.UIType.fromObjectClass(expectedValue.getClass),
    expectedValue
  )

  /**
   * The metadata has a default action with notification setting NONE, exposes requiredValue as the
   * rule's only configuration parameter, and disables the global rule set.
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
    .disableGlobalRuleSet(true)
    .build()

  /**
   * The outer tree selects devices by DeviceKey tags that match metaCondition. The inner tree
   * selects the metric's single snapshot and flags it when actual does not equal expected, and
   * that inner tree is then used as the outer tree's condition.
   */
  override def expressionTree(context: RuleContext) = {
    // Reads the configured parameter by name, falling back to the constructor's expectedValue, and
    // converts it to its string form so the comparison and the message use that text.
    val expected = new ToStringExpression(DynamicParameterExpression.withConstantDefault[T](requiredValue.getName, expectedValue)) noneable
    // Extracts the "value" field from the most recent single snapshot of metricName.
    val actual = SingleSnapshotExtractExpression(
      SnapshotExpression(metricName).asSingle().mostRecent.value,
      "value"
    )

    // Now the actual rule
    StatusTreeExpression(
      SelectTagsExpression(context.metaDao, Set(DeviceKey), metaCondition),

      StatusTreeExpression(
        SelectSnapshotsExpression(context.snapshotsDao, Set(metricName)) single,

        Equals(actual, expected) not
      ) withRootInfo(
        getHeadline,
        scopableStringFormatExpression("The configuration is not as expected:\nExpected: %s, Actual: %s.", expected, actual),
        ConditionalRemediationSteps(baseRemediationText, vendorToRemediationText: _*)
        ) asCondition
    ) withoutInfo
  }
}
