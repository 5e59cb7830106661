/*
 * Turns named fields of a parsed YAML rule object into typed values, using a fixed set of parsers
 * that all share one config. Each read helper, whether mandatory, list, set, map or remediation
 * text, finally goes through readOptional. That helper looks up the key, runs the given parser and
 * puts the field name in front of any YamlRuleParseException message. validateNoExtraFields
 * rejects any key that is not in the caller's allowed set or the generic field set. The companion
 * object holds the YAML key names and a duration-to-TimeSpan conversion.
 */
package com.daldatix.server.rules.library.yamlrules

import com.daldatix.apidata.time.TimeSpan
import com.daldatix.apidata.time.TimeSpan.TimePeriod
import com.daldatix.server.rules._
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity
import net.jcazevedo.moultingyaml._

import scala.concurrent.duration.FiniteDuration
import scala.util.matching.Regex

/**
 * Every parser below gets this same config instance, so one config governs all parsing done
 * through a given utils object.
 */
class YamlRuleProcessorUtils(val config: YamlRuleProcessorConfig) {

  import YamlRuleProcessorUtils._

  /**
   * These parsers are built once per utils instance; callers pass them as the parser argument of
   * the read helpers below instead of building new ones.
   */
  val alertItemsDescriptorParser = new AlertItemsDescriptorParser(config)
  val configParametersParser = new ConfigParametersDescriptorParser(config)
  val booleanParser = new BooleanParser(config)
  val complexConditionParser = new ComplexConditionParser(config)
  val doubleParser = new DoubleParser(config)
  val fullMetricsConditionParser = new YamlFullMetricsConditionParser(config)
  val intParser = new IntParser(config)
  val metaConditionParser = new MetaConditionParser(config)
  val primitiveValueParser = new PrimitiveValueParser(config)
  val regexTypeParser = new RegexParser(config)
  val simpleMetricsConditionParser = new YamlSimpleMetricsConditionParser(config)
  val stringParser = new StringParser(config)
  val tagsConditionParser = new YamlTagsConditionParser(config)
  val timeIntervalParser = new TimeIntervalParser(config)

  /**
   * The pair parsers are made from the element parsers above. In regexStringPairTypeParser the
   * first element goes through regexTypeParser and the second through stringParser.
   */
  val stringPairTypeParser = new PairParser[String, String](stringParser, stringParser, config)
  val regexStringPairTypeParser = new PairParser[Regex, String](regexTypeParser, stringParser, config)

  /**
   * Each EnumParser gets the allowed names from the toString of every constant, and uses valueOf
   * to turn accepted text into the constant. Adding a constant to one of these enums therefore
   * widens what the YAML may contain, with no change here.
   */
  val alertSeverityParser: EnumParser[AlertSeverity] = new EnumParser[AlertSeverity](
    config, AlertSeverity.values.toSet[AlertSeverity].map(_.toString), AlertSeverity.valueOf)
  val deviceCategoryParser: EnumParser[DeviceCategory] = new EnumParser[DeviceCategory](
    config, DeviceCategory.values.toSet[DeviceCategory].map(_.toString), DeviceCategory.valueOf)
  val thresholdDirectionParser: EnumParser[ThresholdDirection] = new EnumParser[ThresholdDirection](
    config, ThresholdDirection.values.toSet[ThresholdDirection].map(_.toString), ThresholdDirection.valueOf)
  val timePeriodParser: EnumParser[TimePeriod] = new EnumParser[TimePeriod](
    config, TimeSpan.TimePeriod.values.toSet[TimePeriod].map(_.toString), TimeSpan.TimePeriod.valueOf)
  val remediationStepConditionParser: EnumParser[RemediationStepCondition] = new EnumParser[RemediationStepCondition](
    config, RemediationStepCondition.values.toSet[RemediationStepCondition].map(_.toString), RemediationStepCondition.valueOf)
  val ruleCategoryParser: EnumParser[RuleCategory] = new EnumParser[RuleCategory](
    config, RuleCategory.values.toSet[RuleCategory].map(_.toString), RuleCategory.valueOf)

