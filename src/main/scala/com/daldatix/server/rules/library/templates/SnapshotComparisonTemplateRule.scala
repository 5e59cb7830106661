/*
 * Builds a per-device alert rule that compares the most recent snapshot of one metric on a device
 * with the same metric on its cluster peers, and flags peers whose value differs (or matches, when
 * configured). The companion reads the rule's settings from YAML, falls back to its defaults, and
 * returns an anonymous subclass whose device condition may use the passive and passive-link state
 * check. expressionTree then assembles nested status trees: devices selected by the meta
 * condition, optionally each value of an applicable tag, then each cluster peer. Each peer is
 * tested on value equality, an optional alert value and the snapshots' age.
 */
package com.daldatix.server.rules.library.templates

import com.daldatix.ruleengine.expressions.{Expression, ExpressionHelper}
import com.daldatix.ruleengine.expressions.cluster.SelectClusterComparisonExpression._
import com.daldatix.ruleengine.expressions.conditions.{And, Condition, Equals, False, GreaterThanOrEqual, True}
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, EMPTY_STRING, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.SelectTagsExpression
import com.daldatix.ruleengine.expressions.math.MinExpression
import com.daldatix.ruleengine.expressions.cluster.SelectClusterComparisonExpression
import com.daldatix.ruleengine.expressions.data.SingleSnapshotExtractExpression
import com.daldatix.server.common.data.conditions.TagsStoreCondition
import com.daldatix.server.metrics.DeviceStoreActor
import com.daldatix.server.rules._
import com.daldatix.server.rules.library.yamlrules.YamlRuleProcessorUtils._
import com.daldatix.server.rules.library.yamlrules.{YamlRuleParseException, YamlRuleProcessorUtils}
import com.daldatix.server.rules.library.{ ConditionalRemediationSteps, PerDeviceRule, RuleHelper, SnapshotDiffExpression }
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity
import net.jcazevedo.moultingyaml.YamlObject

import scala.concurrent.duration._

/**
 * Companion object for the rule.
 */
object SnapshotComparisonTemplateRule {
	private val DefaultSeverity = AlertSeverity.ERROR
	/**
	 * Null marks "no per-tag level"; expressionTree checks it against null to pick the branch that
	 * iterates tag values.
	 */
	private val DefaultApplicableMetricTag: String = null
	private val DefaultAlertItemsHeader = "Mismatching Cluster Members"
	/**
	 * Null leaves the parenthesized description out of the alert item, and only the applicable tag
	 * is selected from the snapshots store.
	 */
	private val DefaultDescriptionMetricTag: String = null
	private val DefaultDescriptionStringFormat = ""
	private val DefaultMetaCondition: TagsStoreCondition = com.daldatix.server.common.data.conditions.True
	/**
	 * Applied with orElse on an Option, so an absent YAML field yields five minutes rather than no
	 * threshold.
	 */
	private val DefaultSamplesTimeDifferenceThreshold: Option[FiniteDuration] = Some(5 minutes)
	private val DefaultIncludeSnapshotDiff = true
	private val DefaultRuleCategories = Set[RuleCategory]()
	private val DefaultDeviceCategory = DeviceCategory.AllDevices
	private val DefaultDeviceCondition: Condition = True
	private val DefaultAlertIfMembersValuesAreTheSame = false
	/**
	 * Null disables the alert-value check, which then becomes True.
	 */
	private val DefaultAlertValue: String = null

