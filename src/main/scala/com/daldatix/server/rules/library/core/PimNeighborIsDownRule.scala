/*
 * Defines a per-device rule that flags PIM neighbors whose "pim-state" series has stopped updating
 * for longer than a user-set timespan. The rule builds a status tree in three levels. The outer
 * level selects devices by DeviceKey from the metadata store. The middle level selects, by their
 * "name" tag, the neighbors that carry "pim-state" series. The inner level loads a day of that
 * series and compares its time since last value with the threshold. The root adds a headline, a
 * fixed message and vendor-specific remediation steps.
 */
package com.daldatix.server.rules.library.core

import com.daldatix.apidata.time.TimeSpan
import com.daldatix.ruleengine.expressions.ExpressionHelper
import com.daldatix.ruleengine.expressions.conditions.GreaterThan
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, EMPTY_STRING, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.{SelectTagsExpression, SelectTimeSeriesExpression, StepTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.ruleengine.expressions.ts.TimeSinceLastValueExpression
import com.daldatix.server.common.data.conditions.True
import com.daldatix.server.params.ParameterDefinition
import com.daldatix.server.params.ParameterDefinition.UIType
import com.daldatix.server.rules._
import com.daldatix.server.rules.library._
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

case class PimNeighborIsDownRule() extends PerDeviceRule with RuleHelper {

  private val highThresholdParameterName = "High_Threshold_of_Downtime"

  /**
   * The only configurable parameter. It is shown in the UI as a timespan input and defaults to 15
   * minutes when the user sets nothing.
   */
  private val highThresholdParameter = new ParameterDefinition(
    highThresholdParameterName,
    "",
    "High Threshold of Downtime",
    "If a peer device is down or not communicating for at least this amount of time, an issue will be triggered.",
    UIType.TIMESPAN,
    TimeSpan.fromMinutes(15)
  )

  /**
   * The threshold definition is attached through configParameter so it becomes part of the rule's
   * configuration. Issues default to CRITICAL severity, and the rule applies to every device
   * category.
   */
  override val metadata = RuleMetadata.builder(
    name = "cross_vendor_pim_neighbor_down",
    friendlyName = "PIM neighbor(s) down",
    description = "daldatix will trigger an issue if one or more PIM neighbors isn't communicating well.",
    defaultSeverity = AlertSeverity.CRITICAL,
    categories = Set(RuleCategory.HealthChecks),
    deviceCategory = DeviceCategory.AllDevices
  ).configParameter(highThresholdParameter).build()

  /**
   * The tree is rebuilt from the context on each call, so each call uses that context's metaDao
   * and tsDao.
   */
  override def expressionTree(context: RuleContext): StatusTreeExpression = {
    // The threshold is read through the shared parameter definition and then wrapped with noneable
    // so it can be passed as GreaterThan's right-hand operand.
    val threshold = getParameterTimeSpanForRule(highThresholdParameter).noneable

    // Each inner tree becomes its parent's condition through asCondition. The neighbor level
    // attaches each neighbor's name as "Neighbors Affected" secondary info, while the middle level
    // stays silent with withoutInfo. For example, with the 15-minute default, a neighbor last
    // heard 20 minutes ago satisfies GreaterThan because 20 > 15, but one heard 10 minutes ago
    // does not.
    StatusTreeExpression(
      SelectTagsExpression(context.metaDao, Set(DeviceKey), True),
      StatusTreeExpression(
        // get the PIM neighbors list
        SelectTagsExpression(context.tsDao, Set("name"), withTagsCondition("pim-state")),
        StatusTreeExpression(
          SelectTimeSeriesExpression[Double](
            context.tsDao,
            Set("pim-state"),
            ConstantExpression(TimeSpan.fromDays(1)),
            denseOnly = false
          ),
          // if we didn't get updates on a neighbor over a threshold specified by the user
          GreaterThan(
            // get the time since last update
            TimeSinceLastValueExpression[Double](
              TimeSeriesExpression[Double]("pim-state"),
              StepTimeSeriesExpression("pim-state"),
              Some(1.0)
            ),
            threshold
          )
        )(logger).withSecondaryInfo(
          scopableStringFormatExpression("${scope(\"name\")}"),
          EMPTY_STRING,
          "Neighbors Affected"
        ).asCondition()
      )(logger).withoutInfo().asCondition()
    )(logger).withRootInfo(
      getHeadline(),
      ConstantExpression("One or more PIM neighbors are down."),
      ConditionalRemediationSteps(
        "Review the cause for the neighbors being down.",
        RemediationStepCondition.VENDOR_CISCO ->
          """1. Check whether PIM is configured on the interfaces with the "show ip pim interface" command.
            |2. Use the "show ip pim neighbors" NX-OS  command to list the Protocol Independent Multicast (PIM) neighbors and review the status.
            |3. For more information review: <a target="_blank" href="http://www.cisco.com/c/en/us/support/docs/ip/ip-multicast/16450-mcastguide0.html">Multicast troubleshooting guide</a>.""".stripMargin,
        RemediationStepCondition.VENDOR_JUNIPER ->
          """|1. Run the "show pim neighbors detail" command to view PIM neighbors and their status.
             |2. Run the "show pim interfaces" command to view PIM configured on the interfaces.
             |3. Run the "show pim join extensive group <group address>" command to check if the state of PIM join and up/down interfaces is correct.
             |4. Review the following article on Juniper TechLibrary for more information: <a target="_blank" href="https://kb.juniper.net/InfoCenter/index?page=content&id=KB21586&actp=METADATA">Resolution Guide - Troubleshoot Multicast issue with Junos OS device configured as Layer 3 (running PIM protocol)</a>.""".stripMargin
      )
    )
  }
}
