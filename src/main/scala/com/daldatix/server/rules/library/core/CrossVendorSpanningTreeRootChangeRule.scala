/*
 * Raises a warning-level health check on a switching device when its recorded spanning-tree root
 * differs between two snapshots of the "spanning-tree-root" series. The expression tree first
 * selects devices by their device tag, then each device's single root snapshot series. It tests
 * that series with an And of a presence check and an inequality. The outer tree carries the alert
 * headline, a fixed description and vendor-conditioned remediation text, while the inner tree
 * contributes only its condition.
 */
package com.daldatix.server.rules.library.core

import com.daldatix.ruleengine.expressions.data.{SelectSnapshotsExpression, SelectTagsExpression, SnapshotExpression}
import com.daldatix.ruleengine.expressions.ExpressionHelper
import com.daldatix.ruleengine.expressions.conditions.{And, Equals, Not}
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.utility.IsEmptyExpression.IsEmptyExpressionHelper
import com.daldatix.server.common.data.conditions.True
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.rules.{DeviceCategory, DeviceKey, RemediationStepCondition, RuleCategory, RuleContext, RuleMetadata}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

/**
 * Takes no parameters, so every instance builds the same metadata and expression tree.
 */
case class CrossVendorSpanningTreeRootChangeRule() extends PerDeviceRule with RuleHelper {
	/**
	 * Assembles the rule identifier, title, description, WARN severity, health-check category and
	 * switching-device scope through the builder.
	 */
	override val metadata: RuleMetadata = RuleMetadata.
		builder("cross_vendor_spanning_tree_root_change", "Spanning tree root node has changed",
			"When spanning tree is enabled, each switch device keep track of a spanning tree root node. A change of the spanning tree root node can be caused by incorrect root election priority setup or unexpected link state change or device state change. If spanning tree root node changes, daldatix will trigger an issue",
			AlertSeverity.WARN, categories = Set(RuleCategory.HealthChecks), deviceCategory = DeviceCategory.SwitchingDevices).
		build()

	override def expressionTree(context: RuleContext): StatusTreeExpression = {
		// The most recent root value is marked noneable, unlike the previous value below, whose
		// presence the condition checks explicitly.
		val currentValue = new SnapshotExpression("spanning-tree-root").asSingle().mostRecent().noneable
		// Example: a middle value of "A" and a most recent value of "B" make both And operands
		// true, so the device is flagged. Values of "A" and "A" fail the inequality. An empty
		// middle value fails nonEmpty whatever the current root is, so a device with no earlier
		// root snapshot is not flagged.
		val previousValue = new SnapshotExpression("spanning-tree-root").asSingle().middle()

		// The inner tree is reduced by withoutInfo().asCondition(), so only the outer root info
		// appears in the alert. Its remediation holds one generic step plus per-vendor text, each
		// attached to a vendor condition. stripMargin removes the leading whitespace up to each
		// '|' in the multi-line steps.
		StatusTreeExpression(
			new SelectTagsExpression(context.metaDao, Set(DeviceKey), True),
			StatusTreeExpression(
				SelectSnapshotsExpression(context.snapshotsDao, Set("spanning-tree-root")).single(),
				// The root differs between the middle and the most recent snapshot
				new And(
					previousValue.nonEmpty,
					new Not(new Equals(currentValue, previousValue))
				)
			)(logger).withoutInfo().asCondition()
		)(logger).
			withRootInfo(getHeadline(), new ConstantExpression("The spanning tree root node has changed."), ConditionalRemediationSteps(

				"Review the cause for the spanning tree root node change.",

				RemediationStepCondition.VENDOR_CISCO ->
					"""1.	Execute “show spanning-tree” and “show spanning-tree summary” to identify the STP root for all the configured vlans.
                                                    |2. Run “show spanning-tree vlan X detail” to collect more info about the STP topology (X=vlanid).
                                                    |3.	Check the event history to find where the Topology Change Notifications originate from by running “show spanning-tree internal event-history tree X brief” , (X=vlanid).
                                                    |4.	Display the STP events of an interface with “show spanning-tree internal event-history tree Y interface X brief” , (X=vlanid, Y=interfaceid).
                                                    |5.	Consider to hard code the STP root and backup root to the core switches by configuring a lower STP priority.
                                                    |6.	Activate the recommended vPC “peer switch” NX-OS command to a pure peer switch topology in which the devices all belong to the vPC.
                                                    |7.	Consider to use Root Guard feature to enforce the root bridge placement in the network. If a received BPDU triggers an STP convergence that makes that designated port become a root port, that port is put into a root-inconsistent (blocked) state.
                                                    |8.	For more information please review  the folloing article: <a target="_blank" href="https://www.cisco.com/c/en/us/support/docs/switches/nexus-5000-series-switches/116199-technote-stp-00.html">STP troubleshooting guide</a>""".stripMargin,
				RemediationStepCondition.VENDOR_JUNIPER ->
					"""For more information review the following article: <a target="_blank" href="https://www.juniper.net/documentation/en_US/junos/topics/concept/layer-2-services-stp-guidelines-statement-bridge-priority.html">Bridge Priority for Election of Root Bridge and Designated Bridge</a>"""))
	}
}
