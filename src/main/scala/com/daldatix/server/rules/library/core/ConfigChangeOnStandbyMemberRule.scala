/*
 * Flags a clustered device whose member is on standby while its configuration-change time has just
 * moved. For each device selected from the metadata tags, two time-series subtrees are joined with
 * And, so both must hold. The first requires the latest cluster-member-active sample to equal 0.0.
 * The second reads config-last-change-time over one hour of history and requires it not to end in
 * a repetition of length 2. Neither subtree adds per-item info, so only the root supplies the
 * headline, description and remediation.
 */
package com.daldatix.server.rules.library.core

import com.daldatix.apidata.time.TimeSpan
import com.daldatix.ruleengine.expressions.conditions.{And, ConditionHelper, Equals, EndsWithAnyRepetition}
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.{SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.server.common.data.conditions.True
import com.daldatix.server.rules.library._
import com.daldatix.server.rules.{DeviceCategory, DeviceKey, RuleCategory, RuleContext, RuleMetadata}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

case class ConfigChangeOnStandbyMemberRule() extends PerDeviceRule with RuleHelper {
    /**
     * Warning-level rule in the high-availability category, offered only for clustered devices.
     */
    override val metadata: RuleMetadata = RuleMetadata.builder("cross_vendor_config_change_on_standby_member", "Configuration changed on a standby cluster member",
			"Configuration changes should be made on the active member of a cluster and synchronized to its peers. " + "daldatix will trigger an issue if the configuration of a standby member changes.", AlertSeverity.WARN,
            Set(RuleCategory.HighAvailability), DeviceCategory.ClusteredDevices).build()

	override def expressionTree(context: RuleContext): StatusTreeExpression = {
        // The member is standby when its latest "cluster-member-active" sample is 0.0.
        val activeMemberValue = TimeSeriesExpression[Double]("cluster-member-active").last
        // Any value other than 0.0, such as 1.0, leaves this false, so the And below cannot pass.
        val standbyCondition = StatusTreeExpression(
            SelectTimeSeriesExpression[Double](context.tsDao, Set("cluster-member-active"), denseOnly = false),
            Equals(activeMemberValue, ConstantExpression(Some(0.0)))).withoutInfo().asCondition()

        // The time of the last configuration change differs between its last two samples.
        val configChangedCondition = StatusTreeExpression(
            SelectTimeSeriesExpression[Double](context.tsDao, Set("config-last-change-time"),
                historyLength = ConstantExpression(TimeSpan.fromHours(1)), denseOnly = false),
            EndsWithAnyRepetition(TimeSeriesExpression[Double]("config-last-change-time"), 2).not).withoutInfo().asCondition()

        // A change on the active member stays silent, and so does an unchanged standby member; the
        // alert needs standby and change together.
        StatusTreeExpression(SelectTagsExpression(context.metaDao, Set(DeviceKey), True),
			And(standbyCondition, configChangedCondition))
			.withRootInfo(
				getHeadline,
				ConstantExpression("The configuration of this standby cluster member has changed. Changes made on a standby member may be overwritten by the next synchronization, or cause the members' configurations to differ."),
				ConditionalRemediationSteps("Make configuration changes on the active member of the cluster only, and review the changes made on this member."))
	}
}
