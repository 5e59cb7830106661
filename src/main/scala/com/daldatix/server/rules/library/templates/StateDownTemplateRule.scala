package com.daldatix.server.rules.library.templates

import com.daldatix.apidata.time.TimeSpan
import com.daldatix.ruleengine.Scope.{ Scope, ScopeValueHelper }
import com.daldatix.ruleengine.expressions.Expression
import com.daldatix.ruleengine.expressions.conditions.{ And, Condition, ConditionHelper, Contains, EndsWithRepetition, Or, ResultsFound, True }
import com.daldatix.ruleengine.expressions.core.{ ConstantExpression, EMPTY_STRING, ForExpression, StatusTreeExpression }
import com.daldatix.ruleengine.expressions.data.{ SelectSnapshotsExpression, SelectTagsExpression, SelectTimeSeriesExpression, SnapshotExpression, TimeSeriesExpression }
import com.daldatix.ruleengine.expressions.regex.RegexExpression
import com.daldatix.ruleengine.expressions.scope.{ ScopableExpression, ScopeValueExpression }
import com.daldatix.ruleengine.utility.LastNNonEmptyValues
import com.daldatix.server.common.ParameterValue
import com.daldatix.server.common.data.conditions.{ TagsStoreCondition, True => TagsStoreTrue }
import com.daldatix.server.params.ParameterDefinition
import com.daldatix.server.rules._
import com.daldatix.server.rules.config.expressions.DynamicParameterExpression
import com.daldatix.server.rules.library._
import com.daldatix.server.rules.library.yamlrules.{ YamlRuleParseException, YamlRuleProcessorUtils }
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity
import net.jcazevedo.moultingyaml.YamlObject

import scala.language.reflectiveCalls
import scala.util.matching.Regex

object StateDownTemplateRule {
  private val DefaultSeverity: AlertSeverity = AlertSeverity.ERROR
  /**
   * A null here means "not set". The class checks these fields against null to choose per-item
   * versus per-device behaviour and to skip optional description parts.
   */
  private val DefaultApplicableMetricTag: String = null
  private val DefaultAlertItemsHeader: String = null
  private val DefaultDescriptionMetricTag: String = null
  private val DefaultDescriptionStringFormat: String = ""
  private val DefaultMetaCondition: TagsStoreCondition = TagsStoreTrue
  private val DefaultAlertIfDown: Boolean = true
  /**
   * ".*" matches every item, so the default adds an empty suffix and never leaves collectFirst
   * without a match.
   */
  private val DefaultItemSpecificDescription: Seq[(Regex, String)] = Seq(".*".r -> "")
  /**
   * "^$" matches only an empty tag value, so by default only items with an empty applicable tag
   * are ignored.
   */
  private val DefaultItemsToIgnore: Set[Regex] = Set("^$".r)
  private val DefaultStateDescriptionComplexMetricName: String = null
  private val DefaultHistoryLength: Int = 1
  /**
   * By default, the series must end with historyLength consecutive values equal to the looked-for
   * state. For example, with 3 the last three samples must all match, so a single recovered sample
   * clears the alert.
   */
  private val DefaultGenerateStateDownCondition: (Int, TimeSeriesExpression[Double], ConstantExpression[Double]) => Condition =
    (historyLength, tsToTestAgainst, stateToLookFor) => EndsWithRepetition(tsToTestAgainst, stateToLookFor, historyLength)
  private val DefaultRuleCategories: Set[RuleCategory] = Set()
  private val DefaultDeviceCategory: DeviceCategory = DeviceCategory.AllDevices
  private val DefaultDeviceCondition: Condition = True