  /**
   * @return None if {@param fieldName} doesn't exist in given {@param yaml}. <p>
   *         Some(parsedValue) of field {@param fieldName} otherwise.
   * @throws YamlRuleParseException if failed to parse field {@param fieldName}
   */
  @throws[YamlRuleParseException]
  def readOptional[T](yaml: YamlObject, fieldName: String, parser: Parser[T]): Option[T] =
    // Keys are looked up as YamlString, so a key written in another YAML form is not found here.
    // An absent key gives None without calling the parser.
    yaml.fields.get(YamlString(fieldName)) map {
      yamlValue: YamlValue => {
        try {
          parser.parse(yamlValue)
        } catch {
          // Only YamlRuleParseException is rewrapped, and only its message is kept, prefixed with
          // the field name. Any other exception from the parser passes through unchanged. If a
          // parser reads nested fields through these same helpers, each level adds its own prefix.
          case e: YamlRuleParseException => throw new YamlRuleParseException(s"Error parsing field $fieldName: ${e.msg}")
        }
      }
    }

  /**
   * Mandatory version of {@link YamlRuleProcessorUtils#readOptional}. <p>
   *
   * @throws YamlRuleParseException if field {@param fieldName} is missing or failed to parse.
   */
  @throws[YamlRuleParseException]
  def readMandatory[T](yaml: YamlObject, fieldName: String, parser: Parser[T]): T =
    // The throwing block is evaluated only when readOptional returned None. A missing field says
    // "Missing field", while a present but invalid field carries the parser's wrapped message.
    readOptional(yaml, fieldName, parser).getOrElse {
      throw YamlRuleParseException(s"Missing field $fieldName")
    }

  /**
   * @return mandatory {@link List} field {@param fieldName} of parsed elements using {@param elementParser}.
   * @throws YamlRuleParseException if one of list elements failed to parse or if field doesn't exist.
   */
  @throws[YamlRuleParseException]
  def readMandatoryList[T](yaml: YamlObject, fieldName: String, elementParser: Parser[T]): List[T] =
    // A new ListParser is built on every call around the element parser. An element failure
    // therefore reaches the caller with the field name prefixed by readOptional.
    readMandatory(yaml, fieldName, new ListParser[T](config, elementParser))

  /**
   * Optional version of {@link YamlRuleProcessorUtils#readMandatoryList}
   */
  @throws[YamlRuleParseException]
  def readOptionalList[T](yaml: YamlObject, fieldName: String, elementParser: Parser[T]): Option[List[T]] =
    readOptional(yaml, fieldName, new ListParser[T](config, elementParser))

  /**
   * Like {@link YamlRuleProcessorUtils#readOptionalList}, but fails if the field is present with an empty list.
   */
  @throws[YamlRuleParseException]
  def readOptionalNonemptyList[T](yaml: YamlObject, fieldName: String, elementParser: Parser[T]): Option[List[T]] = {
    // Three outcomes are possible. An absent field stays None. A field given as [] throws. Any
    // nonempty list is returned as is.
    val l = readOptionalList(yaml, fieldName, elementParser)
    l.foreach(l =>
      if (l.isEmpty) {
        throw new YamlRuleParseException(s"Expected nonempty array for field $fieldName")
      })
    l
  }

  /** Optional version of {@link YamlRuleProcessorUtils#readMandatorySet}. */
  @throws[YamlRuleParseException]
  def readOptionalSet[T](yaml: YamlObject, fieldName: String, elementParser: Parser[T]): Option[Set[T]] =
    // The result is a Set, so equal parsed elements appear once; "[a, a]" gives a one-element set.
    readOptional(yaml, fieldName, new SetParser[T](config, elementParser))

  /**
   * Similar to {@link YamlRuleProcessorUtils#readMandatoryList},
   * but translates into a unique set rather than a list.
   */
  @throws[YamlRuleParseException]
  def readMandatorySet[T](yaml: YamlObject, fieldName: String, elementParser: Parser[T]): Set[T] =
    // The field must be present, as with readMandatory, and element failures are wrapped with the
    // field name.
    readMandatory(yaml, fieldName, new SetParser[T](config, elementParser))

