/*
 * Raises one issue per device listing each bond interface whose latest count of slaves in use is
 * below two. The tree nests three selections. First come all devices from the metadata store, then
 * each bond by its name tag from the time-series store, narrowed with withTagsCondition on the
 * bond series. Last comes that bond's series, where the comparison runs. Each bond line shows its
 * name and slave count, and the headline, explanation and remediation are on the root.
 */
package com.daldatix.server.rules.library.core

import com.daldatix.ruleengine.expressions.conditions.LesserThan
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.{SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.server.common.data.conditions.True
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.rules.{DeviceCategory, DeviceKey, RuleCategory, RuleContext, RuleMetadata}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

/**
 * One tree per device; every bond with fewer than two slaves in use is listed by name.
 */
case class BondSlavesInUseInsufficientRule() extends PerDeviceRule with RuleHelper {
  override val metadata = RuleMetadata.builder(
    name = "cross_vendor_bond_slaves_in_use_insufficient",
    friendlyName = "Bond interface has insufficient slaves in use",
    description = "A bond interface provides redundancy only while at least two of its slave interfaces are in use. daldatix will trigger an issue if a bond has fewer than two slaves in use.",
    defaultSeverity = AlertSeverity.ERROR,
    categories = Set(RuleCategory.HighAvailability),
    deviceCategory = DeviceCategory.LinuxbasedDevices).build()

  /**
   * Example: a latest value of 1.0 is below 2.0, so the bond is listed with "1 slave(s) in use.";
   * a value of 2.0 is not listed.
   */
  override def expressionTree(context: RuleContext): StatusTreeExpression = {
    // Only the latest sample counts, so a bond whose slave came back up is no longer reported.
    val slavesInUse = TimeSeriesExpression[Double]("bond-slaves-in-use").last

    // The bond level is built withoutInfo, so the per-bond lines come only from the series tree's
    // secondary info.
    StatusTreeExpression(
      SelectTagsExpression(context.metaDao, Set(DeviceKey), True),
      StatusTreeExpression(
        SelectTagsExpression(context.tsDao, Set("name"), withTagsCondition("bond-slaves-in-use")),
        StatusTreeExpression(
          SelectTimeSeriesExpression[Double](context.tsDao, Set("bond-slaves-in-use"), denseOnly = false),
          LesserThan(slavesInUse, ConstantExpression[Option[Double]](Some(2.0)))
        ).withSecondaryInfo(
          scopableStringFormatExpression("${scope(\"name\")}"),
          scopableStringFormatExpression("%.0f slave(s) in use.", slavesInUse),
          "Affected Bonds").asCondition()
      ).withoutInfo().asCondition()
    ).withRootInfo(
      getHeadline(),
      ConstantExpression("One or more bond interfaces have fewer than two slave interfaces in use, so they no longer provide redundancy."),
      ConditionalRemediationSteps("Review the state of the slave interfaces of the listed bonds and bring the failed slaves back up."))
  }
}