  /**
    * Creates a new instance from the given YAML object.
    *
    * @param yaml  The YAML object describing the rule.
    * @param utils The helpers used to validate and read the YAML fields.
    */
  @throws[YamlRuleParseException]
  def fromYaml(yaml: YamlObject, utils: YamlRuleProcessorUtils): StateDownTemplateRule = {
    import YamlRuleProcessorUtils._
    import utils._
    val AllFields = Set(
      RuleNameField,
      RuleFriendlyNameField,
      RuleDescriptionField,
      SeverityField,
      MetricNameField,
      ApplicableMetricTagField,
      AlertItemsHeaderField,
      DescriptionMetricTagField,
      DescriptionStringFormatField,
      AlertDescriptionField,
      BaseRemediationTextField,
      MetaConditionField,
      AlertIfDownField,
      ItemSpecificDescriptionField,
      ItemsToIgnoreField,
      StateDescriptionComplexMetricNameField,
      HistoryLengthField,
      ShouldUseDevicePassiveAndPassiveLinkStateConditionField,
      ShouldUseHistoryContainsStateConditionField,
      RuleCategoriesField,
      DeviceCategoryField,
      VendorToRemediationTextField)
    // Every field read below must also be listed in AllFields, or this validation will refuse YAML
    // that sets it.
    validateNoExtraFields(yaml, AllFields)

    val severity = readOptional(yaml, SeverityField, alertSeverityParser) getOrElse DefaultSeverity
    val applicableMetricTag = readOptional(yaml, ApplicableMetricTagField, stringParser) getOrElse DefaultApplicableMetricTag
    val alertItemsHeader = readOptional(yaml, AlertItemsHeaderField, stringParser) getOrElse DefaultAlertItemsHeader
    val descriptionMetricTag = readOptional(yaml, DescriptionMetricTagField, stringParser) getOrElse DefaultDescriptionMetricTag
    val descriptionStringFormat = readOptional(yaml, DescriptionStringFormatField, stringParser) getOrElse DefaultDescriptionStringFormat
    val metaCondition = readOptional(yaml, MetaConditionField, metaConditionParser) getOrElse DefaultMetaCondition
    val alertIfDown = readOptional(yaml, AlertIfDownField, booleanParser) getOrElse DefaultAlertIfDown
    val itemSpecificDescription = readOptionalNonemptyList(yaml, ItemSpecificDescriptionField, regexStringPairTypeParser) getOrElse DefaultItemSpecificDescription
    val itemsToIgnore = readOptionalSet(yaml, ItemsToIgnoreField, regexTypeParser) getOrElse DefaultItemsToIgnore
    val stateDescriptionComplexMetricName = readOptional(yaml, StateDescriptionComplexMetricNameField, stringParser) getOrElse DefaultStateDescriptionComplexMetricName
    val historyLength = readOptional(yaml, HistoryLengthField, intParser) getOrElse DefaultHistoryLength

    // When this flag is absent or false, the default repetition condition is used.
    val shouldUseHistoryContainsStateCondition = readOptional(yaml, ShouldUseHistoryContainsStateConditionField, booleanParser) getOrElse false
    val generateStateDownCondition = shouldUseHistoryContainsStateCondition match {
      case true =>
        (historyLength: Int, tsToTestAgainst: TimeSeriesExpression[Double], stateToLookFor: ConstantExpression[Double]) =>
          // Here, any one of the last historyLength non-empty values matching the state is enough.
          // With 3 and samples 0,1,1 the rule alerts, whereas the default repetition condition
          // would not.
          Contains(LastNNonEmptyValues(tsToTestAgainst, historyLength), stateToLookFor)
      case false => DefaultGenerateStateDownCondition
    }
    val ruleCategories = readOptionalSet(yaml, RuleCategoriesField, ruleCategoryParser) getOrElse DefaultRuleCategories
    val deviceCategory = readOptional(yaml, DeviceCategoryField, deviceCategoryParser) getOrElse DefaultDeviceCategory

    val shouldUseDevicePassiveAndPassiveLinkStateCondition = readOptional(yaml, ShouldUseDevicePassiveAndPassiveLinkStateConditionField, booleanParser) getOrElse false

    // An anonymous subclass is created so that deviceCondition can capture the YAML flag read
    // above.
    val rule = new StateDownTemplateRule(
      ruleName = readMandatory(yaml, RuleNameField, stringParser),
      ruleFriendlyName = readMandatory(yaml, RuleFriendlyNameField, stringParser),
      ruleDescription = readMandatory(yaml, RuleDescriptionField, stringParser),
      severity = severity,
      metricName = readMandatory(yaml, MetricNameField, stringParser),
      applicableMetricTag = applicableMetricTag,
      alertItemsHeader = alertItemsHeader,
      descriptionMetricTag = descriptionMetricTag,
      descriptionStringFormat = descriptionStringFormat,
      alertDescription = readMandatory(yaml, AlertDescriptionField, stringParser),
      baseRemediationText = readMandatory(yaml, BaseRemediationTextField, stringParser),
      metaCondition = metaCondition,
      alertIfDown = alertIfDown,
      itemSpecificDescription = itemSpecificDescription,
      itemsToIgnore = itemsToIgnore,
      stateDescriptionComplexMetricName = stateDescriptionComplexMetricName,
      historyLength = historyLength,
      generateStateDownCondition = generateStateDownCondition,
      ruleCategories = ruleCategories,
      deviceCategory = deviceCategory)(readOptionalVendorToRemediationText(yaml, VendorToRemediationTextField): _*) {

      // This override exists because the passive-link condition depends on a flag read from YAML
      // and on context.tsDao, which is only available once the expression tree is built.
      override protected def deviceCondition(context: RuleContext): Condition = {
        if (shouldUseDevicePassiveAndPassiveLinkStateCondition) {
          generateDevicePassiveAndPassiveLinkStateCondition(context.tsDao)
        } else {
          DefaultDeviceCondition
        }
      }
    }

    rule
  }
}

