/*
 * Defines a YAML-configurable rule template that alerts when required items are absent from the
 * latest multi-row snapshot of a metric. fromYaml validates the keys and builds the rule, using
 * the field names imported at file level and the parsers on utils. The class turns the default
 * item list into a multiline text parameter. expressionTree extracts the snapshotItemKey value of
 * every row of the most recent snapshot and diffs it against the configured list. It alerts when
 * anything is missing, naming the missing items in sorted order.
 */
package com.daldatix.server.rules.library.templates

import com.daldatix.ruleengine.expressions.Expression
import com.daldatix.ruleengine.expressions.conditions.ResultsFound
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.{MultiSnapshotExtractScalarExpression, SelectSnapshotsExpression, SelectTagsExpression, SnapshotExpression}
import com.daldatix.ruleengine.expressions.utility.SeqDiffWithoutOrderExpression
import com.daldatix.server.common.data.conditions.{TagsStoreCondition, True}
import com.daldatix.server.params.ParameterDefinition
import com.daldatix.server.rules.config.expressions.DynamicParameterExpression
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.rules.library.yamlrules.{YamlRuleParseException, YamlRuleProcessorUtils}
import com.daldatix.server.rules.library.yamlrules.YamlRuleProcessorUtils._
import com.daldatix.server.rules.{DeviceCategory, DeviceKey, RemediationStepCondition, RuleCategory, RuleContext, RuleMetadata}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity
import net.jcazevedo.moultingyaml.YamlObject

import scala.language.reflectiveCalls

object MultiSnapshotAllValuesExistInSnapshotTemplateRule {
  private val DefaultSeverity = AlertSeverity.ERROR
  /**
   * No required items by default, so nothing is missing until the parameter is configured.
   */
  private val DefaultSnapshotItemList = Seq[String]()
  /**
   * True applies no metadata filter to the device selection.
   */
  private val DefaultMetaCondition: TagsStoreCondition = True
  private val DefaultRuleCategories = Set[RuleCategory]()
  private val DefaultDeviceCategory = DeviceCategory.AllDevices

  @throws[YamlRuleParseException]
  def fromYaml(yaml: YamlObject, utils: YamlRuleProcessorUtils): MultiSnapshotAllValuesExistInSnapshotTemplateRule = {
    // The keys fromYaml reads. validateNoExtraFields checks the object against this set, so a new
    // field must be added here too.
    val AllFields = Set(
      RuleNameField, RuleFriendlyNameField, RuleDescriptionField, SeverityField, MetricNameField,
      SnapshotItemKeyField, SnapshotItemListField, RequiredItemsParameterNameField, RequiredItemsParameterDescriptionField,
      AlertDescriptionField, BaseRemediationTextField, MetaConditionField, RuleCategoriesField, DeviceCategoryField,
      VendorToRemediationTextField)
    utils.validateNoExtraFields(yaml, AllFields)

    val severity = utils.readOptional(yaml, SeverityField, utils.alertSeverityParser) getOrElse DefaultSeverity
    // The optional list is read in YAML order and becomes the parameter default, joined line by
    // line.
    val snapshotItemList = utils.readOptionalList(yaml, SnapshotItemListField, utils.stringParser) getOrElse DefaultSnapshotItemList
    val metaCondition = utils.readOptional(yaml, MetaConditionField, utils.metaConditionParser) getOrElse DefaultMetaCondition
    val ruleCategories = utils.readOptionalSet(yaml, RuleCategoriesField, utils.ruleCategoryParser) getOrElse DefaultRuleCategories
    val deviceCategory = utils.readOptional(yaml, DeviceCategoryField, utils.deviceCategoryParser) getOrElse DefaultDeviceCategory

    // Mandatory fields are the name, friendly name, description, metric name, item key, the two
    // parameter texts, alert description and base remediation text.
    new MultiSnapshotAllValuesExistInSnapshotTemplateRule(
      ruleName = utils.readMandatory(yaml, RuleNameField, utils.stringParser),
      ruleFriendlyName = utils.readMandatory(yaml, RuleFriendlyNameField, utils.stringParser),
      ruleDescription = utils.readMandatory(yaml, RuleDescriptionField, utils.stringParser),
      severity = severity,
      metricName = utils.readMandatory(yaml, MetricNameField, utils.stringParser),
      snapshotItemKey = utils.readMandatory(yaml, SnapshotItemKeyField, utils.stringParser),
      snapshotItemList = snapshotItemList,
      requiredItemsParameterName = utils.readMandatory(yaml, RequiredItemsParameterNameField, utils.stringParser),
      requiredItemsParameterDescription = utils.readMandatory(yaml, RequiredItemsParameterDescriptionField, utils.stringParser),
      alertDescription = utils.readMandatory(yaml, AlertDescriptionField, utils.stringParser),
      baseRemediationText = utils.readMandatory(yaml, BaseRemediationTextField, utils.stringParser),
      metaCondition = metaCondition,
      ruleCategories = ruleCategories,
      deviceCategory = deviceCategory
    )(utils.readOptionalVendorToRemediationText(yaml, VendorToRemediationTextField): _*)
  }
}

