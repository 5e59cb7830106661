/*
 * Defines a per-device health rule that raises an error-severity issue when a device's reported
 * clock is more than one day away from the server's current time. The expression tree first
 * selects devices carrying the DeviceKey tag, then reads each device's "current-datetime" time
 * series and takes its latest sample. It compares the absolute gap between now and that sample
 * with one day. Matching devices get a headline, a message showing the reported time, and
 * vendor-specific remediation steps.
 */
package com.daldatix.server.rules.library.core

import com.daldatix.apidata.time.TimeSpan
import com.daldatix.ruleengine.expressions.OptionalDoubleExpressionExtensions
import com.daldatix.ruleengine.expressions.conditions.GreaterThan
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.{SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.ruleengine.expressions.math.{AbsExpression, MinusExpression}
import com.daldatix.ruleengine.expressions.utility.NowExpression
import com.daldatix.server.rules._
import com.daldatix.server.common.data.conditions.True
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

case class ClockOffRule() extends PerDeviceRule with RuleHelper {

  /**
   * The builder fixes the rule's identifier, display texts, default ERROR severity and
   * health-check category, and applies the rule to every device category.
   */
  override val metadata = RuleMetadata.builder(
    name = "cross_vendor_clock_off",
    friendlyName = "Clock set incorrectly",
    description = "daldatix will trigger an issue when a device's clock is more than 24 hours off of Daldatix's clock.",
    defaultSeverity = AlertSeverity.ERROR,
    categories = Set(RuleCategory.HealthChecks),
    deviceCategory = DeviceCategory.AllDevices
  )
    .build()

  override def expressionTree(context: RuleContext): StatusTreeExpression = {
    // The latest sample is read as a count of seconds. The same expression feeds both the
    // comparison and the message, so the time shown is the one that was tested.
    val actualValue = new TimeSeriesExpression[Double]("current-datetime").last.toTimeSpan(TimeSpan.TimePeriod.SECOND)

    // Because the difference is taken as an absolute value, clocks ahead and clocks behind both
    // trigger the issue. For example, a gap of 100,000 s exceeds one day (86,400 s) and raises an
    // issue. A gap of exactly 86,400 s does not, because the test is a strict greater-than. The
    // inner tree becomes the reported condition, and the outer device-selection tree carries no
    // info of its own.
    StatusTreeExpression(
      SelectTagsExpression(context.metaDao, Set(DeviceKey), True),
      StatusTreeExpression(
        SelectTimeSeriesExpression[Double](context.tsDao, Set("current-datetime"), denseOnly = false),
        // Issue when the device clock is more than one day away from the current time
        GreaterThan(
          AbsExpression(MinusExpression(new NowExpression(), actualValue)),
          ConstantExpression(Some(TimeSpan.fromDays(1))))
      )(logger)
        .withRootInfo(
          getHeadline(),
          scopableStringFormatExpression("The current date/time on this device is: %s which seems to be incorrect.", timeSpanToDateExpression(actualValue)),
          ConditionalRemediationSteps("Consider setting the date on the device and activating NTP.",
            RemediationStepCondition.VENDOR_CISCO ->
              """1. Execute the "show clock" command to check the system time.
              |2. Consider setting the date on the device by activating NTP.
              |3. For more information please review: <a target="_blank" href="https://www.cisco.com/c/en/us/td/docs/switches/datacenter/sw/5_x/nx-os/system_management/configuration/guide/sm_nx_os_cg/sm_3ntp.pdf">Cisco NX-OS NTP configuration guide</a>""".stripMargin,
            RemediationStepCondition.VENDOR_JUNIPER ->
              """|1. Run "show system uptime" command to review current time and time source.
               |2. The current date and time should not be 24 hours off from the polling date and time.
               |3. Set the correct date and time.
               |4. Consider activating NTP for time synchronization.
               |5. Review the following article on Juniper tech support site: <a target="_blank" href="https://kb.juniper.net/InfoCenter/index?page=content&id=KB15756&actp=METADATA">Configure Time and NTP Client</a>
               |6. If the problem persists, contact the Juniper Networks Technical Assistance Center (JTAC).""".stripMargin
          )
        )
        .asCondition()
    )(logger)
      .withoutInfo()
  }
}