/**
  * A template for a rule that monitors a state, and alerts if it is considered _down_.
  *
  * The rule either raises a single alert per device, or, when `applicableMetricTag` is given, checks each item of the
  * time series (identified by that tag) separately.
  *
  * @param ruleName                          The name of the rule.
  * @param ruleFriendlyName                  The friendly name of the rule.
  * @param ruleDescription                   The description of the rule.
  * @param severity                          The severity of the alerts the rule would generate.
  * @param metricName                        The name of the time series the rule queries.
  * @param applicableMetricTag               Should only be specified if the rule is expected to raise an issue per item.
  *                                          The tag identifies the item in the time series.
  * @param alertItemsHeader                  The header of the list of alert items.
  * @param descriptionMetricTag              Like `applicableMetricTag`, this should only be given if the rule is to raise
  *                                          an issue per item. The tag provided here will be used to generate
  *                                          a part of the status line for each item.
  * @param descriptionStringFormat           The format of the description of each item, given the current value.
  * @param alertDescription                  The description of the generated status tree (and alert).
  * @param baseRemediationText               The base text used to generate the remediation steps.
  * @param metaCondition                     The meta condition to match for the rule to apply to the device. By default there would be no
  *                                          condition, and the rule would run on all the devices.
  * @param alertIfDown                       `true` by default. Specifies whether the rule should alert if the state it monitors is considered down, or up.
  *                                          I.e. if `true`, the rule will alert if the state is down. If `false`, it would alert if it is up.
  * @param itemSpecificDescription           A list of regular expressions that could be used to provide specific description
  *                                          of status of an item, based on a match to its metric tags.
  * @param itemsToIgnore                     Items whose applicable metric tag matches one of these expressions are ignored.
  * @param stateDescriptionComplexMetricName The name of a snapshot whose `value` is appended to the description.
  * @param historyLength                     The amount of values passed to the state down condition. Defaults to 1 (only the latest).
  * @param generateStateDownCondition        Builds the condition that decides whether the state is down.
  * @param ruleCategories                    A set of categories to associate with the rule.
  * @param deviceCategory                    The category of device this rule should apply to.
  * @param vendorToRemediationText           Text for vendor specific remediation steps.
  */
