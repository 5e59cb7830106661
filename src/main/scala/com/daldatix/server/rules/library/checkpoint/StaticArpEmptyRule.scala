/*
 * Raises an issue for each Check Point firewall whose most recent static ARP table snapshot has no
 * entries. Devices come from the metadata store with no tag filter. For each device, the
 * static-arp-table snapshots are selected as a multi-valued snapshot, and the most recent value is
 * tested with isEmpty. The reflectiveCalls import lets this file call members of structural types
 * without a feature warning.
 */
package com.daldatix.server.rules.library.checkpoint

import com.daldatix.ruleengine.expressions.core.{ConstantExpression, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.{SelectSnapshotsExpression, SelectTagsExpression, SnapshotExpression}
import com.daldatix.ruleengine.expressions.utility.IsEmptyExpression.IsEmptyExpressionHelper
import com.daldatix.server.common.data.conditions.True
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.rules.{DeviceCategory, DeviceKey, RuleCategory, RuleContext, RuleMetadata}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

import scala.language.reflectiveCalls

/**
 * Raises one issue per device whose most recent static ARP table snapshot holds no entries.
 */
case class StaticArpEmptyRule() extends PerDeviceRule with RuleHelper {
  /**
   * WARN severity, lower than the ERROR used by the cluster and connection rules.
   */
  override val metadata = RuleMetadata.builder(
    name = "chkp_static_arp_empty",
    friendlyName = "Static ARP table is empty",
    description = "Manual NAT on Check Point firewalls requires static (proxy) ARP entries for the translated addresses. daldatix will trigger an issue if the static ARP table is empty.",
    defaultSeverity = AlertSeverity.WARN,
    categories = Set(RuleCategory.VendorBestPractices),
    deviceCategory = DeviceCategory.CheckPointFirewalls).build()

  override def expressionTree(context: RuleContext): StatusTreeExpression = {
    // Only the most recent snapshot is read; a device that never reported the table yields no
    // snapshot scope and so no issue.
    val staticArpEntries = SnapshotExpression("static-arp-table").asMulti().mostRecent.value

    // Root info sits on the snapshot tree, so each matching device gets its own headline and text.
    // The device tree is built withoutInfo.
    StatusTreeExpression(
      SelectTagsExpression(context.metaDao, Set(DeviceKey), True),
      StatusTreeExpression(
        SelectSnapshotsExpression(context.snapshotsDao, Set("static-arp-table")).multi(),
        staticArpEntries.isEmpty
      ).withRootInfo(
        getHeadline(),
        ConstantExpression("The static ARP table on this device is empty. Manual NAT rules that rely on proxy ARP will not be answered."),
        ConditionalRemediationSteps("Review the manual NAT rules and add the required static ARP entries (local.arp or 'add arp proxy' in Gaia), or enable automatic ARP configuration in the global properties.")
      ).asCondition()
    ).withoutInfo()
  }
}