  /**
   * Reads a mapping of key-value pairs, rather than a simple value from the field.
   * A mapping is a dictionary-like field representation in the form of
   * field-key1: value1
   * field-key2: value2
   */
  @throws[YamlRuleParseException]
  def readOptionalMap[K, V](yaml: YamlObject, fieldName: String,
                            keyParser: Parser[K], valueParser: Parser[V]): Option[Map[K, V]] = {
    // Keys and values are parsed separately by keyParser and valueParser through a MapParser made
    // for this call. A bad key or value is reported under fieldName.
    readOptional(yaml, fieldName, new MapParser[K, V](config, keyParser, valueParser))
  }

  /**
   * Keys must be names accepted by remediationStepConditionParser, and values are read as strings.
   * A missing field gives None.
   */
  @throws[YamlRuleParseException]
  def readOptionalVendorToRemediationTextRaw(yaml: YamlObject, fieldName: String): Option[Map[RemediationStepCondition, String]] =
    readOptionalMap(yaml, fieldName,
      remediationStepConditionParser,
      stringParser)

  /**
   * Translates vendor-to-remediation mapping (provided as map in YAML) into a scala list
   * of ({@link RemediationStepCondition}, text) pairs; empty if the field is missing.
   */
  @throws[YamlRuleParseException]
  def readOptionalVendorToRemediationText(yaml: YamlObject, fieldName: String): List[(RemediationStepCondition, String)] =
    // A missing field turns into an empty list, not an error. The pair order is whatever the Map's
    // iteration gives, so it should not be assumed to follow the YAML order.
    readOptionalVendorToRemediationTextRaw(yaml, fieldName).getOrElse(Map.empty).toList

  /**
   * Checks that there's no extra fields in {@param yaml} beyond {@param fields}. <p>
   * Used to make sure there's no spelling mistakes on field names.
   *
   * @throws YamlRuleParseException if there are unexpected fields in the {@param yaml}.
   */
  @throws[YamlRuleParseException]
  def validateNoExtraFields(yaml: YamlObject, fields: Set[String]): Unit = {
    // The generic fields are always allowed, so callers list only the fields specific to their
    // rule type.
    val allFields = fields.union(GENERIC_FIELDS)

    // Example: with allowed {"rule_name"} and keys rule_name, severty and the number 5, the result
    // is {"severty", "5"}. Non-string keys are always counted as extra and are shown through their
    // trimmed pretty-printed form.
    val extraFields = yaml.fields.keySet collect {
      case YamlString(fieldName) if !allFields.contains(fieldName) => fieldName
      case yamlValue if !yamlValue.isInstanceOf[YamlString] => yamlValue.prettyPrint.trim
    }

    // All unexpected keys are reported together in one exception, not just the first one found.
    if (extraFields.nonEmpty) {
      throw YamlRuleParseException(s"Unexpected fields: ${extraFields.mkString(", ")}")
    }
  }
}

object YamlRuleProcessorUtils {

  /**
   * Any object checked by validateNoExtraFields accepts these keys, whatever set the caller
   * passes.
   */
  val GENERIC_FIELDS: Set[String] = Set("template_name", "rule_type", "supported", "not_supported")

  /**
   * FiniteDuration.toMillis truncates, so sub-millisecond precision is lost; 1500 microseconds
   * becomes a 1 ms TimeSpan.
   */
  def convertFiniteDurationToTimeSpan(finiteDuration: FiniteDuration): TimeSpan =
    TimeSpan.fromMilliseconds(finiteDuration.toMillis)

