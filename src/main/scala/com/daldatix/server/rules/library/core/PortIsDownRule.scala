/*
 * Defines a per-device health-check rule that raises an issue when a network port's latest
 * operational state is 0 while its admin state is not 0. The expression tree has three nested
 * levels: time series conditions on the two interface states, a check grouped by the name tag, and
 * an outer check per device key from metadata. The outer level also requires
 * generateDevicePassiveAndPassiveLinkStateCondition. Names of affected ports become secondary
 * info, and the root info carries a headline, a summary and remediation steps.
 */
package com.daldatix.server.rules.library.core

import com.daldatix.ruleengine.expressions.OptionalExpressionHelper
import com.daldatix.ruleengine.expressions.conditions.{And, Equals}
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, EMPTY_STRING, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.{SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.server.common.data.conditions.True
import com.daldatix.server.rules.{DeviceCategory, DeviceKey, RemediationStepCondition, RuleCategory, RuleContext, RuleMetadata}
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

/**
 * Takes no parameters; all of its behaviour comes from metadata and expressionTree.
 */
case class PortIsDownRule() extends PerDeviceRule with RuleHelper {
  /**
   * Defaults the issue to critical severity, files it under health checks and applies it to all
   * device categories.
   */
  override val metadata = RuleMetadata.builder(
    name = "cross_vendor_network_port_down",
    friendlyName = "Network port(s) down",
    description = "Daldatix will trigger an issue if one or more network ports is down.",
    defaultSeverity = AlertSeverity.CRITICAL,
    categories = Set(RuleCategory.HealthChecks),
    deviceCategory = DeviceCategory.AllDevices
  )
    .build()

  /**
   * Only assembles the expression tree from context's tsDao and metaDao; no data is read while
   * building it.
   */
  override def expressionTree(context: RuleContext): StatusTreeExpression = {
    // last takes the newest sample of each series. For example, an oper state of 0.0 with an admin
    // state of 1.0 counts as down, while 0.0 with an admin state of 0.0 does not.
    val actualValue = new TimeSeriesExpression[Double]("network-interface-state").last
    val adminValue = new TimeSeriesExpression[Double]("network-interface-admin-state").last

    // A port is reported only when both branches hold. withoutInfo keeps these inner levels out of
    // the displayed info.
    val condition = And(
      StatusTreeExpression(
        SelectTimeSeriesExpression[Double](context.tsDao, Set("network-interface-state"), denseOnly = false),
        new Equals(ConstantExpression(Some(0d)), actualValue))(logger = logger)
        .withoutInfo()
        .asCondition(),
      // An admin state of 0 means the port is disabled, so it's ok; any other admin state means the port is
      // enabled while the oper state is 0.
      // When there is no admin state data, the port is treated as enabled [orElse(true)].
      StatusTreeExpression(
        SelectTimeSeriesExpression[Double](context.tsDao, Set("network-interface-admin-state"), denseOnly = false),
        adminValue isNot 0d)(logger = logger)
        .withoutInfo()
        .asCondition() orElse Some(true)
    )

    // Groups by the name tag, looking only at series tagged with network-interface-state, so each
    // port name is checked once. The scoped name is listed under "Ports Affected".
    val statusTreeWithoutRemediationSteps = StatusTreeExpression(
      SelectTagsExpression(context.tsDao, Set("name"), withTagsCondition("network-interface-state")),
      condition)(logger = logger)
      .withSecondaryInfo(
        scopableStringFormatExpression("${scope(\"name\")}"),
        EMPTY_STRING,
        "Ports Affected")
      .asCondition()

    // Selects every device key from metaDao, using True as the filter, and raises the issue only
    // when the port check and the passive state condition both hold. ConditionalRemediationSteps
    // pairs a general step with vendor-specific step lists keyed by RemediationStepCondition.
    StatusTreeExpression(
      SelectTagsExpression(context.metaDao, Set(DeviceKey), True),
      And(statusTreeWithoutRemediationSteps, generateDevicePassiveAndPassiveLinkStateCondition(context.tsDao)))(logger = logger)
      .withRootInfo(getHeadline(), new ConstantExpression("One or more ports are down."),
        // Remediation Steps
        ConditionalRemediationSteps(
          "Review the cause for the ports being down.",
          RemediationStepCondition.VENDOR_JUNIPER ->
            """|
            |1. On the device command line interface run "show interfaces extensive" command to check the status of the interface.
            |2. Execute "show configuration interface" command to check interface configuration.
            |3. Check the encapsulation type and physical media on the port.
            |4. Check the port specification and the fiber cable.
            |5. Review the following article on Juniper TechLibrary for more information: <a target="_blank" href="https://www.juniper.net/documentation/en_US/junos/topics/reference/command-summary/show-interfaces-security.html#jd0e1772">Operational Commands: show interfaces (SRX Series)</a>.""".stripMargin,
          RemediationStepCondition.VENDOR_FORTINET ->
            """|
            |1. Monitor hardware network operations (e.g. speed, duplex settings) by using the "diag hardware deviceinfo nic <interface>" FortiOS command.
            |2. Run the command "diag hardware deviceinfo nic <interface>" command to display a list of hardware related names and values. Review the next link for more details: http://help.fortinet.com/fos50hlp/54/Content/FortiOS/fortigate-toubleshooting-54/troubleshooting_tools.htm
            |3. Run the hidden FortiOS command "fnsysctl cat /proc/net/dev" to get a summary of  the interface statistics.
            |4. Check for a mismatch in the speed and duplex interface settings on two sides of a cable, or for a damaged cable / SFP. Try to manually configure both sides to the same speed/duplex mode when you can. For more information, review "Symptoms of Ethernet speed/duplex mismatches" at http://kb.fortinet.com/kb/documentLink.do?externalID=10653
            |5. Review the log history for interfaces status changes.
            |6. Review the interface configuration. For more information, use the following interface configuration guide: http://help.fortinet.com/fos50hlp/52data/Content/FortiOS/fortigate-system-administration-52/Interfaces/interfaces.htm""".stripMargin
        ))
  }
}