class StateDownTemplateRule(
  ruleName: String,
  ruleFriendlyName: String,
  ruleDescription: String,
  severity: AlertSeverity = StateDownTemplateRule.DefaultSeverity,
  metricName: String,
  applicableMetricTag: String = StateDownTemplateRule.DefaultApplicableMetricTag,
  alertItemsHeader: String = StateDownTemplateRule.DefaultAlertItemsHeader,
  descriptionMetricTag: String = StateDownTemplateRule.DefaultDescriptionMetricTag,
  descriptionStringFormat: String = StateDownTemplateRule.DefaultDescriptionStringFormat,
  alertDescription: String,
  baseRemediationText: String,
  metaCondition: TagsStoreCondition = StateDownTemplateRule.DefaultMetaCondition,
  alertIfDown: Boolean = StateDownTemplateRule.DefaultAlertIfDown,
  itemSpecificDescription: Seq[(Regex, String)] = StateDownTemplateRule.DefaultItemSpecificDescription,
  itemsToIgnore: Set[Regex] = StateDownTemplateRule.DefaultItemsToIgnore,
  stateDescriptionComplexMetricName: String = StateDownTemplateRule.DefaultStateDescriptionComplexMetricName,
  historyLength: Int = StateDownTemplateRule.DefaultHistoryLength,
  generateStateDownCondition: (Int, TimeSeriesExpression[Double], ConstantExpression[Double]) => Condition = StateDownTemplateRule.DefaultGenerateStateDownCondition,
  ruleCategories: Set[RuleCategory] = StateDownTemplateRule.DefaultRuleCategories,
  deviceCategory: DeviceCategory = StateDownTemplateRule.DefaultDeviceCategory)(vendorToRemediationText: (RemediationStepCondition, String)*) extends PerDeviceRule with RuleHelper {

  private val minimumNumberOfIssueItemsParameterName = "min_num_of_issue_items"
  private val minimumNumberOfIssueItemsParameter = new ParameterDefinition(
    minimumNumberOfIssueItemsParameterName,
    "",
    "Minimum Number of Issue Items (0=All)",
    "The minimum number of issue items before an issue is triggered.",
    ParameterDefinition.UIType.INTEGER,
    new ParameterValue(1))
  /**
   * The minimum-items parameter is exposed only for per-item rules, since a device-level alert has
   * no items to count.
   */
  private val configParameters = if (applicableMetricTag != null) Seq(minimumNumberOfIssueItemsParameter) else Seq()

  override val metadata =
    RuleMetadata.builder(ruleName, ruleFriendlyName, ruleDescription, severity, ruleCategories, deviceCategory)
      .configParameters(configParameters: _*)
      .build()

  /**
   * By default every device passes. A subclass can narrow this to restrict which devices may raise
   * the alert.
   */
  protected def deviceCondition(context: RuleContext): Condition = StateDownTemplateRule.DefaultDeviceCondition

  /**
    * Creates a [[com.daldatix.ruleengine.expressions.core.StatusTreeExpression]] that evaluates the rule per device.
    *
    * @param context The context for the creation of the expression tree.
    * @return A [[com.daldatix.ruleengine.expressions.core.StatusTreeExpression]] that evaluates the rule per device.
    */
  override def expressionTree(context: RuleContext) = {
    val complexStateDescription =
      if (stateDescriptionComplexMetricName != null) {
        // The snapshot is evaluated only when its name was configured. Otherwise an empty constant
        // stands in, so the concatenation below needs no null checks.
        new Expression[String] {
          // The most recent value of the snapshot that describes the state.
          private val selectSnapshot = ForExpression(
            SelectSnapshotsExpression(context.snapshotsDao, Set(stateDescriptionComplexMetricName)).single,
            new SnapshotExpression(stateDescriptionComplexMetricName).asSingle.mostRecent.value)

          override def eval(time: Long): String =
            // This is the "value" entry of the first row. It is empty when the snapshot is missing
            // or has no such entry, so the description just gains nothing.
            selectSnapshot.eval(time).values.headOption.flatMap(m => m.get("value")).getOrElse("")

          override def args: Set[Expression[_]] = Set(selectSnapshot)
        }
      } else new ConstantExpression[String]("")

    // The latest value is what the per-item description format is rendered against.
    val currentValue = new TimeSeriesExpression[Double](metricName).last
    val tsToTestAgainst = new TimeSeriesExpression[Double](metricName)
    // The monitored metric is read as 0 for down and 1 for up. With alertIfDown false, the rule
    // looks for 1 and so alerts on the up state.
    val stateToLookFor = new ConstantExpression[Double](if (alertIfDown) 0 else 1)
    val condition = generateStateDownCondition(historyLength, tsToTestAgainst, stateToLookFor)
    // A single-value check uses the engine's default window. Any longer history reads 24 hours,
    // and the condition can only see the values that fall inside that window.
    val history = if (historyLength == 1) SelectTimeSeriesExpression.DEFAULT_HISTORY_LENGTH else new ConstantExpression[TimeSpan](TimeSpan.fromHours(24))

    // The outer tree selects devices by metaCondition. Each device must satisfy both the state
    // check and deviceCondition before the root headline and remediation are attached.
    StatusTreeExpression(
      // Select the device
      SelectTagsExpression(context.metaDao, Set(DeviceKey), metaCondition),
      And(
        // Check if we need to treat this as a single alert, or as an alert per item.
        if (applicableMetricTag != null) {
          // This is an alert per-item. Start by extracting the tags...
          StatusTreeExpression(
            SelectTagsExpression(
              context.tsDao,
              if (descriptionMetricTag == null) Set(applicableMetricTag) else Set(applicableMetricTag, descriptionMetricTag),
              withTagsCondition(metricName)),
            // ...then analyze the data itself.
            StatusTreeExpression(
              SelectTimeSeriesExpression[Double](context.tsDao, Set(metricName), historyLength = history, denseOnly = false),
              And(condition, Or(itemsToIgnore.map(i => ResultsFound(new RegexExpression(ScopeValueExpression(applicableMetricTag).visible.asString, i))).toSeq).not))(logger)
              .withSecondaryInfo(
                scopableStringFormatExpression("${scope(\"" + applicableMetricTag + "\")}" + (if (descriptionMetricTag != null) {
                  " (${scope(\"" + descriptionMetricTag + "\")})"
                } else {
                  ""
                })),
                new ScopableExpression[String] {
                  // Formatting descriptionStringFormat with the current value gives the leading
                  // part of each item's line. The default empty format contributes nothing.
                  private val innerDescription = scopableStringFormatExpression(descriptionStringFormat, currentValue)
                  override def evalWithScope(time: Long, scope: Scope): String = {
                    // Both tags are selected into the scope by the enclosing tag selection, so
                    // these lookups find a value. The description tag is looked up only when it
                    // was selected.
                    val metricTagValue = scope.getVisible(applicableMetricTag).get.toString
                    val descriptionTagValue = if (descriptionMetricTag != null) {
                      scope.getVisible(descriptionMetricTag).get.toString
                    } else {
                      ""
                    }
                    // The first pair whose regex matches either the item tag or the description
                    // tag wins, so list order matters. The match is unanchored. The trailing .get
                    // throws if no pattern matches, so a YAML list must end with a catch-all like
                    // the default ".*".
                    val itemDesp = itemSpecificDescription.collectFirst { case rp if rp._1.findFirstMatchIn(metricTagValue).nonEmpty || rp._1.findFirstMatchIn(descriptionTagValue).nonEmpty => rp._2 }.get
                    // The format output, the item-specific text and the snapshot value are joined
                    // with no separator. Any spacing must come from the YAML strings themselves.
                    s"${innerDescription.eval(time)}$itemDesp${complexStateDescription.eval(time)}"
                  }

                  override def args: Set[Expression[_]] = Set(innerDescription, complexStateDescription)
                },
                alertItemsHeader)
              .asCondition())(logger)
            .withoutInfo
            .asCondition(DynamicParameterExpression.withConstantDefault(minimumNumberOfIssueItemsParameter.getName, minimumNumberOfIssueItemsParameter.getDefaultValue.asInteger.intValue))
        } else {
          // A single alert for the whole device.
          val treeFactory = StatusTreeExpression(
            SelectTimeSeriesExpression[Double](context.tsDao, Set(metricName), historyLength = history, denseOnly = false),
            condition)(logger)
          val tree =
            // The device-level alert carries a status description only when a snapshot name was
            // given. Otherwise it has no secondary info at all.
            if (stateDescriptionComplexMetricName != null) {
              treeFactory.withSecondaryInfo(
                complexStateDescription,
                EMPTY_STRING,
                "Status Description")
            } else {
              treeFactory.withoutInfo
            }
          tree.asCondition()
        },
        // Restrict to the device.
        deviceCondition(context)))(logger)
      .withRootInfo(
        headline = getHeadline,
        new ConstantExpression[String](alertDescription),
        ConditionalRemediationSteps(baseRemediationText, vendorToRemediationText: _*))
  }
}