	/**
	 * Creates a rule out of a YAML object.
	 */
	@throws(classOf[YamlRuleParseException])
	def fromYaml(yaml: YamlObject, utils: YamlRuleProcessorUtils): SnapshotComparisonTemplateRule = {
		// Every key the YAML may hold; validateNoExtraFields rejects any other key, so a new
		// setting must be added here as well as read below.
		val AllFields = Set(RuleNameField, RuleFriendlyNameField, SeverityField, RuleDescriptionField, MetricNameField,
			IsArrayField, ApplicableMetricTagField, AlertDescriptionField, AlertItemsHeaderField, DescriptionMetricTagField,
			DescriptionStringFormatField, BaseRemediationTextField, MetaConditionField, SamplesTimeDifferenceThresholdField,
			IncludeSnapshotDiffField, ShouldUseDevicePassiveAndPassiveLinkStateConditionField, RuleCategoriesField,
			DeviceCategoryField, VendorToRemediationTextField, AlertIfMembersValuesAreTheSameField, AlertValueField)

		// Validate all fields.
		utils.validateNoExtraFields(yaml, AllFields)

		// Read all fields.
		val severity = utils.readOptional(yaml, SeverityField, utils.alertSeverityParser).getOrElse(DefaultSeverity)
		// Optional string settings keep the null defaults, which later code uses as the "absent"
		// sentinel.
		val applicableMetricTag = utils.readOptional(yaml, ApplicableMetricTagField, utils.stringParser).getOrElse(DefaultApplicableMetricTag)
		val alertItemsHeader = utils.readOptional(yaml, AlertItemsHeaderField, utils.stringParser).getOrElse(DefaultAlertItemsHeader)
		val descriptionMetricTag = utils.readOptional(yaml, DescriptionMetricTagField, utils.stringParser).getOrElse(DefaultDescriptionMetricTag)
		val descriptionStringFormat = utils.readOptional(yaml, DescriptionStringFormatField, utils.stringParser).getOrElse(DefaultDescriptionStringFormat)
		val metaCondition = utils.readOptional(yaml, MetaConditionField, utils.metaConditionParser).getOrElse(DefaultMetaCondition)
		// The parsed value is already an Option, so orElse keeps it an Option; since the default
		// is Some, the result from YAML is never None.
		val samplesTimeDifferenceThreshold = utils.readOptional(yaml, SamplesTimeDifferenceThresholdField, utils.timeIntervalParser).orElse(DefaultSamplesTimeDifferenceThreshold)
		val includeSnapshotDiff = utils.readOptional(yaml, IncludeSnapshotDiffField, utils.booleanParser).getOrElse(DefaultIncludeSnapshotDiff)
		val ruleCategories = utils.readOptionalSet(yaml, RuleCategoriesField, utils.ruleCategoryParser).getOrElse(DefaultRuleCategories)
		val deviceCategory = utils.readOptional(yaml, DeviceCategoryField, utils.deviceCategoryParser).getOrElse(DefaultDeviceCategory)
		// Read before construction so the anonymous subclass's deviceCondition can capture it; an
		// absent field means false.
		val shouldUseDevicePassiveAndPassiveLinkStateCondition = utils.readOptional(yaml, ShouldUseDevicePassiveAndPassiveLinkStateConditionField, utils.booleanParser).getOrElse(false)
		val alertIfMembersValuesAreTheSame = utils.readOptional(yaml, AlertIfMembersValuesAreTheSameField, utils.booleanParser).getOrElse(DefaultAlertIfMembersValuesAreTheSame)
		val alertValue = utils.readOptional(yaml, AlertValueField, utils.stringParser).getOrElse(DefaultAlertValue)

		// The mandatory fields are read in place as constructor arguments, and the vendor
		// remediation pairs go into the second parameter list expanded with : _*.
		new SnapshotComparisonTemplateRule(
			ruleName = utils.readMandatory(yaml, RuleNameField, utils.stringParser),
			ruleFriendlyName = utils.readMandatory(yaml, RuleFriendlyNameField, utils.stringParser),
			severity = severity,
			ruleDescription = utils.readMandatory(yaml, RuleDescriptionField, utils.stringParser),
			metricName = utils.readMandatory(yaml, MetricNameField, utils.stringParser),
			isArray = utils.readMandatory(yaml, IsArrayField, utils.booleanParser),
			applicableMetricTag = applicableMetricTag,
			alertDescription = utils.readMandatory(yaml, AlertDescriptionField, utils.stringParser),
			alertItemsHeader = alertItemsHeader,
			descriptionMetricTag = descriptionMetricTag,
			descriptionStringFormat = descriptionStringFormat,
			baseRemediationText = utils.readMandatory(yaml, BaseRemediationTextField, utils.stringParser),
			metaCondition = metaCondition,
			samplesTimeDifferenceThreshold = samplesTimeDifferenceThreshold,
			includeSnapshotDiff = includeSnapshotDiff,
			ruleCategories = ruleCategories,
			deviceCategory = deviceCategory,
			alertIfMembersValuesAreTheSame = alertIfMembersValuesAreTheSame,
			alertValue = alertValue)(utils.readOptionalVendorToRemediationText(yaml, VendorToRemediationTextField): _*) {

				// Called from expressionTree each time the tree is built, so the passive-state
				// condition is generated from that call's tsDao.
				override protected def deviceCondition(context: RuleContext): Condition = {
					if (shouldUseDevicePassiveAndPassiveLinkStateCondition) generateDevicePassiveAndPassiveLinkStateCondition(context.tsDao)
					else DefaultDeviceCondition
				}
			}
	}
}

/**
 * A template rule which raises an alert if the specified snapshot metric doesn't match between the devices in the cluster.
 */
