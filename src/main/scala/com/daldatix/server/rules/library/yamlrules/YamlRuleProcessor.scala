/*
 * Turns a YAML rule definition, given as text or as a file path, into a PerDeviceRule. The text is
 * parsed and the root must be a mapping. Its rule_type key picks the path: "core-rule" builds a
 * YamlCoreRule from a descriptor and validates it, while "template-based" dispatches on
 * template_name to that template's fromYaml factory. Each format or structure problem checked here
 * is raised as a YamlRuleParseException whose message names the failing field or value.
 */
package com.daldatix.server.rules.library.yamlrules

import com.daldatix.server.rules.Rule
import com.daldatix.server.rules.library.templates._
import com.daldatix.server.rules.library.{PerDeviceRule, TagsStoreConditionBuilder}
import net.jcazevedo.moultingyaml._
import org.yaml.snakeyaml.parser.ParserException

import scala.io.Source

class YamlRuleProcessor(val config: YamlRuleProcessorConfig) {

	val RULE_TYPE_FIELD = YamlString("rule_type")
	val TEMPLATE_NAME_FIELD = YamlString("template_name")

	/**
	 * Built once per processor and shared by every core rule this instance creates, unlike the
	 * helper made inside each call.
	 */
	val tagsStoreConditionBuilder = new TagsStoreConditionBuilder(config.tagsStoreConditionBuilderConfig)

