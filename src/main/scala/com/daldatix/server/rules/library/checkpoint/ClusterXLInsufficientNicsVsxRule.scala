/*
 * Flags VS's on VSX ClusterXL devices whose latest count of required secured interfaces is below
 * one. The tree nests three selections: devices tagged vsx=true from the metadata store, then each
 * VS by its vs.id and vs.name tags from the time-series store, then that VS's interface series,
 * where the comparison runs. Each inner tree becomes its parent's condition. Matching VS's are
 * listed as "name (id)" under Affected VS's, while the headline, explanation and remediation sit
 * on the root.
 */
package com.daldatix.server.rules.library.checkpoint

import com.daldatix.server.common.data.conditions.{Equals, True}
import com.daldatix.server.rules.DeviceCategory.CheckPointClusterXLVSX
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.rules._
import com.daldatix.ruleengine.expressions.conditions.{LesserThan => LT}
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, EMPTY_STRING, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.{SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

case class ClusterXLInsufficientNicsVsxRule() extends PerDeviceRule with RuleHelper {
	override val metadata: RuleMetadata = RuleMetadata.builder(
		name = "clusterxl_insufficient_nics_vsx",
		friendlyName = "VSX Firewall has no sync interface defined",
		description = "ClusterXL needs a sync interface to keep the cluster members' state synchronized. daldatix will alert when no sync interface is used.",
		defaultSeverity = AlertSeverity.ERROR,
		categories = Set(RuleCategory.VendorBestPractices),
		deviceCategory = CheckPointClusterXLVSX
	).build()

	/**
	 * The comparison is strict, so a latest value of exactly 1.0 raises nothing.
	 */
	override def expressionTree(context: RuleContext): StatusTreeExpression = {
		// Only the latest sample counts; a VS reporting fewer than one sync interface (0.0) matches.
		val inUseValue = TimeSeriesExpression[Double]("cphaprob-required-secured-interfaces").last

		// Only the root carries the full info. The VS level is built withoutInfo, and the series
		// level adds only the per-VS line, with no detail text.
		StatusTreeExpression(
			SelectTagsExpression(context.metaDao, Set(DeviceKey), Equals("vsx", "true")), // all vsxes
			StatusTreeExpression(
				SelectTagsExpression(context.tsDao, Set("vs.id", "vs.name"), True), // further filtered to vses
				StatusTreeExpression(
					SelectTimeSeriesExpression[Double](context.tsDao, Set("cphaprob-required-secured-interfaces"),
						denseOnly = false),
					LT(inUseValue, ConstantExpression[Option[Double]](Some(1.0)))
				).withSecondaryInfo(
					scopableStringFormatExpression("${scope(\"vs.name\")} (${scope(\"vs.id\")})"), EMPTY_STRING, "Affected VS's"
				).asCondition()
			).withoutInfo().asCondition()
		).withRootInfo(getHeadline(),
			ConstantExpression("Check Point's best practices recommend you have one sync interface, preferably a bond interface for redundancy."),
			ConditionalRemediationSteps("Define a sync interface for the cluster in the cluster object's topology."))
	}
}
