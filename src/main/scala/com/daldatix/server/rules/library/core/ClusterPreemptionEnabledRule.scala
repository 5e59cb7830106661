/*
 * Flags clustered devices whose most recent "cluster-preemption-enabled" sample equals 1.0,
 * raising a warning-level high-availability issue. The rule's metadata fixes its identifier,
 * title, description, severity, device category and a five-minute interval. Its expression tree
 * nests two status trees: the outer one selects devices by their DeviceKey tag, and the inner one
 * selects each device's preemption series and tests it. The root of the tree carries a headline,
 * an explanation of preemption loops and remediation text with notes for three vendors.
 */
package com.daldatix.server.rules.library.core

import com.daldatix.apidata.time.TimeSpan
import com.daldatix.ruleengine.expressions.conditions.Equals
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.{SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.server.common.data.conditions.True
import com.daldatix.server.rules.RemediationStepCondition.{VENDOR_CISCO, VENDOR_JUNIPER, VENDOR_PANOS}
import com.daldatix.server.rules.library._
import com.daldatix.server.rules.{DeviceCategory, DeviceKey, RuleCategory, RuleContext, RuleMetadata}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

/**
 * Has no constructor fields, so every instance is equal; getHeadline, used below, is not defined
 * in this class and is inherited.
 */
case class ClusterPreemptionEnabledRule() extends PerDeviceRule with RuleHelper {
    /**
     * The description is joined from two literals with a trailing space on the first, so the
     * sentences stay separated.
     */
    override val metadata: RuleMetadata = RuleMetadata.builder("cross_vendor_cluster_preempt", "Cluster has preemption enabled",
			"Preemption is generally a bad idea in clustering, although sometimes it is the default setting. " + "daldatix will trigger an issue if it's on.", AlertSeverity.WARN,
            Set(RuleCategory.HighAvailability), DeviceCategory.ClusteredDevices)
		.interval(TimeSpan.fromMinutes(5)).build()

	override def expressionTree(context: RuleContext): StatusTreeExpression = {
        // Only the last sample matters: a series reading 1.0, then 0.0 has a last value of 0.0, so
        // it does not match, while one ending in 1.0 does, whatever came earlier.
        val inUseValue = TimeSeriesExpression[Double]("cluster-preemption-enabled").last

        // True places no filter on the tag selection, so every device with a DeviceKey tag is
        // considered. withoutInfo drops the inner tree's own info, and asCondition turns its
        // result into the outer tree's condition, so the root info is the only text attached.
        // denseOnly = false lets sparse series be selected too.
        StatusTreeExpression(SelectTagsExpression(context.metaDao, Set(DeviceKey), True),
			StatusTreeExpression(SelectTimeSeriesExpression[Double](context.tsDao, Set("cluster-preemption-enabled"), denseOnly = false),
                Equals(inUseValue, ConstantExpression(Some(1.0)))).withoutInfo().asCondition())
			.withRootInfo(
				getHeadline,
				ConstantExpression("This cluster member has preemption enabled. This means that it will have priority over other cluster members. " +
						"If this device reboots or crashes, it'll try to assume priority in the cluster when it finishes " +
						"its boot process. This may result in it crashing again, and causing a preemption loop."),
				ConditionalRemediationSteps("It is generally best to have preemption disabled. Instead, once this device returns " +
						"from a crash, you can conduct the failover manually.",
                    VENDOR_PANOS -> """|Palo Alto Networks firewalls have a special way of handling preemption loops, review the following article:
             |<a target="_blank" href="https://live.paloaltonetworks.com/t5/Learning-Articles/Understanding-Preemption-with-the-Configured-Device-Priority-in/ta-p/53398">Understanding Preemption with the Configured Device Priority in HA Active/Passive Mode</a>.""".stripMargin,
                    VENDOR_CISCO -> """|FHRP preemption and delays features are not required. The vPC will forward traffic as soon as the links become available. Once a device recovers from a crash or reboot, you can conduct the failover manually.
             |Cisco recommends:
             |1. Configuring the FHRP with the default settings and without preempt when using vPC.
             |2. Make the vPC primary switch the FHRP active switch. This is not intended to improve performance or stability. It does make one switch responsible for the control plane traffic. This is a little easier on the administrator while troubleshooting.""".stripMargin,
                    VENDOR_JUNIPER -> """1. Generally, it is recommended to have preemption disabled. Instead, once this device returns from a crash, you can conduct the failover manually.
            |2. If preemption is added to a redundancy group configuration, the device with the high priority in the group can initiate a failover to become a master.
            |3. On the device command line interface execute "request chassis cluster failover node"  or  "request chassis cluster failover redundancy-group"  commands to override the priority setting and preemption.
            |4. Review the following article on Juniper TechLibrary for more information: <a target="_blank" href="https://www.juniper.net/documentation/en_US/junos/topics/reference/command-summary/request-chassis-cluster-failover-node.html">Operational Commands: request chassis cluster failover node</a>""".stripMargin))
	}
}
