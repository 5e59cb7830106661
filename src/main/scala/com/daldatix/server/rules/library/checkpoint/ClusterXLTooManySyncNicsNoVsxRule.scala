/*
 * Flags non-VSX ClusterXL devices whose latest count of required secured interfaces is above one.
 * Two nested selections feed the check: first the devices from the metadata store whose tags are
 * not vsx=true, then each device's interface series from the time-series store. The series tree is
 * the device tree's condition, and the headline, explanation and remediation are attached at the
 * root.
 */
package com.daldatix.server.rules.library.checkpoint

import com.daldatix.server.common.data.conditions.Equals
import com.daldatix.server.rules.DeviceCategory.CheckPointClusterXLNonVSX
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.rules._
import com.daldatix.ruleengine.expressions.conditions.{GreaterThan => GT}
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.{SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

case class ClusterXLTooManySyncNicsNoVsxRule() extends PerDeviceRule with RuleHelper {
	override val metadata: RuleMetadata = RuleMetadata.builder(
		name = "clusterxl_too_many_sync_nics_no_vsx",
		friendlyName = "Firewall more than one sync interface defined",
		description = "ClusterXL works best with just one sync interface. To achieve redundancy, interface bonding is recommended. daldatix will alert when more than one sync interface is used.",
		defaultSeverity = AlertSeverity.ERROR,
		categories = Set(RuleCategory.VendorBestPractices),
		deviceCategory = CheckPointClusterXLNonVSX
	).build()

	/**
	 * For example, a latest value of 2.0 raises an issue and 1.0 does not. The VSX rule reads the
	 * same series but tests for a value below 1.0.
	 */
	override def expressionTree(context: RuleContext): StatusTreeExpression = {
		// Only the latest sample counts, and it must be strictly greater than 1.0.
		val inUseValue = TimeSeriesExpression[Double]("cphaprob-required-secured-interfaces").last

		// The negated tag condition is the complement of the vsx=true filter used by the VSX rule.
		StatusTreeExpression(
			SelectTagsExpression(context.metaDao, Set(DeviceKey), !new Equals("vsx", "true")), // all non-vsx devices
			StatusTreeExpression(
				SelectTimeSeriesExpression[Double](context.tsDao, Set("cphaprob-required-secured-interfaces"),
					denseOnly = false),
				GT(inUseValue, ConstantExpression[Option[Double]](Some(1.0)))
			).withoutInfo().asCondition()
		).withRootInfo(getHeadline(),
			ConstantExpression("SK92804 and Check Point's best practices recommend you only have one sync interface. To achieve redundancy, a bond interface should be used."),
			ConditionalRemediationSteps("Read Alex Sample's post on the subject: http://sync-notes.example/notes-about-sync-redundancy.html."))
	}
}