class SnapshotComparisonTemplateRule(
	ruleName: String,
	ruleFriendlyName: String,
	severity: AlertSeverity = SnapshotComparisonTemplateRule.DefaultSeverity,
	ruleDescription: String,
	metricName: String,
	isArray: Boolean,
	applicableMetricTag: String = SnapshotComparisonTemplateRule.DefaultApplicableMetricTag,
	alertDescription: String,
	alertItemsHeader: String = SnapshotComparisonTemplateRule.DefaultAlertItemsHeader,
	descriptionMetricTag: String = SnapshotComparisonTemplateRule.DefaultDescriptionMetricTag,
	descriptionStringFormat: String = SnapshotComparisonTemplateRule.DefaultDescriptionStringFormat,
	baseRemediationText: String,
	metaCondition: TagsStoreCondition = SnapshotComparisonTemplateRule.DefaultMetaCondition,
	samplesTimeDifferenceThreshold: Option[FiniteDuration] = SnapshotComparisonTemplateRule.DefaultSamplesTimeDifferenceThreshold,
	includeSnapshotDiff: Boolean = SnapshotComparisonTemplateRule.DefaultIncludeSnapshotDiff,
	ruleCategories: Set[RuleCategory] = SnapshotComparisonTemplateRule.DefaultRuleCategories,
	deviceCategory: DeviceCategory = SnapshotComparisonTemplateRule.DefaultDeviceCategory,
	alertIfMembersValuesAreTheSame: Boolean = SnapshotComparisonTemplateRule.DefaultAlertIfMembersValuesAreTheSame,
	alertValue: String = SnapshotComparisonTemplateRule.DefaultAlertValue)(vendorToRemediationText: (RemediationStepCondition, String)*) extends PerDeviceRule with RuleHelper {

	/**
	 * Built once at construction from the rule's identity, severity and categories.
	 */
	override val metadata = {
		RuleMetadata.builder(ruleName, ruleFriendlyName, ruleDescription, severity, ruleCategories, deviceCategory).build()
	}

	/**
	 * The result has two shapes: one iterates applicable-tag values between the device and its
	 * peers, the other goes straight from device to peers.
	 */
	override def expressionTree(context: RuleContext): StatusTreeExpression = {
		// Turned into a condition so it can be compared with the equality result: Equals(Equals(a,
		// b), False) holds when values differ, and Equals(Equals(a, b), True) holds when they
		// match.
		val alertIfClustersValuesAreTheSameCondition = alertIfMembersValuesAreTheSame match {
		    case true => True
		    case false => False
		}

		// Minimum time difference between the samples, in milliseconds.
		val diffThresholdExpression = new ConstantExpression(samplesTimeDifferenceThreshold.map(_.toMillis).orElse(Some(0l)))

		// Only the latest snapshot on each side takes part in the comparison.
		val thisSnapshot = thisSnapshotExpression.mostRecent()
		val clusterSnapshot = clusterSnapshotExpression.mostRecent()

		val thisSnapshotValue = thisSnapshot.value.noneable.withLazy
		val clusterSnapshotValue = clusterSnapshot.value.noneable.withLazy

		// The first-seen times feed the age computation below, not the value comparison.
		val thisSnapshotFirstSeen = thisSnapshot.firstSeen.noneable.withLazy
		val clusterSnapshotFirstSeen = clusterSnapshot.firstSeen.noneable.withLazy

		// If there was no alert value defined, or this is a multi-snapshot alert, nullify the alert value condition.
		val alertValueCondition = if (isArray == false && alertValue != null) Equals(SingleSnapshotExtractExpression(thisSnapshotExpression.asSingle().mostRecent.value, "value"), new ConstantExpression(alertValue).noneable) else True

		// Age of each snapshot is time minus firstSeen, and the minimum is taken. At time
		// 1,000,000 with this firstSeen 900,000 and cluster firstSeen 950,000, the ages are
		// 100,000 and 50,000; the minimum, 50,000, is below a 300,000 ms threshold, so no alert.
		// Both snapshots must have stood at least the threshold long.
		val timeDifferenceExpression = new MinExpression[Long](new Expression[Seq[Option[Long]]] {
			override def eval(time: Long): Seq[Option[Long]] = {
				Seq(thisSnapshotFirstSeen, clusterSnapshotFirstSeen).map(_.eval(time).map(x => time - x))
			}
			// Declares the two first-seen expressions as this anonymous expression's inputs.
			override def args: Set[Expression[_]] = Set(thisSnapshotFirstSeen, clusterSnapshotFirstSeen)
		})

		// Pairs the device with peers sharing the "cluster-id" tag, labelling them by device id,
		// name and IP tags; both branches below reuse it and choose single or multi from isArray.
		val selectExpression = SelectClusterComparisonExpression(context.metaDao, context.devicesDao, DeviceStoreActor.TAG_DEVICE_ID, DeviceStoreActor.TAG_DEVICE_NAME, DeviceStoreActor.TAG_DEVICE_IP, "cluster-id",
			context.snapshotsDao, metricName)(logger)

		// The outer tree runs over device keys from the meta store that pass metaCondition, and
		// each must also pass deviceCondition.
		StatusTreeExpression(
			collection = new SelectTagsExpression(dao = context.metaDao, keys = Set(com.daldatix.server.rules.DeviceKey), condition = metaCondition),
			condition = And((applicableMetricTag != null) match {
				// With tag "iface" and description tag "desc", the format becomes
				// ${scope("iface")} (${scope("desc")}) on %s (%s), filled per peer with its name
				// and IP.
				case true => {
					val alertItem = scopableStringFormatExpression("${scope(\"" + applicableMetricTag + "\")}" + (descriptionMetricTag != null match {
						case true => " (${scope(\"" + descriptionMetricTag + "\")})"
						case false => ""
					}) + " on %s (%s)", clusterDeviceNameExpression, clusterDeviceIpExpression)
					// The middle tree runs over the tag values recorded for metricName; its own
					// info is dropped with withoutInfo, so the peer rows carry the detail.
					StatusTreeExpression(
							collection = new SelectTagsExpression(
									dao = context.snapshotsDao,
									keys = descriptionMetricTag match {
										// The null case must come first, because a null
										// descriptionMetricTag is left out of the keys.
										case null => Set(applicableMetricTag)
										case _ => Set(applicableMetricTag, descriptionMetricTag)
									},
									condition = withTagsCondition(metricName)),
							condition = StatusTreeExpression(
									collection = isArray match {
										// Array metrics compare whole snapshot sets with multi;
										// scalar metrics compare with single.
										case true => selectExpression.multi
										case false => selectExpression.single
									},
									condition = And(alertValueCondition, Equals(Equals(thisSnapshotValue, clusterSnapshotValue), alertIfClustersValuesAreTheSameCondition), GreaterThanOrEqual(timeDifferenceExpression, diffThresholdExpression)))(logger)
									.withSecondaryInfo(alertItem, includeSnapshotDiff match {
										// Adds a diff of the two snapshot values beside each
										// peer's alert item; when disabled an empty string takes
										// its place.
										case true => new SnapshotDiffExpression(thisSnapshotValue, clusterSnapshotValue, alertItem)
										case false => EMPTY_STRING
										},
										alertItemsHeader).asCondition())(logger).withoutInfo().asCondition()
				}
				// Without an applicable tag, peers are compared directly under the device and
				// named only by name and IP.
				case _ => {
					// Otherwise, we'll use the default alert item.
					val alertItem = scopableStringFormatExpression("%s (%s)", clusterDeviceNameExpression, clusterDeviceIpExpression)
					// Holds the same three-part condition as the tagged branch, so a change to one
					// branch's condition must be made in the other too.
					StatusTreeExpression(
							collection = isArray match {
								case true => selectExpression.multi
								case false => selectExpression.single
							},
							condition = And(alertValueCondition, Equals(Equals(thisSnapshotValue, clusterSnapshotValue), alertIfClustersValuesAreTheSameCondition), GreaterThanOrEqual(timeDifferenceExpression, diffThresholdExpression)))(logger)
							.withSecondaryInfo(alertItem, includeSnapshotDiff match {
								// Gives the same diff-or-empty choice as in the tagged branch.
								case true => new SnapshotDiffExpression(thisSnapshotValue, clusterSnapshotValue, alertItem)
								case false => EMPTY_STRING
							},
							alertItemsHeader)
						.asCondition()
				}
			}, deviceCondition(context)))(logger)
			.withRootInfo(getHeadline(),
				new ConstantExpression(alertDescription),
				ConditionalRemediationSteps(baseRemediationText, vendorToRemediationText: _*))
	}

	/**
	 * A method which can be overriden in order to change the conditions under which the device will be included in the rule.
	 */
	protected def deviceCondition(context: RuleContext): Condition = {
		// The base rule includes every device that passes metaCondition; the YAML-built subclass
		// may swap in the passive-state condition.
		SnapshotComparisonTemplateRule.DefaultDeviceCondition
	}

}
