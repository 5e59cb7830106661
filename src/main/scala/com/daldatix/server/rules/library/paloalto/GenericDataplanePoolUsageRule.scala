/*
 * Flags dataplane memory pools on each device whose used count has reached a configurable
 * percentage of the pool limit, ignoring a fixed list of named pools. The expression tree nests
 * three levels: devices picked by the device key tag, pools grouped by their "name" tag, and the
 * used and limit time series of each pool. Only the innermost level tests the threshold. Each pool
 * that matches is reported by name with its used and limit counts. A device-level headline and a
 * remediation step wrap those reports.
 */
package com.daldatix.server.rules.library.paloalto

import com.daldatix.ruleengine.expressions.conditions._
import com.daldatix.ruleengine.expressions.core._
import com.daldatix.ruleengine.expressions.data._
import com.daldatix.ruleengine.expressions.math._
import com.daldatix.server.common.data.conditions.{Equals => TagsEquals, Not => TagsNot}
import com.daldatix.server.params.ParameterDefinition
import com.daldatix.server.params.ParameterDefinition.UIType
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.rules.{DeviceCategory, RuleCategory, RuleContext, RuleMetadata}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity
import com.daldatix.server.common.data.conditions.{True => TagsTrue}
import com.daldatix.server.rules.DeviceKey

case class GenericDataplanePoolUsageRule() extends PerDeviceRule with RuleHelper {

  /**
   * Parameter key under which the pool usage threshold is configured; visible across the library
   * package.
   */
  private[library] val highThresholdParameterName = "High_Threshold_of_Pool_usage"
  
  /**
   * The threshold is a percentage, 80 by default, entered as a double in the UI.
   */
  private val highThresholdParameter = new ParameterDefinition(highThresholdParameterName, "", "High Threshold of Pool Usage", "What is the threshold for the license usage for which once it is crossed an alert will be issued.", UIType.DOUBLE, 80d)

  override val metadata = RuleMetadata.builder(
    "panw_pool_usage_generic",
    "High utilization of generic dataplane pool",
    "The dataplane of a Palo Alto Networks firewall has several pools, each with a different role. daldatix will alert when a pool is near exhaustion.",
    AlertSeverity.ERROR,
    Set(RuleCategory.HealthChecks),
    DeviceCategory.PaloAltoNetworksFirewalls
  ).configParameter(highThresholdParameter).build()

  /**
   * The same used and limit expressions feed both the threshold test and the secondary message, so
   * the reported numbers are the ones that were compared.
   */
  override def expressionTree(context: RuleContext): StatusTreeExpression = {
    val inUseValue = TimeSeriesExpression[Double]("dataplane-pool-used").last
    val limitValue = TimeSeriesExpression[Double]("dataplane-pool-limit").last

    val devices = SelectTagsExpression(context.metaDao, Set(DeviceKey), TagsTrue)
    // Pools are grouped by the "name" tag of series carrying both pool metrics; exclusion of
    // special pools happens later, in the series selection.
    val pools = SelectTagsExpression(context.tsDao, Set("name"), withTagsCondition("dataplane-pool-used", "dataplane-pool-limit"))
 
    // Excluded to include only the generic pools
    val excludedPoolNames = new TagsEquals("name", "Packet Buffers") |
      new TagsEquals("name", "Work Queue Entries") |
      new TagsEquals("name", "software packet buffer 0") |
      new TagsEquals("name", "software packet buffer 1") |
      new TagsEquals("name", "software packet buffer 2") |
      new TagsEquals("name", "software packet buffer 3") |
      new TagsEquals("name", "software packet buffer 4") |
      new TagsEquals("name", "CTD Flow") |
      new TagsEquals("name", "CTD AV Block") |
      new TagsEquals("name", "SML VM Fields") |
      new TagsEquals("name", "SML VM Vchecks") |
      new TagsEquals("name", "Detector Threats") |
      new TagsEquals("name", "CTD DLP FLOW") |
      new TagsEquals("name", "CTD DLP DATA") |
      new TagsEquals("name", "CTD DECODE FILTER") |
      new TagsEquals("name", "SML VM EmlInfo") |
      new TagsEquals("name", "Regex Results") |
      new TagsEquals("name", "TIMER Chunk") |
      new TagsEquals("name", "FPTCP segs") |
      new TagsEquals("name", "Proxy session") |
      new TagsEquals("name", "SSL Handshake State") |
      new TagsEquals("name", "SSL State") |
      new TagsEquals("name", "SSL Handshake MAC State") |
      new TagsEquals("name", "SSH Handshake State") |
      new TagsEquals("name", "SSH State") |
      new TagsEquals("name", "TCP host connections") |
      new TagsEquals("name", "DFA Result")
    // Converts the percentage to a fraction before scaling the limit: with limit 1000 and
    // threshold 80, the pool matches when used ≥ 1000 × 80 / 100 = 800. At 799 used it does not
    // match. The negated name list drops every listed pool, so only the remaining generic pools
    // are tested. denseOnly is false.
    val qualifyingPoolValues = StatusTreeExpression(
      SelectTimeSeriesExpression[Double](context.tsDao, Set[String]("dataplane-pool-used", "dataplane-pool-limit"), condition = new TagsNot(excludedPoolNames), denseOnly = false),
      GreaterThanOrEqual(inUseValue, TimesExpression(limitValue, DivExpression(getParameterDouble(highThresholdParameter), ConstantExpression(Some(100d)))))
    )(logger)

    // Each matching pool adds a secondary entry under "Affected Pools": its name and its used and
    // limit values, printed with no decimals. The device level adds the headline, a fixed
    // explanation and the support-contact remediation. The outermost level carries no info of its
    // own.
    StatusTreeExpression(devices,
      StatusTreeExpression(pools,
        qualifyingPoolValues.withSecondaryInfo(
          scopableStringFormatExpression("${scope(\"name\")}"),
          scopableStringFormatExpression("There are %.0f elements used from the pool where the limit is %.0f.", inUseValue, limitValue),
          "Affected Pools"
        ).asCondition
      )(logger).withRootInfo(getHeadline, ConstantExpression[String]("The firewall dataplane has several different memory pools, each with its own role."), ConditionalRemediationSteps(
        "Contact Palo Alto Networks technical support."
      )).asCondition
    )(logger).withoutInfo
  }
}