	@throws[YamlRuleParseException]
	def createRuleFromYamlString(rawYaml: String): PerDeviceRule = {

		// A new helper is made on every call and passed to whichever descriptor or template
		// factory reads the rest of the object.
		val utils = new YamlRuleProcessorUtils(config)

		val yaml = try {
			rawYaml.parseYaml
		} catch {
			// Only a ParserException is rewrapped; any other exception thrown while parsing passes
			// through unchanged.
			case e: ParserException => throw YamlRuleParseException("Error in YAML format:  " + e.getMessage)
		}

		yaml match {
			case yObj: YamlObject =>

				val fields = yObj.fields

				// Mapping keys are YamlString values, so lookups use the wrapped constants rather
				// than plain strings.
				fields.get(RULE_TYPE_FIELD) match {
					case Some(ruleType) => ruleType match {
						case YamlString("core-rule") =>
							val ruleDescriptor = YamlCoreRuleDescriptor.fromYaml(yObj, utils)
							val yamlCoreRule = new YamlCoreRule(ruleDescriptor, config.conditionExpressionBuilderConfig, tagsStoreConditionBuilder)
							// Validation runs before the rule is returned, so a core rule that
							// fails its own checks never leaves this method; the template branch
							// makes no such call here.
							yamlCoreRule.validate()
							yamlCoreRule

						case YamlString("template-based") =>
							fields.get(TEMPLATE_NAME_FIELD) match {
								// Names match exactly and case-sensitively; a name not listed,
								// such as "StateUp", reaches the last case and gives "Unrecognized
								// template name: StateUp".
								case Some(templateName: YamlString) => templateName match {
									case YamlString("ClusterMemberNoLongerActive") =>
										ClusterMemberNoLongerActiveTemplateRule.fromYaml(yObj, utils)
									case YamlString("CounterIncrease") =>
										CounterIncreaseTemplateRule.fromYaml(yObj, utils)
									case YamlString("NumericValueNotChanged") =>
										NumericValueNotChangedTemplateRule.fromYaml(yObj, utils)
									case YamlString("DataplanePoolUsage") =>
										DataplanePoolUsageTemplateRule.fromYaml(yObj, utils)
									case YamlString("EnabledInterfaceSnapshotComparison") =>
										EnabledInterfaceSnapshotComparisonTemplateRule.fromYaml(yObj, utils)
									case YamlString("MultiSnapshotAllValuesExistInSnapshot") =>
										MultiSnapshotAllValuesExistInSnapshotTemplateRule.fromYaml(yObj, utils)
									case YamlString("MultiSnapshotComplianceCheck") =>
										MultiSnapshotComplianceCheckTemplateRule.fromYaml(yObj, utils)
									case YamlString("MultiSnapshotValueCheck") =>
										MultiSnapshotValueCheckTemplateRule.fromYaml(yObj, utils)
									case YamlString("NearingCapacity") =>
										NearingCapacityTemplateRule.fromYaml(yObj, utils)
									case YamlString("NearingCapacityWithTimeFrame") =>
										NearingCapacityWithTimeFrameTemplateRule.fromYaml(yObj, utils)
									case YamlString("NearingCapacityWithTimeFrameWithItems") =>
										NearingCapacityWithTimeFrameWithItemsTemplateRule.fromYaml(yObj, utils)
									case YamlString("NearingCapacityWithItems") =>
										NearingCapacityWithItemsTemplateRule.fromYaml(yObj, utils)
									case YamlString("NumericThresholdOnComplexMetricWithItems") =>
										NumericThresholdOnComplexMetricWithItemsTemplateRule.fromYaml(yObj, utils)
									case YamlString("NumericThresholdOnDoubleMetric") =>
										NumericThresholdOnDoubleMetricTemplateRule.fromYaml(yObj, utils)
									case YamlString("NumericThresholdOnDoubleMetricWithItems") =>
										NumericThresholdOnDoubleMetricWithItemsTemplateRule.fromYaml(yObj, utils)
									case YamlString("SecurityVulnerabilityChecks") =>
										SecurityVulnerabilityChecksTemplateRule.fromYaml(yObj, utils)
									case YamlString("SingleSnapshotComplianceCheck") =>
										SingleSnapshotComplianceCheckTemplateRule.fromYaml(yObj, utils)
									case YamlString("SingleSnapshotValueCheck") =>
										SingleSnapshotValueCheckTemplateRule.fromYaml(yObj, utils)
									case YamlString("SnapshotComparison") =>
										SnapshotComparisonTemplateRule.fromYaml(yObj, utils)
									case YamlString("StateDown") =>
										StateDownTemplateRule.fromYaml(yObj, utils)
									case YamlString("TimeIntervalThresholdOnDoubleMetric") =>
										TimeIntervalThresholdOnDoubleMetricTemplateRule.fromYaml(yObj, utils)
									case YamlString("TimeThresholdOnDoubleMetricWithItems") =>
										TimeThresholdOnDoubleMetricWithItemsTemplateRule.fromYaml(yObj, utils)
									case YamlString("VpnTunnelIsDown") =>
										VpnTunnelIsDownTemplateRule.fromYaml(yObj, utils)
									case YamlString("ValueNearExpirationDate") =>
										ValueNearExpirationDateTemplateRule.fromYaml(yObj, utils)
									case YamlString("MultiConditionTimeSeries") =>
										MultiConditionTimeSeriesTemplateRule.fromYaml(yObj, utils)
									case YamlString(unrecognized) =>
										throw YamlRuleParseException("Unrecognized template name: " + unrecognized)
								}
								// Reached when template_name holds a non-string such as a number
								// or a list; the key is printed through its toString, so the
								// message shows YamlString(template_name).
								case Some(other) =>
									throw YamlRuleParseException("Expected a string as value of " + TEMPLATE_NAME_FIELD + ". Instead got: " + other)
								case None =>
									throw YamlRuleParseException("Mandatory field missing: " + TEMPLATE_NAME_FIELD)
							}

						// Catches every rule_type value other than the two known strings,
						// including other strings, so rule_type: foo also gets this "Expected a
						// string" message.
						case other =>
							throw YamlRuleParseException("Expected a string as value of " + RULE_TYPE_FIELD + ". Instead got: " + other)
					}
					case None =>
						throw YamlRuleParseException("Mandatory field missing: " + RULE_TYPE_FIELD)
				}

			// A root that is a sequence or a scalar, such as "- a" or "42", is rejected before any
			// field is read.
			case _ =>
				throw YamlRuleParseException("Expected a yaml object at root position")
		}
	}

	@throws[YamlRuleParseException]
	def createRuleFromYamlFile(yamlFilePath: String): Rule = {
		// The whole file is read as UTF-8 into one string; the finally block closes it even when
		// parsing throws. The result is typed as the wider Rule.
		val source = Source.fromFile(yamlFilePath, "UTF-8")
		try {
			createRuleFromYamlString(source.mkString)
		} finally {
			source.close()
		}
	}

}
