/*
 * Defines a per-device health-check rule that alerts when a named dataplane pool's used count
 * reaches a configurable percentage of its limit. The companion builds the rule from YAML, reading
 * the pool name and threshold as mandatory fields and the categories as optional. The class
 * exposes the threshold as a config parameter whose default is the constructor value. Its
 * expression tree selects each device, then that pool's used and limit series, and compares their
 * latest values.
 */
package com.daldatix.server.rules.library.templates

import com.daldatix.ruleengine.expressions.conditions.GreaterThanOrEqual
import com.daldatix.ruleengine.expressions.core.{ ConstantExpression, StatusTreeExpression }
import com.daldatix.ruleengine.expressions.data.{ SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression }
import com.daldatix.ruleengine.expressions.math.{ DivExpression, TimesExpression }
import com.daldatix.server.common.data.conditions.{ Equals, True }
import com.daldatix.server.params.ParameterDefinition
import com.daldatix.server.rules._
import com.daldatix.server.rules.library._
import com.daldatix.server.rules.library.yamlrules.{ YamlRuleParseException, YamlRuleProcessorUtils }
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity
import net.jcazevedo.moultingyaml.YamlObject

object DataplanePoolUsageTemplateRule {
	/**
	 * Used both when YAML omits the categories field and as the constructor default.
	 */
	private val DefaultRuleCategories: Set[RuleCategory] = Set(RuleCategory.HealthChecks)

	@throws[YamlRuleParseException]
	def fromYaml(yaml: YamlObject, utils: YamlRuleProcessorUtils): DataplanePoolUsageTemplateRule = {
		import YamlRuleProcessorUtils._
		// Every YAML key outside this set is rejected by the validation below.
		val AllFields = Set(PoolNameField, UsageThresholdField, RuleCategoriesField)

		// Falls back to the health-check category when the field is absent.
		val ruleCategories = utils.readOptionalSet(yaml, RuleCategoriesField, utils.ruleCategoryParser)
			.getOrElse(DefaultRuleCategories)

		utils.validateNoExtraFields(yaml, AllFields)

		new DataplanePoolUsageTemplateRule(utils.readMandatory(yaml, PoolNameField, utils.stringParser), utils.readMandatory(yaml, UsageThresholdField, utils.doubleParser), ruleCategories)
	}
}

class DataplanePoolUsageTemplateRule(poolName: String, usageThreshold: Double, ruleCategories: Set[RuleCategory] = DataplanePoolUsageTemplateRule.DefaultRuleCategories) extends PerDeviceRule with RuleHelper {

	/**
	 * Visible to the library package so other code can refer to this parameter by name.
	 */
	private[library] val highThresholdParameterName = "High_Threshold_of_Pool_usage"
	private val highThresholdParameter = new ParameterDefinition(
		highThresholdParameterName,
		"",
		"High Threshold of Pool Usage",
		"What is the threshold for the license usage for which once it is crossed an alert will be issued.",
		ParameterDefinition.UIType.DOUBLE,
		usageThreshold)

	/**
	 * Non-alphanumeric characters are stripped for the rule name, so a pool named "pkt buf" gives
	 * "panw_pool_usage_pktbuf", while the friendly name keeps the original spelling.
	 */
	override val metadata = RuleMetadata.builder(
		name = "panw_pool_usage_" + poolName.replaceAll("[^A-Za-z0-9]", ""),
		friendlyName = s"$poolName dataplane pool utilization high",
		description = "The dataplane of a Palo Alto Networks firewall has several pools, each with a different role. daldatix will alert when a pool is near exhaustion.",
		defaultSeverity = AlertSeverity.ERROR,
		categories = ruleCategories, deviceCategory = DeviceCategory.PaloAltoNetworksFirewalls).configParameter(highThresholdParameter).build

	/**
	 * The threshold is a percentage: with 80 and a limit of 1000, the condition holds once used
	 * reaches 800. Series are matched by the "name" tag equal to poolName, with denseOnly
	 * disabled.
	 */
	override def expressionTree(context: RuleContext): StatusTreeExpression = {

		// Only the most recent sample of each series is compared.
		val inUseValue = TimeSeriesExpression[Double]("dataplane-pool-used").last
		val limitValue = TimeSeriesExpression[Double]("dataplane-pool-limit").last

		// Issue when the used amount reaches the threshold percentage of the pool limit
		StatusTreeExpression.
			apply(SelectTagsExpression(context.metaDao, Set(DeviceKey), True), StatusTreeExpression.apply(SelectTimeSeriesExpression[Double](context.tsDao, Set("dataplane-pool-used", "dataplane-pool-limit"), condition = Equals("name", poolName), denseOnly = false), new GreaterThanOrEqual(inUseValue, new TimesExpression(limitValue, new DivExpression(getParameterDouble(highThresholdParameter), new ConstantExpression(Some(100.0)))))).withRootInfo(getHeadline(), scopableStringFormatExpression("There are %.0f elements used from this pool where the limit is %.0f. This may impact firewall performance.", inUseValue, limitValue), ConditionalRemediationSteps("Contact Palo Alto Networks technical support.")).asCondition()).withoutInfo
	}
}
