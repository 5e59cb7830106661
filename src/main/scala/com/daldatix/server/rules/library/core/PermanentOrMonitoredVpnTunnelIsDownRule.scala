/*
 * Defines a per-device firewall rule that reports VPN tunnels as down when their latest
 * tunnel-state reading is 0.0 and their always-on tag is "true". Three nested status trees do the
 * work: the outer one selects devices by DeviceKey from the metadata store, the middle one selects
 * tunnels by their tags from the time-series store, and the innermost one selects each tunnel's
 * state series. Matching tunnels are listed under "VPN Tunnels Affected", and the root carries the
 * headline, the description and remediation steps specific to Juniper.
 */
package com.daldatix.server.rules.library.core

import com.daldatix.ruleengine.expressions.ExpressionHelper
import com.daldatix.ruleengine.expressions.conditions.{And, Equals}
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.{SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.ruleengine.expressions.scope.ScopeValueExpression
import com.daldatix.server.common.data.conditions.True
import com.daldatix.server.rules._
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

case class PermanentOrMonitoredVpnTunnelIsDownRule() extends PerDeviceRule with RuleHelper {
  /**
   * Severity defaults to ERROR, and the deviceCategory setting limits the rule to firewall
   * devices.
   */
  override val metadata = RuleMetadata.builder(
    name = "cross_vendor_permanent_tunnel_down",
    friendlyName = "Permanent/Monitored VPN tunnel(s) down",
    description = "Some VPN tunnels are set to be permanent, or monitored, to ensure they are always up. daldatix will trigger an issue if such VPN tunnels are down.",
    defaultSeverity = AlertSeverity.ERROR,
    categories = Set(RuleCategory.HealthChecks),
    deviceCategory = DeviceCategory.FirewallDevices)
    .build()

  /**
   * The condition is evaluated at the innermost level, where the peerip, name and always-on tags
   * of each tunnel are in scope. The middle level has no info of its own, so results roll up to
   * the root.
   */
  override def expressionTree(context: RuleContext): StatusTreeExpression = {
    // Only the most recent sample counts, so a tunnel whose newest value is non-zero is not
    // flagged, even if it was 0.0 earlier.
    val actualValue = TimeSeriesExpression[Double]("vpn-tunnel-state").last
    // Both sides of the later Equals are optional values, so this scope value is made optional to
    // compare against Some("true").
    val alwaysOn = ExpressionHelper(ScopeValueExpression("always-on").visible().asString()).noneable

    // remote-peer-name is passed apart from the three grouping tags, and the headline reads it
    // through the ":remote-peer-name" scope key.
    StatusTreeExpression(
      SelectTagsExpression(context.metaDao, Set(DeviceKey), True),
      StatusTreeExpression(
        SelectTagsExpression(
          context.tsDao,
          Set("peerip", "name", "always-on"),
          True,
          Set("remote-peer-name")),
        StatusTreeExpression(
          SelectTimeSeriesExpression[Double](context.tsDao, Set("vpn-tunnel-state"), denseOnly = false),
          And(
            Equals(actualValue, ConstantExpression(Some(0.0))),
            Equals(alwaysOn, ConstantExpression(Some("true"))))
        )(logger).withSecondaryInfo(
          headline = scopableStringFormatExpression("${scope(\"name\")} (${scope(\"peerip\")} - ${scope(\":remote-peer-name\")})"),
          description = scopableStringFormatExpression("This tunnel is down even though it is set to be always up."),
          title = "VPN Tunnels Affected").asCondition()
      )(logger).withoutInfo().asCondition()
    )(logger).withRootInfo(
      headline = getHeadline(),
      description = ConstantExpression("One or more VPN tunnels which should remain up is now down."),
      remediationInfo = ConditionalRemediationSteps(
        "Review the cause for the tunnels being down.",
        RemediationStepCondition.VENDOR_JUNIPER -> ("|1. Areas to to check for possible root cause:\n" +
          "             | a. is the remote peer up or down?\n" +
          "             | b. verify that Phase I and Phase II configuration match on both ends\n" +
          "             | c. is policy in place to allow traffic?\n" +
          "             | d. NAT issues\n" +
          "             | e. encryption domain\n" +
          "             | f. routes\n" +
          "             | g. firewall logs.\n" +
          "             |2. Consider enabling debugging for the detailed information.\n" +
          "             |3. Review this article on Juniper tech support site: <a target=\"_blank\" href=\"https://kb.juniper.net/InfoCenter/index?page=content&id=KB10100&actp=METADATA\">How to troubleshoot a VPN tunnel that is down or not active</a>").stripMargin))
  }
}
