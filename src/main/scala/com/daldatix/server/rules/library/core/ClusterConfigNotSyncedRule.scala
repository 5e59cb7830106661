/*
 * Raises an issue for each clustered device whose latest cluster-config-synced sample is exactly
 * 0.0. All devices come from the metadata store, and each device's series from the time-series
 * store feeds an equality test. The headline, explanation and remediation are attached at the
 * root.
 */
package com.daldatix.server.rules.library.core

import com.daldatix.ruleengine.expressions.conditions.Equals
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.{SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.server.common.data.conditions.True
import com.daldatix.server.rules.library._
import com.daldatix.server.rules.{DeviceCategory, DeviceKey, RuleCategory, RuleContext, RuleMetadata}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

case class ClusterConfigNotSyncedRule() extends PerDeviceRule with RuleHelper {
    /**
     * Positional builder arguments, in order: name, friendly name, description, default severity,
     * categories and device category.
     */
    override val metadata: RuleMetadata = RuleMetadata.builder("cross_vendor_cluster_config_not_synced", "Cluster configuration not synchronized",
			"The members of a cluster should share the same configuration, so a failover does not change the behavior of the cluster. " + "daldatix will trigger an issue if the configuration of a member is not synchronized with its peers.", AlertSeverity.ERROR,
            Set(RuleCategory.HighAvailability), DeviceCategory.ClusteredDevices).build()

	/**
	 * Equals here is the rule-engine value comparison imported from expressions.conditions, not
	 * the tag condition of the same name used by the device filters.
	 */
	override def expressionTree(context: RuleContext): StatusTreeExpression = {
        // Any value other than 0.0, such as 1.0 or 0.5, raises nothing.
        val syncedValue = TimeSeriesExpression[Double]("cluster-config-synced").last

        // The inner tree fires only when the last sample equals 0.0 (not synchronized).
        StatusTreeExpression(SelectTagsExpression(context.metaDao, Set(DeviceKey), True),
			StatusTreeExpression(SelectTimeSeriesExpression[Double](context.tsDao, Set("cluster-config-synced"), denseOnly = false),
                Equals(syncedValue, ConstantExpression(Some(0.0)))).withoutInfo().asCondition())
			.withRootInfo(
				getHeadline,
				ConstantExpression("The configuration of this cluster member is not synchronized with the other members of the cluster. " +
						"If a failover occurs, the cluster may behave differently."),
				ConditionalRemediationSteps("Review the configuration synchronization status of the cluster and synchronize the configuration of its members."))
	}
}
