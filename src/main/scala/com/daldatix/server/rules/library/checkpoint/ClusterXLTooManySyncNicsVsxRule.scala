/*
 * Defines a per-device rule for ClusterXL VSX firewalls that raises an error-severity alert when a
 * virtual system reports more than one required secured (sync) interface. Its expression tree
 * nests three selections, each narrowing the one above: devices tagged vsx=true, then series
 * tagged with vs.id and vs.name, then those reporting the cphaprob-required-secured-interfaces
 * series. The innermost level compares that series' latest value against 1. Matching virtual
 * systems are listed by name and id as secondary info, and the root carries the headline,
 * explanation and remediation text.
 */
package com.daldatix.server.rules.library.checkpoint

import com.daldatix.server.common.data.conditions.{Equals, True}
import com.daldatix.server.rules.DeviceCategory.CheckPointClusterXLVSX
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.rules._
import com.daldatix.ruleengine.expressions.conditions.{GreaterThan => GT}
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, EMPTY_STRING, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.{SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

case class ClusterXLTooManySyncNicsVsxRule() extends PerDeviceRule with RuleHelper {
	override val metadata: RuleMetadata = RuleMetadata.builder(
		name = "clusterxl_too_many_sync_nics_vsx",
		friendlyName = "VSX Firewall more than one sync interface defined",
		description = "ClusterXL works best with just one sync interface. To achieve redundancy, interface bonding is recommended. daldatix will alert when more than one sync interface is used.",
		defaultSeverity = AlertSeverity.ERROR,
		categories = Set(RuleCategory.VendorBestPractices),
		deviceCategory = CheckPointClusterXLVSX
	).build()

	override def expressionTree(context: RuleContext): StatusTreeExpression = {
		// Only the latest sample counts: a last value of 2.0 exceeds the constant Some(1.0) and
		// flags the VS, while exactly 1.0 does not.
		val inUseValue = TimeSeriesExpression[Double]("cphaprob-required-secured-interfaces").last

		// The nested levels, each turned into a condition, filter step by step as their comments
		// state; the middle level adds no info of its own.
		StatusTreeExpression(
			SelectTagsExpression(context.metaDao, Set(DeviceKey), Equals("vsx", "true")), // all vsxes
			StatusTreeExpression(
				SelectTagsExpression(context.tsDao, Set("vs.id", "vs.name"), True), // further filtered to vses
				StatusTreeExpression(
					SelectTimeSeriesExpression[Double](context.tsDao, Set("cphaprob-required-secured-interfaces"),
						denseOnly = false), // further filtered to vs's having the time-series value reported
					// further filtered to vs's with their last value more than 1
					GT(inUseValue, ConstantExpression[Option[Double]](Some(1.0)))
				).withSecondaryInfo(
					scopableStringFormatExpression("${scope(\"vs.name\")} (${scope(\"vs.id\")})"), EMPTY_STRING, "Affected VS's"
				).asCondition()
			).withoutInfo().asCondition()
		).withRootInfo(getHeadline(),
			ConstantExpression("SK92804 and Check Point's best practices recommend you only have one sync interface. To achieve redundancy, a bond interface should be used."),
			ConditionalRemediationSteps("Read Alex Sample's post on the subject: http://sync-notes.example/notes-about-sync-redundancy.html."))
	}
}
