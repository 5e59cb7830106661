/*
 * Defines a per-device rule that raises a warning when a device reports a license expiration time
 * that falls after now but before now plus a configurable lead time. The rule's metadata registers
 * a single timespan parameter, and expressionTree reads that same definition back when it builds
 * its condition. The expression tree has three nested levels: devices, then license-expiration
 * series picked out by their name tag, then the last value of each series compared against the
 * window. Each inner tree is turned into a condition of the tree above it. The root carries the
 * headline, the description and vendor-specific remediation text.
 */
package com.daldatix.server.rules.library.core

import com.daldatix.apidata.time.TimeSpan.TimePeriod
import com.daldatix.apidata.time.TimeSpan
import com.daldatix.ruleengine.expressions.OptionalDoubleExpressionExtensions
import com.daldatix.ruleengine.expressions.conditions.{And, GreaterThan, LesserThan}
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.{SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.ruleengine.expressions.math.PlusExpression
import com.daldatix.ruleengine.expressions.utility.NowExpression
import com.daldatix.server.common.data.conditions.True
import com.daldatix.server.params.ParameterDefinition
import com.daldatix.server.params.ParameterDefinition.UIType
import com.daldatix.server.rules.DeviceCategory._
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.rules.{RemediationStepCondition, RuleCategory, RuleMetadata, _}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

/**
 * Takes no constructor arguments, so every instance is equal and holds no state of its own.
 * Behaviour comes from the fixed metadata and from the tree that is rebuilt on each expressionTree
 * call.
 */
case class LicenseWillExpireRule() extends PerDeviceRule with RuleHelper {

  // Defines the threshold for alerting ahead for high threshold
  private val highThresholdParameterName = "Ahead_Alerting_Threshold"
  /**
   * The same definition is registered in metadata and read in expressionTree through
   * getParameterTimeSpanForTimeSeries. The configured value, or the default of 56 days, therefore
   * sets the width of the alert window. Keeping both uses on this one object keeps them in step.
   */
  private val highThresholdParameter = new ParameterDefinition(
    highThresholdParameterName,
    "",
    "Expiration Threshold",
    "How long before expiration should Daldatix notify.",
    UIType.TIMESPAN,
    TimeSpan.fromDays(56))

  /**
   * Issues from this rule carry warning severity and are filed under ongoing maintenance.
   * AllDevices offers the rule for every device category, and configParameter attaches the
   * threshold so the window can be changed without code edits.
   */
  override val metadata: RuleMetadata = RuleMetadata
    .builder(
      "cross_vendor_license_expiration",
      "License expiration nearing",
      "daldatix will trigger an issue when a license is about to expire.",
      AlertSeverity.WARN,
      Set(RuleCategory.OngoingMaintenance),
      AllDevices)
    .configParameter(highThresholdParameter)
    .build()

  /**
   * actualValue is built once and reused twice: in the window test and in the "Will expire on"
   * message, which shows it as a date. Worked example with the default 56 days: a license expiring
   * 30 days from now passes both checks and is reported. One expiring 60 days out fails the upper
   * bound, and one already past fails the lower bound. Both comparisons are strict, so a value
   * exactly at now or at now plus the threshold is not reported.
   */
  override def expressionTree(context: RuleContext): StatusTreeExpression = {

    // Expiration time as reported by the device, in seconds
    val actualValue = TimeSeriesExpression[Double]("license-expiration").last.toTimeSpan(TimePeriod.SECOND)

    // The outer level selects device keys from metaDao with an always-true filter. The middle
    // level selects the name tags of series matching license-expiration from tsDao. The inner
    // level selects those series with denseOnly set to false. Secondary info is attached only at
    // the inner level: each entry is labelled via the name scope and listed under "Affected
    // Licenses". The middle level adds nothing of its own through withoutInfo. The root supplies a
    // generic renewal step plus alternative steps keyed by vendor or operating-system condition.
    StatusTreeExpression(
      SelectTagsExpression(context.metaDao, Set(DeviceKey), True),
      StatusTreeExpression(
        SelectTagsExpression(context.tsDao, Set("name"), withTagsCondition("license-expiration")),
        StatusTreeExpression(
          SelectTimeSeriesExpression[Double](context.tsDao, Set("license-expiration"), denseOnly = false),
          // Not yet expired, but expiring within the threshold
          And(
            GreaterThan(actualValue, NowExpression()),
            LesserThan(actualValue,
              PlusExpression(NowExpression(), getParameterTimeSpanForTimeSeries(highThresholdParameter)))
          )
        ).withSecondaryInfo(
          scopableStringFormatExpression("${scope(\"name\")}"),
          scopableStringFormatExpression("Will expire on %s", timeSpanToDateExpression(actualValue)),
          "Affected Licenses"
        ).asCondition()
      ).withoutInfo().asCondition()
    ).withRootInfo(
      getHeadline(),
      ConstantExpression("One or more licenses are about to expire. See the list below."),
      ConditionalRemediationSteps(
        "Renew any licenses that need to be renewed.",
        RemediationStepCondition.VENDOR_CP -> "Make sure you have purchased the required licenses and have updated them in your management server: https://supportcenter.checkpoint.com/supportcenter/portal?eventSubmit_doGoviewsolutiondetails=&solutionid=sk33089",
        RemediationStepCondition.VENDOR_PANOS -> "Review this page on licensing: https://www.paloaltonetworks.com/documentation/80/pan-os/pan-os/getting-started/activate-licenses-and-subscriptions",
      RemediationStepCondition.VENDOR_CISCO ->
        """1. Run the “show license usage” NX-OS command to display information about the current license usage and the expire date.
            |2. Run the “show license” NX-OS command to view the installed licenses.
            |3. Run the “show license usage XXX” NX-OS command e.g.” sh license usage ENHANCED_LAYER2_PKG” to display information about the activated features which utilize this license.
            |4. Consider activate the grace-period for the license.
            |5. Order new license from the CISCO.
            |6. For more information please review: <a target="_blank" href="https://www.cisco.com/c/m/en_us/techdoc/dc/reference/cli/nxos/commands/fund/show-license-usage.html">Cisco Guide</a> """.stripMargin,
      RemediationStepCondition.VENDOR_FORTINET ->
        """
            |1. Login via ssh to the Fortinet firewall and execute the FortiOS “get system fortiguard-service status” and “diag autoupdate versions” commands to list current update package versions and license expiry status.
            |2. Login via https to the Fortinet firewall and go to the menu System > Dashboard > Status to locate the License Information widget. All subscribed services should have a green checkmark, indicating that connections are successful. A gray X indicates that the FortiGate unit cannot connect to the FortiGuard network, or that the FortiGate unit is not registered. A red X indicates that the FortiGate unit was able to connect but that a subscription has expired or has not been activated.
            |3. Login via https to the Fortinet firewall to view the FortiGuard connection status by going to System > Config > FortiGuard menu.
            |4. Purchase additional licenses if are needed.
            |5. Consider enabling the issue email setting to the Fortinet firewall in order to receive a issue email prior to FortiGuard license expiration (notification date range: 1 - 100 days). The current issue email status can be provided with the next command: “get alertemail setting”. More details can be found in the next link: https://docs.fortinet.com/uploaded/files/2798/fortigate-cli-ref-54.pdf
            |6. For more information about licensing review  the next  online article “Setting up FortiGuard services” : http://cookbook.fortinet.com/setting-fortiguard-services-54/
            |7. Contact Fortinet Technical support at https://support.fortinet.com/ for further assistance.""".stripMargin,
      RemediationStepCondition.VENDOR_JUNIPER ->
        """|1. Run the “show system license usage” command to view installed licenses.
             |2. Check the current license usage and the expiry date for each license.
             |3. Review the following article on Juniper tech support site: <a target="_blank" href="https://www.juniper.net/documentation/en_US/junos/topics/task/verification/junos-licenses-verifying.html">Verifying Junos OS License Installation (CLI)</a>""".stripMargin,
      RemediationStepCondition.OS_CISCO_ASA ->
        """|1. Use the “show version” and/or the “show activation-key” command to display the complete list of licensed features and capacities of a particular Cisco ASA device along with the activation information
             |2. In case of lost activation-key then it is needed to send the serial number and/or PAK number to licensing@cisco.com. A new key will be provided by Cisco licensing team.
             |3. If you see the correct activation-key under the "show activation-key" or “show version” output  but it doesn’t take effect then try to reboot the device. If this doesn't help then reach the licensing@cisco.com.
             |4. Refer to the next ASA license guide for more information: http://www.ciscopress.com/articles/article.asp?p=2209314""".stripMargin)
    )
  }
}