  /**
   * These constants are the literal YAML keys passed as fieldName. Changing a value changes which
   * key rule files must use and what validateNoExtraFields accepts for callers that build their
   * allowed set from these names.
   */
  val AddNetworkInterfaceAdminStateSecondaryConditionField: String = "add_network_interface_admin_state_secondary_condition"
  val AlertDescriptionField: String = "alert_description"
  val AlertDescriptionFormatField: String = "alert_description_format"
  val AlertDescriptionValueUnitsField: String = "alert_description_value_units"
  val AlertHeadlineField: String = "alert_headline"
  val AlertIfDownField: String = "alert_if_down"
  val AlertValueField: String = "alert_value"
  val AlertIfMembersValuesAreTheSameField: String = "alert_if_members_values_are_the_same"
  val AlertInfoMetricTagField: String = "alert_info_metric_tag"
  val AlertItemDescriptionFormatField: String = "alert_item_description_format"
  val AlertItemDescriptionUnitsField: String = "alert_item_description_units"
  val AlertItemHeadlineStrMetricField: String = "alert_item_headline_str_metric"
  val AlertItemsField: String = "alert_items"
  val AlertItemsHeaderField: String = "alert_items_header"
  val AlertRemediationStepsField: String = "alert_remediation_steps"
  val AlertTagsField: String = "alert_tags"
  val ApplicableMetricTagField: String = "applicable_metric_tag"
  val AuthorField: String = "author"
  val BaseRemediationTextField: String = "base_remediation_text"
  val ComplexConditionField: String = "complex_condition"
  val ConfigurationParametersField: String = "configuration_parameters"
  val DescriptionMetricTagField: String = "description_metric_tag"
  val DescriptionStringFormatField: String = "description_string_format"
  val DeviceCategoryField: String = "device_category"
  val DisableGlobalRuleSetField: String = "disable_global_rule_set"
  val ExpectedValueField: String = "expected_value"
  val HeadlineFormatField: String = "headline_format"
  val HistoryLengthField: String = "history_length"
  val IncludeSnapshotDiffField: String = "include_snapshot_diff"
  val IsArrayField: String = "is_array"
  val ItemKeyField: String = "item_key"
  val ItemSpecificDescriptionField: String = "item_specific_description"
  val ItemsToIgnoreField: String = "items_to_ignore"
  val LimitMetricNameField: String = "limit_metric_name"
  val MetaConditionField: String = "meta_condition"
  val MetricNameField: String = "metric_name"
  val MetricUnitsField: String = "metric_units"
  val MetricsConditionField: String = "metrics_condition"
  val MinimumValueToAlertField: String = "minimum_value_to_alert"
  val OptionalTagsField: String = "optional_tags"
  val OsNameField: String = "os_name"
  val ParameterDescriptionField: String = "parameter_description"
  val ParameterNameField: String = "parameter_name"
  val PoolNameField: String = "pool_name"
  val RequiredItemsParameterDescriptionField: String = "required_items_parameter_description"
  val RequiredItemsParameterNameField: String = "required_items_parameter_name"
  val RequiresField: String = "requires"
  val RuleCategoriesField: String = "rule_categories"
  val RuleDescriptionField: String = "rule_description"
  val RuleFriendlyNameField: String = "rule_friendly_name"
  val RuleNameField: String = "rule_name"
  val SamplesTimeDifferenceThresholdField: String = "samples_time_difference_threshold"
  val SecondaryInfoHeadlineField: String = "secondary_info_headline"
  val SeverityField: String = "severity"
  val ShouldUseDevicePassiveAndPassiveLinkStateConditionField: String = "should_use_device_passive_and_passive_link_state_condition"
  /**
   * The key that is matched is the string value, which contains "state_down", not the shorter
   * constant name.
   */
  val ShouldUseHistoryContainsStateConditionField: String = "should_use_history_contains_state_down_condition"
  val SnapshotItemKeyField: String = "snapshot_item_key"
  val SnapshotItemListField: String = "snapshot_item_list"
  val StateDescriptionComplexMetricNameField: String = "state_description_complex_metric_name"
  val ThresholdDirectionField: String = "threshold_direction"
  val ThresholdField: String = "threshold"
  /**
   * The YAML key is "time_frame_in_minutes" even though the constant is named TimeThresholdField.
   */
  val TimeThresholdField: String = "time_frame_in_minutes"
  val UnitConverterDoubleValueField: String = "unit_converter_double_value"
  val UsageMetricNameField: String = "usage_metric_name"
  val UsageThresholdField: String = "usage_threshold"
  val VendorSeverityRatingField: String = "vendor_severity_rating"
  val VendorToRemediationTextField: String = "vendor_to_remediation_text"
  val VersionRangesField: String = "version_ranges"
  /**
   * The type of this and the constants below is inferred as String from the literals.
   */
  val IssueItemsMetricName = "issue_items_metric_name"
  val IssueItemsComplexConditionField = "issue_items_complex_condition"
  val MetricsNamesField = "metrics_names"
  val ProductField = "product"
}
