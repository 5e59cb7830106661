/*
 * Flags devices whose routes point at next hops with failed ARP resolution. Each device's
 * arp-table and static-routing-table snapshots are joined where the ARP target IP equals a route's
 * next hop. Each distinct next hop is then tested for an ARP success value of "0". The tree has
 * three nested levels: devices, then snapshot pairs, then joined next hops. Each inner level
 * becomes the condition of the level above it. Failing next hops are listed as secondary info, and
 * the root level carries the headline, summary and remediation text.
 */
package com.daldatix.server.rules.library.core

import com.daldatix.ruleengine.InvisibleScopeKey
import com.daldatix.ruleengine.expressions.ScopesExpressionHelper
import com.daldatix.ruleengine.expressions.conditions.Equals
import com.daldatix.ruleengine.expressions.core.{ ConstantExpression, EMPTY_STRING, StatusTreeExpression }
import com.daldatix.ruleengine.expressions.data.{ JoinSnapshotsExpression, SelectSnapshotsExpression, SelectTagsExpression }
import com.daldatix.ruleengine.expressions.scope.ScopeValueExpression
import com.daldatix.server.common.data.conditions.True
import com.daldatix.server.rules.library._
import com.daldatix.server.rules.{ RuleMetadata, _ }
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

import scala.language.reflectiveCalls

/**
 * Holds no constructor state. The metadata is fixed per instance, and the tree is rebuilt from
 * whatever RuleContext is passed to expressionTree, so separate calls share only the DAOs taken
 * from their contexts.
 */
case class NextHopRouterInaccessibleRule() extends PerDeviceRule with RuleHelper {

  /**
   * The name is the stable machine identifier, while friendlyName and description are the text
   * users see. ERROR is only the default severity, and DeviceCategory.AllDevices means the rule is
   * not limited to one device category.
   */
  override val metadata = RuleMetadata.builder(
    name = "cross_vendor_next_hop_router_inaccessible",
    friendlyName = "Next hop inaccessible",
    description = "Daldatix will review the routing table and identify when a next hop router is showing as FAILED or INCOMPLETE in the ARP table.",
    defaultSeverity = AlertSeverity.ERROR,
    categories = Set(RuleCategory.HealthChecks),
    deviceCategory = DeviceCategory.AllDevices).build()

  override def expressionTree(context: RuleContext): StatusTreeExpression = {
    // Topmost part of the tree
    val devices = SelectTagsExpression(context.metaDao, Set(DeviceKey), True)

    // Second level of the tree. Here we SelectSnapshot (Arp-table + static-routing-table), the multi() operator allows for that.
    val snapshots = SelectSnapshotsExpression(context.snapshotsDao, Set("arp-table", "static-routing-table")).multi()

    // Joins the Arp and Static Routing Table to see which of the next hops is not accessible
    val nextHops = JoinSnapshotsExpression("arp-table" -> "targetip", "static-routing-table" -> "next-hop")
      .distinct(InvisibleScopeKey("next-hop", "static-routing-table"))

    // The success column is read as an optional String and compared with Some("0"). A row whose
    // success value is missing yields None and is therefore not flagged; any value other than "0"
    // also passes. The middle level uses withoutInfo, so only the next-hop level and the root add
    // text. ConditionalRemediationSteps pairs a generic first line with per-vendor texts selected
    // by RemediationStepCondition. stripMargin strips everything up to and including the leading |
    // on each line, so the numbered steps render without source indentation.
    StatusTreeExpression(devices,
      StatusTreeExpression(snapshots,
        // Third level of the tree: the next hop router is inaccessible when the ARP lookup did not succeed
        StatusTreeExpression(nextHops,
          Equals(ScopeValueExpression("success").invisible("arp-table").optional[String](), ConstantExpression(Some("0"))))
          .withSecondaryInfo(
            scopableStringFormatExpression("""${scope("static-routing-table:next-hop")}"""),
            EMPTY_STRING,
            "Inaccessible Next Hops",
            Set(InvisibleScopeKey("next-hop", "static-routing-table"))).asCondition()
      ).withoutInfo().asCondition()
    ).withRootInfo(
      getHeadline,
      scopableStringFormatExpression("Some of the routes in this device have a next hop which is inaccessible."),
      ConditionalRemediationSteps("Determine why the next hops are not responding.",
        RemediationStepCondition.VENDOR_CP -> """Trying pinging the next hop routers in the list above and resolve any connectivity issues one by one until all pings are successful.""",
        RemediationStepCondition.VENDOR_PANOS -> """Log into the device over SSH and review the output of "show arp" to identify failures.""",
        RemediationStepCondition.VENDOR_CISCO ->
          """|
             |1. Execute the "show spanning-tree" and "show spanning-tree summary"  NX-OS commands to quickly identify the STP root for all the configured vlans.
             |2. Run the "show spanning-tree vlan X detail" NX-OS command to collect more info about the STP topology (X=vlanid).
             |3. Check the event history to find where the Topology Change Notifications originate from by running the next NX-OS command "show spanning-tree internal event-history tree X brief" , (X=vlanid).
             |4. Display the STP events of an interface with the next NX-OS command "show spanning-tree internal event-history tree Y interface X brief" , (X=vlanid, Y=interfaceid).
             |5. Consider to hard code the STP root and backup root to the core switches by configuring a lower STP priority.
             |6. Activate the recommended vPC "peer switch" NX-OS command to a pure peer switch topology in which the devices all belong to the vPC.
             |7. Consider to use Root Guard feature to enforce the root bridge placement in the network. If a received BPDU triggers an STP convergence that makes that designated port become a root port, that port is put into a root-inconsistent (blocked) state.
             |8. For more information please review the following links:
             | <a target="_blank" href="https://www.cisco.com/c/en/us/support/docs/switches/nexus-5000-series-switches/116199-technote-stp-00.html">Spanning Tree Protocol Troubleshooting on a Nexus 5000 Series Switch</a>
             | <a target="_blank" href="https://www.cisco.com/c/dam/en/us/products/collateral/switches/nexus-7000-series-switches/C07-572834-00_STDG_NX-OS_vPC_DG.pdf">Spanning Tree Design Guidelines for Cisco NX-OS Software and Virtual PortChannels</a>
          """.stripMargin,
        RemediationStepCondition.VENDOR_BLUECOAT ->
          """ARP resolve failure to the next hop of the ProxySG.
            |1. Login via SSH to the ProxySG and run the  "show arp-table" command.
            |2. Check for incomplete arp enteries.
            |3. Run the "show interface all" command and check the current status of the network interface with the incomplete arp entery.
            |4. Diagnose the layer 2 connectivity between the ProxySG to the other device.
            |5. If the problem persists, contact Symantec Technical support at https://support.symantec.com for further assistance.""".stripMargin,
        RemediationStepCondition.VENDOR_JUNIPER ->
          """|1. Log into the device over SSH and enter “show arp no-resolve” command to review next-hop MAC and IP address information in ARP table.
             |2. Check for a misconfiguration on interfaces or a physical issue.
             |3. Review the following article on Juniper tech support site: <a target="_blank" href="https://www.juniper.net/documentation/en_US/junos/topics/reference/command-summary/show-arp.html#jd0e289">Operational Commands</a>""".stripMargin))
  }
}