/**
 * A rule that fetches a complex metric with several rows (multi dimension snapshot) and alerts when
 * some of the required items are not the value of any of its rows. The required items are a
 * parameter of the rule (one item a line).
 *
 * @param snapshotItemKey                   the key of the rows' field holding the item
 * @param snapshotItemList                  the default required items
 * @param requiredItemsParameterName        the friendly name of the required items parameter
 * @param requiredItemsParameterDescription the description of the required items parameter
 */
class MultiSnapshotAllValuesExistInSnapshotTemplateRule(
  ruleName: String,
  ruleFriendlyName: String,
  ruleDescription: String,
  severity: AlertSeverity = MultiSnapshotAllValuesExistInSnapshotTemplateRule.DefaultSeverity,
  metricName: String,
  snapshotItemKey: String,
  snapshotItemList: Seq[String] = MultiSnapshotAllValuesExistInSnapshotTemplateRule.DefaultSnapshotItemList,
  requiredItemsParameterName: String,
  requiredItemsParameterDescription: String,
  alertDescription: String,
  baseRemediationText: String,
  metaCondition: TagsStoreCondition = MultiSnapshotAllValuesExistInSnapshotTemplateRule.DefaultMetaCondition,
  ruleCategories: Set[RuleCategory] = MultiSnapshotAllValuesExistInSnapshotTemplateRule.DefaultRuleCategories,
  deviceCategory: DeviceCategory = MultiSnapshotAllValuesExistInSnapshotTemplateRule.DefaultDeviceCategory)(vendorToRemediationText: (RemediationStepCondition, String)*) extends PerDeviceRule with RuleHelper {

  /**
   * The default value is the item list joined with newlines, so Seq("a", "b") shows as two lines
   * and an empty list as an empty text.
   */
  private val requiredItems = new ParameterDefinition(
    "required_items",
    "",
    requiredItemsParameterName,
    requiredItemsParameterDescription,
    ParameterDefinition.UIType.MULTILINE_TEXT,
    snapshotItemList.mkString("\n")
  )

  override val metadata = RuleMetadata.builder(ruleName, ruleFriendlyName, ruleDescription, severity, ruleCategories, deviceCategory)
    .configParameter(requiredItems)
    .build()

  override def expressionTree(context: RuleContext) = {
    // Takes the most recent snapshot of metricName as rows and extracts the field named
    // snapshotItemKey from each one.
    val actual = MultiSnapshotExtractScalarExpression(SnapshotExpression(metricName).asMulti().mostRecent.value, snapshotItemKey)
    // Reads the configured value stored under the parameter's name, falling back to
    // snapshotItemList as a constant.
    val expected = DynamicParameterExpression.withConstantDefault[Seq[String]](requiredItems.getName, snapshotItemList)
    // Compares the two without regard to order; per the class contract, the missing items are the
    // required ones that no row holds. Example: rows holding x and y, checked against required y
    // and z, leave z missing.
    val missing = SeqDiffWithoutOrderExpression(actual, expected).missings

    // Renders the missing items for the description at the same evaluation time. They are sorted
    // so the text is stable: missing z and a print as "a, z".
    val missingDescription = new Expression[String] {
      override def eval(time: Long): String = missing.eval(time).toSeq.sorted.mkString(", ")

      // Reports missing as its only sub-expression.
      override def args: Set[Expression[_]] = Set(missing)
    }

    // ResultsFound holds when missing yields any item. The description puts alertDescription and
    // the missing list on separate lines, e.g. "<alert description>\nMissing: a, z." The info sits
    // on the snapshot-level tree, and the device-level tree carries none.
    StatusTreeExpression(
      SelectTagsExpression(context.metaDao, Set(DeviceKey), metaCondition),
      StatusTreeExpression(
        SelectSnapshotsExpression(context.snapshotsDao, Set(metricName)).multi(),
        ResultsFound(missing)
      ).withRootInfo(
        getHeadline(),
        scopableStringFormatExpression("%s\nMissing: %s.", new ConstantExpression(alertDescription), missingDescription),
        ConditionalRemediationSteps(baseRemediationText, vendorToRemediationText: _*)
      ).asCondition()
    ).withoutInfo()
  }
}
